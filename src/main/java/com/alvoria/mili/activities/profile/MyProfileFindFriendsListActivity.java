/*
 * Friend search screen: a title bar with only a back button, and a search list driven by the
 * model.FriendsSearchList model through MyProfileFindFriendsAdapter.
 */
package com.alvoria.mili.activities.profile;

import android.os.Bundle;
import android.view.View;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.SimpleSearchActivity;
import com.alvoria.mili.adapters.MyProfileFindFriendsAdapter;
import com.alvoria.mili.view.TitleBar;

public class MyProfileFindFriendsListActivity extends SimpleSearchActivity{

	protected TitleBar mTitleBar;
	
	protected void initTitleBar(View title_layout) {
		mTitleBar = new TitleBar(this, title_layout);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setCenterText(R.string.findfriends);
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener(){
			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event){
			}
			@Override
			public void onLeftButtonClick() {
				setResult(RESULT_CANCELED);
				finish();
			}
			@Override
			public void onRightButtonClick() {
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the title bar view can be found; initWith then binds the
		// search model with no uid.
		setContentView(R.layout.activity_simple_search);
		initTitleBar(findViewById(R.id.title_bar));
		
		this.initWith("model.FriendsSearchList",null,MyProfileFindFriendsAdapter.class);
	}
	
}
