/*
 * Binds an external social account to the signed-in user and finishes with RESULT_OK when the bind
 * succeeds, or RESULT_CANCELED otherwise. onCreate reads the site_id extra. Site 4 with TencentQQ
 * installed, or site 2 with SinaWeibo installed, runs that native login and passes the token to
 * preAuth, which posts it to the server. Any other case loads the bind_url extra in a WebView and
 * watches for a callback URL. Both success paths mark the site bound in SnsList and store it as
 * the only entry of the sns_select preference before finishing.
 */
package com.alvoria.mili.activities.profile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.oauth.OpenApi;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;

import java.util.HashMap;
import java.util.Hashtable;

import model.Account;
import model.Global;
import model.SnsList;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import org.json.JSONObject;

import sns.SinaWeibo;
import sns.SinaWeiboListener;
import sns.TencentQQ;
import sns.TencentQQListener;

//绑定sns帐号界面
@SuppressLint("SetJavaScriptEnabled")
public class BindSnsActivity extends MiliBaseActivity {

	/**
	 * Id of the pending pre-auth request in the shared HTTP queue, kept so a repeated preAuth
	 * cancels the earlier request before posting again.
	 */
	private int taskId;
	protected TitleBar mTitleBar;
	/**
	 * Native login helpers, created only when their login path runs; onActivityResult forwards
	 * results only to the ones that exist.
	 */
	private TencentQQ _tencentQQ;
	private SinaWeibo _sinaWeibo;
	
	/**
	 * Sends a native login result to the pre_auth endpoint with every value in the query string;
	 * expiretime is absolute Unix seconds, e.g. a login at 1000000 s with expires_in 7200 gives
	 * 1007200.
	 */
	private void preAuth(final long siteId,String token,String uid,String expiretime)
	{
		Hashtable<String, Object>  postArgs = new Hashtable<String, Object>(); 
		Account account = Global.getSharedInstance().getAccount(); 
		String url = account.getLoginUrl() + "/user/pre_auth.json?&site_id=" + String.valueOf(siteId) +"&access_token="+token+"&site_user_id="+uid+"&expires_time="+expiretime; 


		// postArgs stays empty, and the same table is both signed here and posted below.
		String surl = OpenApi.getOpenApiPostSignature(url,account.getXAuth_APP_KEY(), account.getXAuth_APP_SECRET(), Global.getSharedInstance().getAccount().getAccess_token(), Global.getSharedInstance().getAccount().getTokenSecret(), postArgs);

		Global.getSharedInstance().http.cancel_task(taskId);
		taskId = Global.getSharedInstance().http.post(surl, postArgs, new HttpQueueListener() {
			@Override
			public void http_callback(HttpQueue queue, HttpResult info, HttpParameter param,
					int tag) {
				// A missing ret defaults to 1, so a response without it counts as a failure.
				long ret = JsonHelper.getLongForKey(info.hjson, "ret", 1);
				if (ret == 0) {
							// The SnsList widget is created only to record the bind and is
							// released right away.
							SnsList sns = (SnsList)Global.getSharedInstance().manager.create_widget("model.SnsList", null); 
							 sns.bindSite(siteId);
							 sns.release();
							 
							 SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(MiliApplication.instance);
							final SharedPreferences.Editor editor = mPref.edit();
							// Replaces sns_select with a one-element bracketed list, e.g. site 4
							// gives "[4]"; commit writes synchronously.
							editor.putString("sns_select", "["	+ siteId + "]").commit();
						
							BindSnsActivity.this.setResult(Activity.RESULT_OK);
							BindSnsActivity.this.finish();
				} else {
					CustomToast.showToast("绑定失败",false,false );
				}
			}
			
			@Override
			public void http_download_progress(int pos, int size, HttpParameter param) {
			}
			
			@Override
			public void http_upload_progress(int pos, int size, HttpParameter param) {
			}
		}, null, null, 0, true, false);

	}
	
