/*
 * Shows a suggested-friends list backed by a model.UserIntracity widget with
 * MyProfileFindFriendsAdapter, set up through the inherited initWith. The launching intent's token
 * extra is passed to the widget after initWith, because the cast needs model_2 to exist first.
 */
package com.alvoria.mili.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.SimpleActivity;
import com.alvoria.mili.adapters.MyProfileFindFriendsAdapter;
import com.alvoria.mili.view.TitleBar;

import model.UserIntracity;
import model.WIDGET_UID;

public class FriendSuggestListActivity extends SimpleActivity {
	
	@Override
	protected void initTitleBar() {
		mTitleBar.hideRight();
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.setCenterText(R.string.friend_suggest_list_title);
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {

			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) {
			}

			@Override
			public void onLeftButtonClick() {
				FriendSuggestListActivity.this.setResult(RESULT_CANCELED);
				FriendSuggestListActivity.this.finish();
			}

			@Override
			public void onRightButtonClick() {	
			
			}
        });
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list);
		initWith("model.UserIntracity",new WIDGET_UID(),MyProfileFindFriendsAdapter.class);
		
		Intent intent = getIntent();
		// Null if the caller set no token extra; it is passed on unchanged.
		String token = intent.getStringExtra("token");
		 
		((UserIntracity)model_2).setToken(token);
	}

}
