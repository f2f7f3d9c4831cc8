/*
 * Shows a page whose title and URL come from the title and url extras. The WebView runs with
 * JavaScript on, a wide-viewport overview layout and a zoom level chosen from screen density. A
 * WebViewClient routes link loads: links with the app's own 9-character prefix open
 * UGCFinalActivity, links ending in .apk go to the system viewer, and all others load in place.
 * Any SSL error cancels the load.
 */
package com.alvoria.mili.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.TitleBar.TitleBarButtonClickListener;
import com.alvoria.mili.view.TitleBar.TitleMotionEvent;

import java.util.HashMap;

public class WebViewActivity extends MiliBaseActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_simple_webview);
		
		Intent intent = getIntent();
		String titleStr = intent.getStringExtra("title");
		String urlStr = intent.getStringExtra("url");
		
		mWebView = (WebView) findViewById(R.id.webview);
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setJavaScriptEnabled(true);
		// The app version is appended to the default user agent, so requests from this view carry
		// the app build.
		webSettings.setUserAgentString(webSettings.getUserAgentString() + " Mili/" + MiliApplication.getVersionName());
		int densityDpi = getResources().getDisplayMetrics().densityDpi;
		ZoomDensity defaultZoom = ZoomDensity.MEDIUM;
		// High density zooms far out and low density close in; medium and any other density keep
		// MEDIUM.
		switch(densityDpi) {
		case DisplayMetrics.DENSITY_HIGH:
			defaultZoom = ZoomDensity.FAR;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			defaultZoom = ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_LOW:
			defaultZoom = ZoomDensity.CLOSE;
			break;
		}
		webSettings.setDefaultZoom(defaultZoom);
		mWebView.setInitialScale(10);
		
		
		mWebView.loadUrl(urlStr);
		
		mTitleBar = new TitleBar(this, findViewById(R.id.title_bar));
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setCenterText(titleStr);
		mTitleBar.setTitleBarButtonClickListener(new TitleBarButtonClickListener() {
			@Override
			public void clickCallBack(View v, TitleMotionEvent type) {}
			
			@Override
			public void onLeftButtonClick() {
				finish();
			}

			@Override
			public void onRightButtonClick() {
			}
		});
		
		mWebView.setWebViewClient(new WebViewClient(){
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean processed = false;
				// The prefix is 9 characters, so substring(9) passes only the part after it to
				// UtilityDecomposeUrl. user_id and object_id must both be present as decimal
				// numbers for Long.parseLong to succeed.
				if(url.startsWith("mili:o://")) {
					processed = true;
					HashMap<String, String> hashMap = utils.UtilityDecomposeUrl(url.substring(9));
					String user_id = hashMap.get("user_id");
					String object_id = hashMap.get("object_id");
					UGCFinalActivity.launch(WebViewActivity.this, Long.parseLong(object_id), Long.parseLong(user_id));
				} else if(url.endsWith(".apk")) {
					processed = true;
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
				// True means the URL was handled here and the WebView does not load it; false lets
				// it load normally.
				return processed;
				}
			
			@Override
			public void onPageFinished(WebView view, String url) {  //网页网址加载完成
			}
		
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,SslError error) {
			// Cancelling rejects the certificate problem, so the page stops loading instead of
			// proceeding.
			handler.cancel();
		}
		});
		
	}
	
	private WebView mWebView;
	protected TitleBar mTitleBar;
}
