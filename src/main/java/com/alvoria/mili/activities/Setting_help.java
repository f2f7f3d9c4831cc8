/*
 * Shows the help screen: it inflates a layout with a title bar and a web view, makes the title
 * bar's back button cancel and close the screen, and loads a fixed remote help page into the web
 * view.
 */
package com.alvoria.mili.activities;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.alvoria.mili.R;
import com.alvoria.mili.view.TitleBar;

public class Setting_help extends MiliBaseActivity {
	
	protected TitleBar mTitleBar;
	
	protected void initTitleBar(View titleBar) {
		mTitleBar = new TitleBar(this, titleBar);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setCenterText(R.string.setting_help);
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			
			@Override
			public void onRightButtonClick() {
				
			}

			@Override
			public void onLeftButtonClick() {
				setResult(RESULT_CANCELED);
				finish();
			}

			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) {
				
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_simple_webview);
		
		View titleBar = findViewById(R.id.title_bar);
		// The title bar is optional in the layout; without it no back button is wired, and only
		// the system back key closes the screen.
		if(titleBar != null) initTitleBar(titleBar);
		
		WebView webView = (WebView) findViewById(R.id.webview);
		webView.loadUrl("http://www.app-host.example/mili_help.php");
		
	}
}
