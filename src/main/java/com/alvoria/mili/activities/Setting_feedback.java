/*
 * Feedback screen: a title bar with a back button above a WebView. The WebView has JavaScript
 * enabled and loads the URL that OpenApi.Signature builds for "/user/feedback.json".
 */
package com.alvoria.mili.activities;

import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvoria.mili.R;
import com.alvoria.mili.oauth.OpenApi;
import com.alvoria.mili.view.TitleBar;

public class Setting_feedback extends MiliBaseActivity {
	

	protected TitleBar mTitleBar = null;
	/**
	 * The back button sets RESULT_CANCELED and finishes. The right button is hidden, and its
	 * callback does nothing.
	 */
	protected void initTitleBar(View view) {
		
		mTitleBar = new TitleBar(this, view);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setCenterText(R.string.setting_feedback);

		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			
			@Override
			public void onRightButtonClick() {
			}
			
			@Override
			public void onLeftButtonClick() {
				Setting_feedback.this.setResult(RESULT_CANCELED);
				Setting_feedback.this.finish();
			}

			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent motionEvent) {
			}
		});
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_webview);
        
		View title = findViewById(R.id.title_bar);
		if (title!=null) {
			initTitleBar(title);
		}
		
		WebView webview = (WebView) findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Reject pages whose certificate cannot be verified
				handler.cancel();
			}
		});
		webview.loadUrl(OpenApi.Signature("/user/feedback.json"));

	}

}
