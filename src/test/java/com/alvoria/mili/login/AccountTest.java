package com.alvoria.mili.login;

import com.alvoria.mili.HostMediaStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvoria.mili.AppHost;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.activities.SettingActivity;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.activities.commons.MiliCropImageActivity;
import com.alvoria.mili.activities.map.PoiListActivity;
import com.alvoria.mili.adapters.SimpleAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import model.Account;
import model.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import server.AccountSeed;
import server.MiliServer;
import server.Seed;

/** Logging in on the site's page, finishing the profile, logging out, and the login gate. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	static int users;
	final MiliServer s = AppHost.server();

	@Before
	public void freshApp() {
		AppHost.freshProcess();
	}

	static Account account() {
		return Global.getSharedInstance().getAccount();
	}

	static String nick(String base) {
		return base + (++users);
	}

	/** The home, with the controller the system would drive it by. */
	static ActivityController<DashboardActivity> home() {
		ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class, new Intent()).setup();
		AppHost.idle();
		return c;
	}

	/** The login screen as the me tab's cover opens it. */
	static LoginActivity loginFromMeTab(DashboardActivity home) {
		home.findViewById(R.id.tab_profile).performClick();
		AppHost.idle();
		Activity me = AppHost.currentTab(home);
		withText(me.getWindow().getDecorView(), "登录").performClick();
		return open(me, LoginActivity.class);
	}

	static View withText(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withText(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * What the WebView does with the page the app loaded: it shows the server's form, the user
	 * types the nick and submits it, and the redirect to the app's own URL goes to its client.
	 */
	static void signInOnThePage(LoginActivity login, String nick) throws Exception {
		WebView web = (WebView) login.findViewById(R.id.webviewLogin);
		ShadowWebView host = shadowOf(web);
		String page = host.getLastLoadedUrl();
		HttpURLConnection c = (HttpURLConnection) new URL(page).openConnection();
		String html = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
		host.getWebViewClient().onPageFinished(web, page);
		Matcher form = Pattern.compile("<form method=\"get\" action=\"([^\"]+)\">(.*)</form>").matcher(html);
		assertTrue(form.find());
		StringBuilder query = new StringBuilder();
		Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(form.group(2));
		while (hidden.find())
			query.append(hidden.group(1)).append('=').append(hidden.group(2)).append('&');
		query.append("nick=").append(URLEncoder.encode(nick, "UTF-8"));
		c = (HttpURLConnection) new URL(new URL(page), form.group(1) + "?" + query).openConnection();
		c.setInstanceFollowRedirects(false);
		String location = c.getHeaderField("Location");
		c.disconnect();
		assertTrue(host.getWebViewClient().shouldOverrideUrlLoading(web, location));
	}

	/** Starts, as the system would, the activity that from asked for next: its intent goes through a parcel. */
	static <T extends Activity> T open(Activity from, Class<T> cls) {
		waitFor(cls.getSimpleName(), started(from, cls));
		Intent asked = shadowOf(from).getNextStartedActivity();
		T child = AppHost.start(cls, asked);
		requests.put(child, asked);
		return child;
	}

	static final java.util.Map<Activity, Intent> requests = new java.util.HashMap<Activity, Intent>();

	/** Hands the result the finished child set back to the activity that started it for result. */
	static void result(Activity child, Activity parent) {
		ShadowActivity sc = shadowOf(child);
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(requests.remove(child), sc.getResultCode(), sc.getResultIntent());
		AppHost.idle();
	}

	static void waitFor(String what, Callable<Boolean> c) {
		AppHost.waitWhileTimePasses(what, c);
	}

	static Callable<Boolean> started(final Activity from, final Class<?> cls) {
		return new Callable<Boolean>() {
			public Boolean call() {
				Intent i = shadowOf(from).peekNextStartedActivity();
				return i != null && cls.getName().equals(i.getComponent().getClassName());
			}
		};
	}

	static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	@Test
	public void aReturningUserLogsInOnTheSitesPageAndGoesStraightHome() throws Exception {
		final String nick = nick("老用户");
		long uid = AccountSeed.returning(s, nick);
		DashboardActivity home = home().get();
		final LoginActivity login = loginFromMeTab(home);
		login.findViewById(R.id.btnLoginKaixin).performClick();
		signInOnThePage(login, nick);
		waitFor("the login", new Callable<Boolean>() {
			public Boolean call() {
				return account().hasLogin();
			}
		});
		assertTrue(login.isFinishing());
		assertEquals(uid, account().getUid());
		assertTrue(AccountSeed.session(s, account().getAccess_token()));
		assertEquals(nick, ((JSONObject) account().getProfile().getData()).getJSONObject("basic").getString("nick"));

		// Back on the home, the me tab shows the profile instead of its cover.
		home.findViewById(R.id.tab_browse).performClick();
		home.findViewById(R.id.tab_profile).performClick();
		final View me = AppHost.currentTab(home).getWindow().getDecorView();
		waitFor("my profile", new Callable<Boolean>() {
			public Boolean call() {
				return withText(me, nick) != null;
			}
		});
		assertEquals(null, withText(me, "登录后才能查看哦"));
	}

	@Test
	public void aNewUserFinishesTheProfileAndVerifiesTheMobile() throws Exception {
		long inviter = AccountSeed.returning(s, nick("邀请人"));
		String nick = nick("新用户");
		ActivityController<DashboardActivity> home = home();
		LoginActivity login = loginFromMeTab(home.get());
		login.findViewById(R.id.btnLoginQQ).performClick();
		signInOnThePage(login, nick);
		final FinishInfo form = open(login, FinishInfo.class);
		assertFalse(account().hasLogin());
		assertEquals(nick, ((EditText) form.findViewById(R.id.finishinfo_name)).getText().toString());

		// The avatar: the camera's picture, cropped.
		HostMediaStore.install();
		form.findViewById(R.id.btn_go_camera).performClick();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB), "jpg", new File(out.getPath()));
		shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
		MiliCropImageActivity crop = open(form, MiliCropImageActivity.class);
		crop.findViewById(R.id.use).performClick();
		result(crop, form);

		((EditText) form.findViewById(R.id.finishinfo_name)).setText("小米粒");
		form.findViewById(R.id.rb_gender_1).performClick();
		((EditText) form.findViewById(R.id.ed_sign)).setText("你好");
		form.findViewById(R.id.btn_select_location).performClick();
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
		final PoiListActivity places = open(form, PoiListActivity.class);
		ListView list = ((PullToRefreshListView) places.findViewById(R.id.list)).getRefreshableView();
		final SimpleAdapter rows = (SimpleAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		waitFor("the places", new Callable<Boolean>() {
			public Boolean call() {
				return rows.getItemJson(0) != null;
			}
		});
		list.performItemClick(null, 1, 0);
		result(places, form);
		waitFor("the chosen place", new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) form.findViewById(R.id.tv_locating)).getText().toString().contains("国贸");
			}
		});
		((EditText) form.findViewById(R.id.ed_invite)).setText(AccountSeed.user(s, inviter).getString("invite_code"));
		form.findViewById(R.id.btn_commit).performClick();
		waitFor("the mobile step", new Callable<Boolean>() {
			public Boolean call() {
				return form.findViewById(R.id.mobile_input) != null;
			}
		});
		long uid = Long.parseLong(login.dic.get("user_id"));
		JSONObject stored = AccountSeed.user(s, uid);
		assertEquals("小米粒", stored.getString("nick"));
		assertEquals(1, stored.getIntValue("gender"));
		assertEquals("你好", stored.getString("sign"));
		assertEquals(1, stored.getIntValue("logos"));

		// The mobile number and the code the SMS carries; a wrong code is refused.
		((EditText) form.findViewById(R.id.mobile_input)).setText("13800138000");
		form.findViewById(R.id.btn_sendbind_mobile).performClick();
		waitFor("the code sent", toast("发送验证码成功"));
		String code = AccountSeed.user(s, uid).getString("sms_code");
		((EditText) form.findViewById(R.id.valid_num)).setText(code.equals("000000") ? "111111" : "000000");
		form.findViewById(R.id.btn_mobile_bind).performClick();
		waitFor("the refusal", toast("验证码错误"));
		assertFalse(form.isFinishing());
		((EditText) form.findViewById(R.id.valid_num)).setText(code);
		form.findViewById(R.id.btn_mobile_bind).performClick();
		waitFor("the form closed", new Callable<Boolean>() {
			public Boolean call() {
				return form.isFinishing();
			}
		});
		assertEquals("13800138000", AccountSeed.user(s, uid).getString("mobile"));

		result(form, login);
		assertTrue(login.isFinishing());
		assertEquals(uid, account().getUid());
		Intent back = shadowOf(login).getNextStartedActivity();
		assertEquals(DashboardActivity.class.getName(), back.getComponent().getClassName());
		home.newIntent(back);
		assertEquals("tab_browse", home.get().getTabHost().getCurrentTabTag());
		waitFor("the invite code", new Callable<Boolean>() {
			public Boolean call() {
				return AccountSeed.user(s, uid).getLongValue("invited_by") == inviter;
			}
		});
	}

	@Test
	public void aUserWhoStoppedAtTheMobileStepComesBackToIt() throws Exception {
		String nick = nick("半途");
		AccountSeed.returning(s, nick, 6);
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		MiliApplication.showLogin(from);
		LoginActivity login = open(from, LoginActivity.class);
		login.findViewById(R.id.btnLoginKaixin).performClick();
		signInOnThePage(login, nick);
		FinishInfo form = open(login, FinishInfo.class);
		assertEquals("验证手机", ((TextView) form.findViewById(R.id.center_text)).getText().toString());
		assertNotNull(form.findViewById(R.id.mobile_input));
		assertEquals(null, form.findViewById(R.id.finishinfo_name));

		form.findViewById(R.id.right_btn).performClick();
		assertEquals("请输入手机号码", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		((EditText) form.findViewById(R.id.mobile_input)).setText("12345");
		form.findViewById(R.id.btn_sendbind_mobile).performClick();
		waitFor("the refusal", toast("请输入正确的手机号"));
	}

	@Test
	public void loggingOutInTheSettingsForgetsTheTokensAndShowsTheBrowseTab() {
		AppHost.login(nick("退出"));
		String token = account().getAccess_token();
		ActivityController<DashboardActivity> home = home();
		home.get().findViewById(R.id.tab_profile).performClick();
		AppHost.idle();
		Activity me = AppHost.currentTab(home.get());
		me.findViewById(R.id.left_btn).performClick();
		SettingActivity settings = open(me, SettingActivity.class);
		settings.findViewById(R.id.btnInvite).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("你确定退出登录吗？下次登录依然可以使用本帐号", shadowOf(confirm).getMessage());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the logout", new Callable<Boolean>() {
			public Boolean call() {
				return !account().hasLogin();
			}
		});
		assertFalse(AccountSeed.session(s, token));
		assertEquals(null, new Account("kx").getAccess_token());
		Intent back = shadowOf(settings).getNextStartedActivity();
		home.newIntent(back);
		assertEquals("tab_browse", home.get().getTabHost().getCurrentTabTag());
		home.get().findViewById(R.id.tab_profile).performClick();
		AppHost.idle();
		assertNotNull(withText(AppHost.currentTab(home.get()).getWindow().getDecorView(), "登录后才能查看哦"));
	}

	@Test
	public void theMessagesAndMeTabsAreCoveredUntilLogin() {
		ActivityController<DashboardActivity> home = home();
		for (int tab : new int[] { R.id.tab_message, R.id.tab_profile }) {
			home.get().findViewById(tab).performClick();
			AppHost.idle();
			assertNotNull(withText(AppHost.currentTab(home.get()).getWindow().getDecorView(), "登录后才能查看哦"));
			if (tab == R.id.tab_message)
				assertEquals(View.INVISIBLE, AppHost.currentTab(home.get()).findViewById(R.id.message_gridView).getVisibility());
		}
		AppHost.login(nick("登录"));
		for (int tab : new int[] { R.id.tab_message, R.id.tab_profile }) {
			home.get().findViewById(R.id.tab_browse).performClick();
			home.get().findViewById(tab).performClick();
			AppHost.idle();
			assertEquals(null, withText(AppHost.currentTab(home.get()).getWindow().getDecorView(), "登录后才能查看哦"));
		}
	}

	@Test
	public void theLoginGateStopsAGuestBeforeBidCommentFollowMessageAndBlock() {
		long seller = AccountSeed.returning(s, nick("卖家"));
		long oid = Seed.publish(s, seller, "台灯", 5, 1);
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		UGCFinalActivity.launch(from, oid, seller);
		final UGCFinalActivity item = open(from, UGCFinalActivity.class);
		waitFor("the item", new Callable<Boolean>() {
			public Boolean call() {
				return item.findViewById(R.id.bid) != null && item.findViewById(R.id.bid).isShown();
			}
		});
		item.findViewById(R.id.bid).performClick();
		askedToLogIn(false);
		item.findViewById(R.id.comment).performClick();
		askedToLogIn(false);
		assertEquals(5, Seed.price(s, oid));

		ProfileActivity.launch(from, seller, 0);
		final ProfileActivity profile = open(from, ProfileActivity.class);
		waitFor("the profile", new Callable<Boolean>() {
			public Boolean call() {
				return profile.findViewById(R.id.relationView) != null;
			}
		});
		profile.findViewById(R.id.relationView).performClick();
		askedToLogIn(false);
		withText(profile.getWindow().getDecorView(), "私信").performClick();
		askedToLogIn(false);
		withText(profile.getWindow().getDecorView(), "拉黑").performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		askedToLogIn(true);
		open(profile, LoginActivity.class);
	}

	/** The ask-login dialog is up; it is confirmed (the login screen is asked for) or cancelled. */
	static void askedToLogIn(boolean confirm) {
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		assertEquals("你还没有登录，现在登录吗？", shadowOf(ask).getMessage());
		ask.getButton(confirm ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL).performClick();
		AppHost.idle();
	}
}
