/*
 * Runs the third-party login screen. Each button either starts an installed client's SDK login
 * (TencentQQ, SinaWeibo) or loads a signed web login page in the WebView. SDK tokens go to
 * preAuth, which posts them and gets back a redirect URL. The web flow ends when the WebView
 * navigates to the custom scheme. Both paths reach login(), which parses that URL into dic and
 * fetches login_info.json. getProfileInformation then either caches the profile and logs the
 * account in, or opens FinishInfo when status is 0, and onActivityResult completes the login. All
 * requests share task_id, so each new request cancels the previous one.
 */
package com.alvoria.mili.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.oauth.OpenApi;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.WaittingAlertView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;

import model.Account;
import model.Global;
import model.Profile;
import model.WIDGET_UID;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import sns.SinaWeibo;
import sns.SinaWeiboListener;
import sns.TencentQQ;
import sns.TencentQQListener;

/**
 * 类名：LoginActivity
 * 描述：第三方登陆
 * 功能：提供登陆功能，支持QQ，微博和开心网，同时支持android未安装客户端的WebView登陆
 */
public class LoginActivity extends MiliBaseActivity {

	protected TitleBar mTitleBar;
	private WebView webView;
	private RelativeLayout loadingView;
	/**
	 * Id of the single outstanding HTTP request; login and preAuth cancel it before issuing their
	 * own, and onDestroy cancels it.
	 */
	int task_id;
	/**
	 * Parameters parsed from the login redirect; filled by login() and read later by
	 * getProfileInformation and onActivityResult, so those must only run after login() has parsed
	 * a URL.
	 */
	HashMap<String, String> dic;
	/**
	 * Both SDK wrappers are created lazily on first use and kept so onActivityResult can forward
	 * results to them.
	 */
	private TencentQQ mTencentQQ;
	private SinaWeibo mSinaWeibo;

    /**
     * 登陆
     * @param url 地址
     */
	private void login(String url) {
		//此处是将返回的url进行解析，最关键的是获取到user_id，oauth_token和oauth_token_secret，这三个参数是非常重要的
		 dic =utils. UtilityDecomposeUrl(url.substring(16));
		 
		 // A missing or non-zero ret stops silently, although dic has already been replaced by the
		 // failed response's parameters.
		 if(dic.get("ret")==null || utils.parseInt(dic.get("ret"))!=0){
			 return;
		 }
		 
		 long user_id= utils.parseLong(dic.get("user_id"));
		 String oauth_token=dic.get("oauth_token");
		 String oauth_token_secret=dic.get("oauth_token_secret");
	    
		//通过上面获取到的数据进一步请求用户的详细信息
	    Account account = Global.getSharedInstance().getAccount();
		// Signs with the token pair from the redirect, not through Signature(), which would use
		// the account's currently stored token and secret.
		String url_get = OpenApi.getOpenApiSignature(account.getLoginUrl()+"/user/login_info.json?user_id="+user_id,account.getXAuth_APP_KEY(), account.getXAuth_APP_SECRET(), oauth_token, oauth_token_secret);
		Global.getSharedInstance().http.cancel_task(task_id);
		task_id= Global.getSharedInstance().http.get(url_get, new HttpQueueListener(){
			public void http_callback(HttpQueue http, HttpResult result,HttpParameter parameter, int task_id) {
				// The parsed JSON body is handed on; the profile step reads the tokens again from
				// dic, not from this response.
				getProfileInformation(result.hjson);
			}

			public void http_download_progress(int task_id, int total_size,HttpParameter parameter) {}
			public void http_upload_progress(int task_id, int total_size,HttpParameter parameter) {}
		},null, null, 0, true, false);
		
}
	
	/**
	 * siteId is chosen by the caller: 2 from weiboLogin and 4 from the TencentQQ button, matching
	 * the site_id those buttons use for web login.
	 */
	private void preAuth(long siteId,String token,String uid,String exp_time){
		final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
        alert.setLoadingText("正在登录...");
        alert.show();
		Dictionary<String,Object> dic = new Hashtable<String, Object>();
		dic.put("site_id", String.valueOf(siteId));
		dic.put("access_token", token);
		dic.put("site_user_id", uid);
		dic.put("expires_time", exp_time);
		Account account = Global.getSharedInstance().getAccount();
		// The post signature writes the oauth parameters and oauth_signature into dic itself, so
		// the posted body carries them, and the returned URL has no query.
		String url = OpenApi.getOpenApiPostSignature(account.getLoginUrl()+"/user/pre_auth.json",account.getXAuth_APP_KEY(), account.getXAuth_APP_SECRET(), null, null,dic);
		Global.getSharedInstance().http.cancel_task(task_id);
		task_id= Global.getSharedInstance().http.post(url,dic ,new HttpQueueListener(){
			public void http_callback(HttpQueue http, HttpResult result,HttpParameter parameter, int task_id) {
				alert.dismiss();
				// The default of 1 makes a missing ret count as a failure.
				long ret = JsonHelper.getLongForKey(result.hjson, "ret",1);
				if(ret==0){
					Object data = JsonHelper.getJsonForKey(result.hjson, "data");
					String url = JsonHelper.getStrForKey(data,"redirect","");
					login(url);
				}else
				{
					CustomToast.showToast("登录失败", false, false);
				}
			}

			public void http_download_progress(int task_id, int total_size,HttpParameter parameter) {}
			public void http_upload_progress(int task_id, int total_size,HttpParameter parameter) {}
		},null, null, 0, true, false);
		
	}
	
