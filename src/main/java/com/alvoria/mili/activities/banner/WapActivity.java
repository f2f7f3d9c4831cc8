/*
 * Shows a web page in a WebView under a title bar whose back button cancels and closes the screen.
 * The URL comes from the launching intent's "url" extra. JavaScript is enabled, and the app
 * version is added to the end of the default user agent.
 */
package com.alvoria.mili.activities.banner;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.view.TitleBar;

public class WapActivity extends MiliBaseActivity {

	private WebView webView;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_simple_webview);
		
		initTitleBar(findViewById(R.id.title_bar));
		
		String url = (String)getIntent().getExtras().get("url");
		webView = (WebView) findViewById(R.id.webview);
		
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString()+" Mili/" + MiliApplication.getVersionName());

		webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets this WebView load the clicked link itself instead of
				// passing it to another app.
				return false;
			}
			
		});
		
		webView.loadUrl(url);
	}

	/**
	 * Created in initTitleBar, which onCreate calls before the page starts loading.
	 */
	protected TitleBar mTitleBar;
	
	protected void initTitleBar(View layout) 
	{
		mTitleBar = new TitleBar(this, layout);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.setCenterText("米粒");
		mTitleBar.hideRight();
		
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener()
		{

			public void onLeftButtonClick()
			{
				setResult(RESULT_CANCELED);
				finish();
			}
			
			public void onRightButtonClick() 
			{
			}

			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) 
			{
			}
		});
	}
}