	protected void initTitleBar(View layout) {
		Bundle bundle = getIntent().getExtras(); 
		mTitleBar = new TitleBar(this, layout);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setCenterText(bundle.getString("title"));
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			@Override
			public void onLeftButtonClick() {
				BindSnsActivity.this.setResult(Activity.RESULT_CANCELED);
				BindSnsActivity.this.finish();
			}

			@Override
			public void onRightButtonClick() {
			}

			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) {
			}
		});
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The native login flows return through this activity, so results are passed to each
		// helper that was created.
		if(_tencentQQ != null)
		_tencentQQ.onActivityResult(requestCode, resultCode, data);
		if(_sinaWeibo != null)
		_sinaWeibo.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_simple_webview);
		View layout = findViewById(R.id.title_bar);
		if (layout != null) {
			initTitleBar(layout);
		}
		
		// Defaults to 0 when absent, which matches neither native branch and falls through to the
		// WebView flow.
		long site_id = getIntent().getLongExtra("site_id", 0);
		
		// Native login runs only when the app is installed; otherwise sites 4 and 2 also fall back
		// to the web flow.
		if(site_id == 4 && TencentQQ.isInstall(this))
		{
			 if(_tencentQQ == null)
			 {
				 _tencentQQ = new TencentQQ();
			 }
			 _tencentQQ.login(this, new TencentQQListener(){

				@Override
				public void onComplete(JSONObject values) {
					try {
					 // openid is sent as the site user id; expires_in is read as a number here,
					 // while the SinaWeibo bundle holds it as a string and needs Long.parseLong.
					 preAuth(4,values.getString("access_token"),values.getString("openid"),
							 String.valueOf(System.currentTimeMillis()/1000 + values.getLong("expires_in")));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				 
			 });
			 
			 // Skips WebView setup; the activity now waits for the login callback or
			 // onActivityResult.
			 return;
		}
		else if(site_id == 2 && SinaWeibo.isInstall(this)) {
			
			 if(_sinaWeibo == null)
			 {
				 _sinaWeibo = new SinaWeibo();
			 }
			 _sinaWeibo.login(this, new SinaWeiboListener(){

				@Override
				public void onComplete(Bundle values) {
					try {

					 preAuth(2,values.getString("access_token"),values.getString("uid"),
							 String.valueOf(System.currentTimeMillis()/1000 + Long.parseLong(values.getString("expires_in"))));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				 
			 });
			 
			 return;
		}
		
	
		WebView webView = (WebView) findViewById(R.id.webview);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error stops the page load instead of proceeding.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Only the custom-scheme callback URL is intercepted; other URLs return false so
				// the WebView loads them itself.
				if (url.startsWith("api.kaixin001://")) {
					HashMap<String, String> args = utils
							.UtilityDecomposeUrl(url.substring("api.kaixin001://"
									.length()));

					boolean resultOk = false;
					// Success needs ret equal to 0 and action equal to bind; any other callback
					// finishes with RESULT_CANCELED.
					if (args.get("ret") != null
							&& utils.parseInt(args.get("ret")) == 0) {						
							if (args.get("action").equals("bind")) {
								long site_id = getIntent().getLongExtra("site_id", 0);	
								
								SnsList sns = (SnsList)Global.getSharedInstance().manager.create_widget("model.SnsList", null); 
								 sns.bindSite(site_id);
								 sns.release();
								 
								 SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(MiliApplication.instance);
									final SharedPreferences.Editor editor = mPref.edit();
									editor.putString("sns_select", "["	+ site_id + "]").commit();
								resultOk = true;
							}
					}			
					if (resultOk) {
						BindSnsActivity.this.setResult(Activity.RESULT_OK);
					} else {
						BindSnsActivity.this.setResult(Activity.RESULT_CANCELED);
					}
					BindSnsActivity.this.finish();
					
					return true;

				}

				return false;
			}

		});
		Bundle bundle = getIntent().getExtras();
		webView.loadUrl(bundle.getString("bind_url"));
	}
	


}
