package model;

import android.content.Context;
import android.content.SharedPreferences;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.commons.constants.MiliConstants_Preference;

/**
 * A signed-in user ("kx") or the default user (""), built by WidgetManager with the domain from
 * sid1. Holds the OAuth token triple and the user id, kept in the preferences file
 * "account_<domain>". The API base URL comes from the system property mili.api.url (no trailing
 * slash: every caller appends a path beginning with "/").
 */
public class Account extends Widget
{
	public static final String API_URL_PROPERTY = "mili.api.url";
	public static final String DEFAULT_API_URL = "http://127.0.0.1:8080";
	
	// The app's own OAuth client credentials for its server.
	private static final String XAUTH_APP_KEY = "mili_android";
	private static final String XAUTH_APP_SECRET = "mili_android_secret";
	
	private String domain;
	private long user_id;
	private String access_token;
	private String token_secret;
	private String refresh_token;
	private Profile profile;
	
	public Account(String domain)
	{
		super();
		this.domain = domain;
		SharedPreferences sp = getPreferences();
		user_id = sp.getLong(MiliConstants_Preference.KEY_INT64_USER_UID, 0);
		access_token = sp.getString(MiliConstants_Preference.KEY_STR_USER_ACCESSTOKEN, null);
		token_secret = sp.getString(MiliConstants_Preference.KEY_STR_USER_TOKENSECRET, null);
		refresh_token = sp.getString(MiliConstants_Preference.KEY_STR_USER_REFRESHTOKEN, null);
	}
	
	private SharedPreferences getPreferences()
	{
		return MiliApplication.instance.getSharedPreferences(MiliConstants_Preference.KEY_STR_USER_ACCOUNT + "_" + domain, Context.MODE_PRIVATE);
	}
	
	private void save()
	{
		getPreferences().edit()
			.putLong(MiliConstants_Preference.KEY_INT64_USER_UID, user_id)
			.putString(MiliConstants_Preference.KEY_STR_USER_ACCESSTOKEN, access_token)
			.putString(MiliConstants_Preference.KEY_STR_USER_TOKENSECRET, token_secret)
			.putString(MiliConstants_Preference.KEY_STR_USER_REFRESHTOKEN, refresh_token)
			.commit();
	}
	
	public String getDomain()
	{
		return domain;
	}
	
	public String getLoginUrl()
	{
		return System.getProperty(API_URL_PROPERTY, DEFAULT_API_URL);
	}
	
	public String getXAuth_APP_KEY()
	{
		return XAUTH_APP_KEY;
	}
	
	public String getXAuth_APP_SECRET()
	{
		return XAUTH_APP_SECRET;
	}
	
	public long getUid()
	{
		return user_id;
	}
	
	public String getAccess_token()
	{
		return access_token;
	}
	
	public String getTokenSecret()
	{
		return token_secret;
	}
	
	public String getRefreshTokn()
	{
		return refresh_token;
	}
	
	public boolean hasLogin()
	{
		return access_token != null;
	}
	
	/**
	 * Null tokens drop the session but keep the uid (RequestQueue does this for a rejected
	 * default-user token before asking for a new one).
	 */
	public void loginAs(long uid, String token, String secret, String refreshToken)
	{
		user_id = uid;
		access_token = token;
		token_secret = secret;
		refresh_token = refreshToken;
		save();
		// LoginActivity fills the profile widget before this call; holding it now keeps that data
		// and caches it under the new uid.
		if (token != null)
			getProfile().saveCache();
	}
	
	public void reset_oauth_token(String token, String secret, String refreshToken)
	{
		access_token = token;
		token_secret = secret;
		refresh_token = refreshToken;
		save();
	}
	
	/**
	 * Forgets the user and tells every widget, so lists and counters held for it are dropped.
	 */
	public void logout()
	{
		loginAs(0, null, null, null);
		if (profile != null)
		{
			profile.release();
			profile = null;
		}
		Global.getSharedInstance().manager.board_cast_message(null, null, "logout", 0, 0, this);
	}
	
	/**
	 * The own user's profile widget, cached on disk as "profile<uid>".
	 */
	public Profile getProfile()
	{
		if (profile != null && profile.uid != user_id)
		{
			profile.release();
			profile = null;
		}
		if (profile == null)
		{
			WIDGET_UID wuid = new WIDGET_UID();
			wuid.hAccount = this;
			wuid.uid = user_id;
			profile = (Profile) Global.getSharedInstance().manager.create_widget("model.Profile", wuid);
		}
		return profile;
	}
	
	@Override
	protected void messageHandler(String sender, int ok_cancel, int value, Object data)
	{
		// RequestQueue sends this when the server rejects the user's token for good.
		if (sender.equals("inavliad access token"))
			logout();
	}
}
