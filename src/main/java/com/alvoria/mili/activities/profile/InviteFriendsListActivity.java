/*
 * Shows a social network's friend list for inviting or following, and collects invite picks to
 * send in one request. launch reads a network record and routes bound, unexpired accounts here and
 * all others to BindSnsActivity. Tapping "add" on a cell queues an identity in the static invites
 * list, which ask reports back to the adapter; sendInvite posts the queue when the screen finishes
 * or when the next instance is created. The title bar can unbind the network, which broadcasts to
 * model.SnsList and closes the screen.
 */
package com.alvoria.mili.activities.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.SimpleActivity;
import com.alvoria.mili.adapters.ItemClickListener;
import com.alvoria.mili.adapters.SNSFriendsAdapter;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.WaittingAlertView;

import java.util.ArrayList;

import model.Global;
import model.WIDGET_UID;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import operation.StaticOperationHelper;

public class InviteFriendsListActivity extends SimpleActivity implements ItemClickListener {
	RelativeLayout bar_layout;

	/**
	 * Copies the display fields into extras with defaults, so a record missing a key still yields
	 * an intent; flags are stored as booleans from nonzero ints.
	 */
	public static Intent launch(Context context,Object sns){
		Bundle args=new Bundle();
		args.putString("title", JsonHelper.getStrForKey(sns, "name", ""));
		args.putString("url", JsonHelper.getStrForKey(sns, "logo", ""));
		args.putString("text", JsonHelper.getStrForKey(sns, "invite_title", ""));
		args.putLong("site_id", JsonHelper.getLongForKey(sns, "site_id", 0));
		args.putBoolean("caninvite", JsonHelper.getIntForKey(sns, "caninvite", 0)!=0);
		args.putBoolean("can_unbind", JsonHelper.getIntForKey(sns, "can_unbind", 0)!=0);

		Intent intent=new Intent();
		// A bound, unexpired account opens this list whatever its can_search value; otherwise only
		// the bind screen gets bind_url.
		if(JsonHelper.getIntForKey(sns, "is_bind", 0)!=0 && JsonHelper.getIntForKey(sns, "is_expired", 0)==0){
			if(JsonHelper.getIntForKey(sns, "can_search", 0)==0){//bind but can not find friend
				intent.setClass(context, InviteFriendsListActivity.class);
			}else{
				intent.setClass(context, InviteFriendsListActivity.class);
			}
		}else{
			args.putString("bind_url", JsonHelper.getStrForKey(sns, "bind_url", ""));
			intent.setClass(context, BindSnsActivity.class);
		}
		intent.putExtras(args);
		return intent;
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list);
		bar_layout=(RelativeLayout)findViewById(R.id.bar_layout);
		Bundle BD = getIntent().getExtras();
		WIDGET_UID UID=new WIDGET_UID();
		UID.uid=BD.getLong("site_id");
		sendInvite();//the picks on the site opened before go out under it
		site_id=(int)UID.uid;
		this.initWith("model.SNSFriendList",UID,SNSFriendsAdapter.class);
		// Once isGone is true it stays true across instances, because the extra is read only while
		// it is false; only setBarLayoutGone can clear it.
		if(!isGone){//判断是否显示底部
			isGone=BD.getBoolean("isgone");
		}
		bar_layout.setVisibility(isGone?View.GONE:View.VISIBLE);
	}
	
	/**
	 * Static, so it is shared by every instance and can be read from the static sendInvite after
	 * this screen is gone.
	 */
	static int site_id;
	static boolean isGone=false;
	@Override
	protected void onResume() {
		super.onResume();
		adapter.listener=this;
	}

	/**
	 * Pending identities to invite, shared across instances; entries are unique because
	 * cellItemClicked checks before adding.
	 */
	static ArrayList<String> invites=new ArrayList<String>();
	/**
	 * Does nothing on an empty queue. Otherwise joins identities with the URL-encoded comma %2c,
	 * e.g. site 3 with a and b gives
	 * /user/friend_invite_sns.json?site_id=3&identitys=a%2cb&accessToken=, posts it with no
	 * listener, then swaps in a new empty list so the same picks are not sent twice.
	 */
	public static void sendInvite(){
		if(invites!=null && invites.size()>0){
			StringBuffer req=new StringBuffer();
			req.append("/user/friend_invite_sns.json?site_id=");
			req.append(site_id);
			req.append("&identitys=");
			for(int i=0;i<invites.size();i++){
				if(i>0){
					req.append("%2c");
				}
				req.append(invites.get(i));
			}
			req.append("&").append("accessToken=");
			Global.getSharedInstance().multiRequest.post_form(req.toString(), null, null, null, 0);
			invites=new ArrayList<String>();
		}
	}
	public static void setBarLayoutGone(boolean isGone){
		InviteFriendsListActivity.isGone=isGone;
	}
	
	@Override
	public void finish() {
		super.finish();
		sendInvite();
	}
	
	@Override
	protected void initTitleBar() {
		final Bundle BD = getIntent().getExtras();
		final boolean can_unbind=BD.getBoolean("can_unbind");
		final long site_id=BD.getLong("site_id");
	    this.mTitleBar.setCenterText(BD.getString("title"));
	    // The unbind button appears only when the record allows it; onRightButtonClick checks the
	    // same flag, so a click without it does nothing.
	    if(can_unbind){
			this.mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
			this.mTitleBar.setRightButtonText(R.string.unbind);
	    }else{
			this.mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
	    }
		this.mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener(){
			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event){
			}
			@Override
			public void onLeftButtonClick() {
				setResult(RESULT_CANCELED);
				finish();
			}
			@Override
			public void onRightButtonClick(){
				if(can_unbind){
					AlertDialog.Builder alert = new AlertDialog.Builder(InviteFriendsListActivity.this);
					alert.setMessage("确定解除绑定吗？解除绑定后你将不能关注和邀请这个社交网络的好友。");
					alert.setPositiveButton("解绑", new DialogInterface.OnClickListener(){  
			            public void onClick(DialogInterface dialog,int whichButton){
			            	// This alert is the waiting view and shadows the dialog builder of the
			            	// same name; the callback closes or retitles it.
			            	final WaittingAlertView alert=WaittingAlertView.createWaittingAlertView(InviteFriendsListActivity.this);
				            alert.setLoadingText("请稍候");
							StringBuffer sb=new StringBuffer();
							sb.append("/user/sns_unbind.json?");
							sb.append("&").append("accessToken=");
							sb.append("&site_ids="+String.valueOf(site_id));
							
							Global.getSharedInstance().multiRequest.post_form(sb.toString(),null, 
									new HttpQueueListener(){
								@Override
								public void http_callback(HttpQueue queue,
										HttpResult result,
										HttpParameter parameter, int thread_count) {
									// A missing ret reads as -100, so an empty or malformed reply
									// counts as failure and the screen stays open showing the
									// server's error text or a default message.
									int ret=JsonHelper.getIntForKey(result.hjson, "ret", -100);
									if(ret==0){
										// Tells the SnsList model which site was unbound before
										// the waiting view closes and the screen finishes.
										Global.getSharedInstance().manager.board_cast_message("model.SnsList", null, "unbind", 1, 0,site_id);
										alert.cancel();
										finish();
									}else{
										alert.setTitle(JsonHelper.getStrForKey(result.hjson, "error","解除绑定失败，请稍候重试"));
									}
								}
								@Override
								public void http_download_progress(int downloaded_size,int total_size, HttpParameter parameter) {
								}
								@Override
								public void http_upload_progress(int uploaded_size,int total_size, HttpParameter parameter) {
								}
								},null,0);
			            }
			        });
					alert.setNegativeButton("取消", null);
					alert.show();
				}
			}
		});
	}
	
	@Override
	public void cellItemClicked(String action, Object source) {
		if(action.equals("add")){
			String le=(String)source;
			if(!invites.contains(le)){
				invites.add(le);
			}
		}else if(action.equals("follow")){
			StaticOperationHelper.AddFriend(Integer.parseInt(source.toString()));
		}
	}
	@Override
	public void cellItemLongClicked(int position, Object source) {
	}

	
	@Override
	public Object ask(String key, Object target) {
		if(key.equals("is_add")){
			return invites.contains(target)?1:0;
		}
		return null;
	}

}