	private void weiboLogin(){
		if(mSinaWeibo == null){
			mSinaWeibo = new SinaWeibo();
		}
		mSinaWeibo.login(LoginActivity.this,new SinaWeiboListener(){

			@Override
			public void onComplete(Bundle values) {
				// expires_time is an absolute time in seconds: with the clock at 1000 s and
				// expires_in "7200", the value sent is "8200".
				preAuth(2,values.getString("access_token"),values.getString("uid"),String.valueOf((System.currentTimeMillis()/1000)+Long.parseLong(values.getString("expires_in"))));
			}
		});
	}


	public void getProfileInformation(Object hjson) {
		// The default of -100 sends a response without ret to the error branch.
		long ret = JsonHelper.getLongForKey(hjson, "ret", -100);
		if(ret==0) {

			long user_id= utils.parseLong(dic.get("user_id"));
			String oauth_token=dic.get("oauth_token");
			String oauth_token_secret=dic.get("oauth_token_secret");
			String refresh_token=dic.get("refresh_token");
		   
			Object data = JsonHelper.getJsonForKey(hjson, "data");
			// If data is not a JSONObject, the cast fails and is only logged, so the login
			// continues without setting the vendor flag.
			try {
				JSONObject jSONObject = (JSONObject) data;
				if (jSONObject.containsKey("is_vendor")) {
					Boolean vendor = jSONObject.getBoolean("is_vendor");
					Global.getSharedInstance().setIsVendor(vendor);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		    // Status 0 means the user's profile must be completed first; the tokens are not
		    // applied until FinishInfo returns.
		    if(utils.parseInt(dic.get("status"))==0){//status为0时需要完善用户信息
		    	Bundle bundel = new Bundle();
		    	bundel.putSerializable("data", dic);
		    	bundel.putSerializable("profile",(Serializable) data);
		    	Intent  intent= new Intent();
		        intent.putExtras(bundel);
		    	intent.setClass(this, FinishInfo.class);
		    	// Request code 106 is the one onActivityResult checks to finish this path.
		    	startActivityForResult(intent, 106);
		    }else{
		    	
		        WIDGET_UID uid = new WIDGET_UID();
				uid.hAccount = Global.getSharedInstance().getAccount();
				uid.uid = user_id;
				// The profile widget is keyed by the account and the new user id, and its cache is
				// saved before loginAs switches the account.
				Profile cacher = (Profile) Global.getSharedInstance().manager.create_widget("model.Profile", uid);
				cacher.setData(data);
				cacher.saveCache();
				Account account = Global.getSharedInstance().getAccount();
				account.loginAs(user_id,oauth_token,oauth_token_secret,refresh_token);
				account.execute_callback(0, 0, null, null);
				// Released only after the account callback has run.
				cacher.release();
				finish();
		    }
		} else {
			String error =JsonHelper.getStrForKey(hjson, "error", "网络错误，请稍候重试");
			CustomToast.showToast(error, false, false);
		}
	}

	protected void initTitleBar(View convertView) {
		mTitleBar= new TitleBar(this,convertView);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setCenterText(R.string.app_name);

		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {

			public void clickCallBack(View v, TitleBar.TitleMotionEvent event) {

			}

			public void onLeftButtonClick() {
				// Back reports RESULT_CANCELED to whoever started this screen.
				setResult(RESULT_CANCELED);
				finish();
			}

			public void onRightButtonClick() {

			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results are forwarded to the SDK wrappers first so that their login callbacks can fire
		// before this screen reacts to the result code.
		if(mTencentQQ != null){
			mTencentQQ.onActivityResult(requestCode, resultCode, data);
		}
		if(mSinaWeibo != null){
			mSinaWeibo.onActivityResult(requestCode, resultCode, data);
		}
		// Any result code other than RESULT_OK finishes this screen, whatever the request code
		// was.
		switch(resultCode)
		{
		    case RESULT_OK:
		    	if(requestCode == 106)
		    	{
		    		Object nick = data.getExtras().get("nick");
		    		Object logo = data.getExtras().get("logo");
		    		Object gender = data.getExtras().get("gender");

		    		Object user = JsonHelper.createJson(false);
		    		JsonHelper.setStrForKey(user, "nick", nick.toString());
		    		JsonHelper.setStrForKey(user, "logo", logo.toString());
		    		JsonHelper.setIntForKey(user, "gender", (Integer)gender);
		    		
		    		long user_id= utils.parseLong(dic.get("user_id"));
		    		String oauth_token=dic.get("oauth_token");
		    	    String oauth_token_secret=dic.get("oauth_token_secret");
		    	    String refresh_token=dic.get("refresh_token");
		    		Account account = Global.getSharedInstance().getAccount();
		    		// Unlike the status-nonzero path, no profile is cached here; the nick, logo
		    		// and gender gathered above only go into a local JSON object.
		    		account.loginAs(user_id, oauth_token, oauth_token_secret,refresh_token);
		    		finish();
		    		// Runs after finish() and opens the dashboard's browse tab.
		    		DashboardActivity.executeAction(LoginActivity.this,"tab_browse",null);
		    	}
		    	break;
		    	default:
				   finish();
				   break;
		}
	}

	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		View convertView = findViewById(R.id.title_bar);
		initTitleBar(convertView);
		webView = (WebView) findViewById(R.id.webviewLogin);
		WebSettings settings=webView.getSettings();
		// The remote login pages need JavaScript.
		settings.setJavaScriptEnabled(true);
		loadingView = (RelativeLayout) findViewById(R.id.background);
		//实现登陆的点击事件，支持腾讯，微博的回调
		//如果用户已经安装了客户端，需要调用相关客户端的SDK进行登陆，如果没有安装，采用WebView登陆
		findViewById(R.id.btnLoginQQ).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(TencentQQ.isInstall(LoginActivity.this)){//用户安装了腾讯的客户端，采用SDK的方式进行登陆
					if(mTencentQQ == null){
						mTencentQQ = new TencentQQ();
					}
					mTencentQQ.login(LoginActivity.this,new TencentQQListener(){

						@Override
						public void onComplete(org.json.JSONObject json) {
							try {
								// openid is sent as the site user id; a missing key throws, which
								// is caught and logged, so preAuth never runs.
								preAuth(4,json.getString("access_token"),json.getString("openid"),String.valueOf((System.currentTimeMillis()/1000)+json.getLong("expires_in")));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
					});
				}else{//用户未安装客户端，采用WebView登陆
					loadingView.setVisibility(View.VISIBLE);
					// Signature() signs with the account's current token and secret.
					webView.loadUrl(OpenApi.Signature("/user/login.json?site_id=4"));
					MobclickAgent.onError(LoginActivity.this,"ID_tencentweibo");	
			 	}
			}
		});
		
		findViewById(R.id.btnLoginWeibo).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {	
				if(SinaWeibo.isInstall(LoginActivity.this)){
					weiboLogin();
				}else{
					loadingView.setVisibility(View.VISIBLE);
					webView.loadUrl(OpenApi.Signature("/user/login.json?site_id=2"));
				    MobclickAgent.onError(LoginActivity.this,"ID_sinaweibo");	
				}
			}
		});
		
		findViewById(R.id.btnLoginKaixin).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				loadingView.setVisibility(View.VISIBLE);
			    webView.loadUrl(OpenApi.Signature("/user/login.json?site_id=1"));
			    MobclickAgent.onError(LoginActivity.this,"ID_kaixin");			 		   
			}
		});

		//设置WebView Client
		webView.setWebViewClient(new WebViewClient() {

			public void onPageFinished(WebView arg0, String arg1) {
				// Any finished page hides the loading overlay and shows the WebView.
				loadingView.setVisibility(View.GONE);
				arg0.setVisibility(View.VISIBLE);
			}

			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean ispage = false;
				// The scheme prefix is exactly 16 characters, so login()'s substring(16) leaves
				// only the part after it; returning true stops the WebView from trying to load
				// this URL.
				if(url.startsWith("api.kaixin001://")){
					ispage = true;
					login(url);
				}
				return ispage;
			}
			
			/**
			 * 证书校验失败时中止加载
			*/
			public void onReceivedSslError(WebView view,SslErrorHandler handler, SslError error) {
	            // cancel() aborts the page load whenever certificate validation fails.
	            handler.cancel();
			}
		});

		//与友盟集成，记录日志
		MobclickAgent.onError(this,"ID_PV");	
			
	}


	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A pending login or pre_auth request is dropped when the screen is destroyed, so its
		// callback never runs.
		Global.getSharedInstance().http.cancel_task(task_id);
		super.onDestroy();
	}

}
