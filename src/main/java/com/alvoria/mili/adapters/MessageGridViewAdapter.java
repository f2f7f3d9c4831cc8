/*
 * Supplies the eight buttons of the message center grid: each cell shows one drawable from
 * btnResIds, a numeric badge taken from the shared Global notification counts, and on tap starts
 * the screen for its slot. Positions 0, 1, 3, 4 and 5 open MessageCenterListActivity with a type
 * extra, 2 opens the chat list and logs an analytics event, 6 opens the invite list and 7 the show
 * list. Counts are read at bind time, so badges change only when the grid rebinds its views.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.invite.InviteListActivity;
import com.alvoria.mili.activities.msgCenter.MessageCenterListActivity;
import com.alvoria.mili.activities.show.ShowListActivity;
import com.alvoria.mili.chat.chatting.ActivityChatList;
import com.alvoria.mili.util.LocalDisplay;
import com.umeng.analytics.MobclickAgent;

import model.Global;
import model.Notification;

public class MessageGridViewAdapter extends BaseAdapter{
	/**
	 * Both thresholds are compared with LocalDisplay.SCREEN_HEIGHT_DP in getView; only screens at
	 * or below MAX_SCREEN_WIDTH get their badge margins changed.
	 */
	private static int MAX_SCREEN_WIDTH = 640;
	private static int SREEN_WIDTH_LIMIT = 500;//用来判断屏幕尺寸的临界点
	private LayoutInflater inflater;
	private Context context;
	/**
	 * The array order defines each grid slot; getCount, the badge switch and the click handler all
	 * index by the same position, so reordering entries means changing all three.
	 */
	private int[] btnResIds = {R.drawable.msg_btn1,R.drawable.msg_btn2,R.drawable.msg_btn3,R.drawable.msg_btn4,R.drawable.msg_btn5,R.drawable.msg_btn6,R.drawable.msg_btn7,R.drawable.msg_btn9};
	public MessageGridViewAdapter(Context context){
		this.context = context;
		inflater = LayoutInflater.from(context);
	}
	 
	@Override
	public int getCount() {
		return btnResIds.length;
	}

	@Override
	public Object getItem(int position) {
		// Items carry no data of their own; the position stands as both item and id.
		return position;
	}

	@Override
	public long getItemId(int position) {	
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView =  inflater.inflate(R.layout.message_grid_item,null);
			holder.iv = (ImageView) convertView.findViewById(R.id.msg_item_imageview);
			holder.bardge = (TextView) convertView.findViewById(R.id.bardge_view);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		// For a height of 480 dp the right margin becomes 5 scaled dp, for 600 dp it becomes 15,
		// and above 640 dp the layout's own margins stay; the top margin is 5 in both adjusted
		// cases.
		if(LocalDisplay.SCREEN_HEIGHT_DP <= MAX_SCREEN_WIDTH){
			ViewGroup.MarginLayoutParams margin=(ViewGroup.MarginLayoutParams)holder.bardge.getLayoutParams();
			// getLayoutParams can return null before the badge is attached to a parent, in which
			// case the layout margins are left as they are.
			if(margin != null){
				// 较小屏幕上调整角标的边距
				if(LocalDisplay.SCREEN_HEIGHT_DP < SREEN_WIDTH_LIMIT)
					margin.rightMargin = LocalDisplay.getScaledWidthPixelsByDP(5);
				else
					margin.rightMargin = LocalDisplay.getScaledWidthPixelsByDP(15);
				margin.topMargin = LocalDisplay.getScaledWidthPixelsByDP(5);
				holder.bardge.setLayoutParams(margin);
			}
		}
		
		// The shared notification counts are read anew on every bind, so each cell shows the
		// values current at that moment.
		Notification notification = Global.getSharedInstance().notification;
		holder.iv.setImageResource(btnResIds[position]);
		holder.iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Position 6 has no case, so num stays 0 and its badge is always hidden.
		int num = 0;
		switch(position){
		case 0:
			num = notification.sendNum();
			break;
		case 1:
			num = notification.bidNum();
			break;
		case 2:
			num = notification.messsageNum();
			break;
		case 3:
			num = notification.commentNum();
			break;
		case 4:
			num = notification.notifinationNum();
			break;
		case 5:
			num = notification.followNum();	
			break;
		case 7:
			num = notification.showNum();
			break;
		}
		// Zero or negative counts hide the badge rather than showing 0.
		if(num > 0){
			holder.bardge.setText("" + num);
			holder.bardge.setVisibility(View.VISIBLE);
		}else{
			holder.bardge.setVisibility(View.GONE);
		}
		
		// position is final so each listener keeps its own slot, and the listener is reset on
		// every bind because a recycled cell may return at another position.
		holder.iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				if(position == 0){
					intent.putExtra("type", "send");
					intent.setClass(context, MessageCenterListActivity.class);
					context.startActivity(intent);
				}else if(position == 1){
					intent.putExtra("type", "bid");
					intent.setClass(context, MessageCenterListActivity.class);
					context.startActivity(intent);
				}else if(position == 2){
					intent.setClass(context, ActivityChatList.class);
					context.startActivity(intent);

	    			// Only the chat slot reports an analytics event, sent after the activity is
	    			// started.
	    			MobclickAgent.onEvent( context, "detail_shortmsg" );
				}else if(position == 3){
					intent.putExtra("type", "comment");
					intent.setClass(context, MessageCenterListActivity.class);
					context.startActivity(intent);
				}else if(position == 4){
					intent.putExtra("type", "notification");
					intent.setClass(context, MessageCenterListActivity.class);
					context.startActivity(intent);
				}else if(position == 5){
					intent.putExtra("type", "follow");
					intent.setClass(context, MessageCenterListActivity.class);
					context.startActivity(intent);
				}else if(position == 6){
					intent.setClass(context, InviteListActivity.class);
					context.startActivity(intent);
				}else if(position == 7){
					intent.setClass(context, ShowListActivity.class);
					context.startActivity(intent);
				}
			}
		});   
		return convertView;	
	}
	
	/**
	 * Caches the two views of a cell in its tag so recycled cells skip findViewById.
	 */
	private class ViewHolder{
		ImageView iv;
		TextView bardge;
	}
}
