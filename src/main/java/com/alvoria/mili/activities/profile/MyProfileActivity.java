/*
 * Profile screen for the signed-in account, built on ProfileActivity. The left title button opens
 * settings and logs an analytics event, the right one opens the invite guide. While no access
 * token exists, onResume covers the profile with a login view; once signed in it removes that view
 * and uses the account's uid. An SnsList model is listened to only between onResume and onPause,
 * and a successful refresh reloads the profile data and friend suggestions.
 */
package com.alvoria.mili.activities.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.SettingActivity;
import com.alvoria.mili.activities.ugc.GuideGetMiliActivity;
import com.alvoria.mili.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

import model.Global;
import model.SnsList;
import model.Widget;
import model.WidgetListener;

public class MyProfileActivity extends ProfileActivity implements WidgetListener 
{
	View unlogin;
	@Override
	protected void initTitleBar() {
		mTitleBar.setLeftButtonBack(R.drawable.btn_setting);
		mTitleBar.setRightButtonBack(R.drawable.btn_invite);
		this.mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener(){
			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event){
			}
			@Override
			public void onLeftButtonClick() {
				Intent intent = new Intent();
				intent.setClass(MyProfileActivity.this, SettingActivity.class);
				MyProfileActivity.this.startActivity(intent);
				MobclickAgent.onEvent(MyProfileActivity.this, "set_pv");
			}
			@Override
			public void onRightButtonClick(){
				GuideGetMiliActivity.launch(MyProfileActivity.this);
			}
		});
	}
	
	public void login_clicked(View v){
		MiliApplication.showLogin(this);
	}
	
	SnsList snslist;
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// Created with no uid; released and nulled in onDestroy.
		snslist=(SnsList)Global.getSharedInstance().manager.create_widget("model.SnsList", null);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		snslist.release();
		snslist = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		snslist.remove_listener(this);
	}
	@Override
	protected void onResume() {
		// Runs before super.onResume, so user_id already holds the account's uid, or the login
		// cover is in place, when the base class resumes.
		if(Global.getSharedInstance().getAccount().getAccess_token()==null){
			if(unlogin==null){
				unlogin=LayoutInflater.from(this).inflate(R.layout.activity_unlogin,null);
				TitleBar bar = new TitleBar(this,unlogin.findViewById(R.id.title_bar));
				bar.hideLeft();
				bar.hideRight();
				bar.setCenterText("我");
				// The empty click handler makes the cover take taps so the profile under it cannot
				// be used.
				unlogin.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});
				((ViewGroup)this.findViewById(R.id.profile_layout)).addView(unlogin);
				// Set after addView, so the cover fills profile_layout.
				unlogin.setLayoutParams(new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
			}
		}else{
			user_id = Global.getSharedInstance().getAccount().getUid();
			if(unlogin!=null){
				((ViewGroup)this.findViewById(R.id.profile_layout)).removeView(unlogin);
				unlogin=null;
			}
		}
		super.onResume();
		// Paired with remove_listener in onPause; the refresh is tagged with this activity's hash
		// code.
		snslist.add_listener(this);
		snslist.refresh(this.hashCode());
	}

	/**
	 * Empty, so this screen shows no command pad.
	 */
	@Override
	void showCommandPad(){
	}

	@Override
	public void widgetCallback(Widget widget, int param, int result, String msg,
			Object[] obj) {
		// Only a successful reply for param 0 triggers the reload.
		if (result == 0 && param == 0) {
			reloadData();
			initFriendSuggest();
		}
	}
}
