/*
 * Binds comment-message rows from a list of JSON items into a pull-to-refresh list and routes taps
 * from them. Each row shows the commenter's avatar and nick from user_info, the product image from
 * object_info, the rich-text comment and its formatted creation time. Tapping a row or the product
 * image goes through toFinalProduct to UGCFinalActivity, and tapping the avatar opens
 * ProfileActivity with the commenter's user_id.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.URLImageView;

import model.ObjectList;

public class MessageCommentAdapter extends SimpleAdapter {
	/**
	 * userObject, productObject and commentObject are overwritten on every cellForRow call, so
	 * between calls they hold only the last row bound; nothing else in the class reads them.
	 */
	private Object userObject;
	private Object productObject;
	private Object commentObject;
	private Context context;
	public MessageCommentAdapter(Context mContext,ObjectList items,PullToRefreshListView listView ){
		super(mContext, items, listView);
		this.context = mContext;
		emptyDataTips = "没有消息"; 
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Click positions are shifted down by one before lookup because the
				// pull-to-refresh list places its header row at position 0; the null check skips
				// any position that resolves to no item.
				Object obj = getItemJson(arg2 - 1);
				if(obj != null){
					toFinalProduct(obj);
				}
			}
		});
	}
	
	/**
	 * Reads object_info from a message item and launches the product page with its object_id and
	 * user_id; a missing id falls back to 0 and is still passed to launch.
	 */
	private void toFinalProduct(Object jsonObj){
		Object json = JsonHelper.getJsonForKey(jsonObj, "object_info");
		long productId = JsonHelper.getLongForKey(json,"object_id", 0);
		long userId = JsonHelper.getLongForKey(json, "user_id", 0);
		UGCFinalActivity.launch(context, productId, userId);
	}
	
	protected View cellForRow(int position, View convertView, ViewGroup parent,
			final Object json, int index) {
		CommentHolder holder;
		if(convertView == null){
			holder = new CommentHolder();
			convertView = mInflater.inflate(R.layout.message_comment_list_cell, null);
			holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.message_comment_leftimage_layout);
			holder.midLayout = (RelativeLayout) convertView.findViewById(R.id.message_comment_content_layout);
			holder.rightLayout = (RelativeLayout) convertView.findViewById(R.id.message_comment_rightimage_layout);
			holder.goneView1 = (TextView) holder.midLayout.findViewById(R.id.message_product_bid_num);
			holder.goneView2 = (TextView) holder.midLayout.findViewById(R.id.message_product_bid_owner);
			holder.logo = (URLImageView) holder.leftLayout.findViewById(R.id.message_left_urlimage);
			holder.image = (URLImageView) holder.rightLayout.findViewById(R.id.message_right_urlimage);
			holder.name = (TextView) holder.midLayout.findViewById(R.id.message_product_name);
			holder.comment = (TextView) holder.midLayout.findViewById(R.id.message_product_bid_title);
			holder.time = (TextView) holder.midLayout.findViewById(R.id.message_product_bid_time);
			convertView.setTag(holder);
		}else{
			holder = (CommentHolder) convertView.getTag();
		}
		// The cell layout holds bid number and owner views that comment rows never fill, so both
		// are hidden on every bind, recycled views included.
		holder.goneView1.setVisibility(View.GONE);
		holder.goneView2.setVisibility(View.GONE);
		// A missing created_at gives 0, which is still formatted and shown.
		long bidingTime = JsonHelper.getLongForKey(json, "created_at", 0);
		holder.time.setText(utils.getTimeForFormat(bidingTime));
		userObject = JsonHelper.getJsonForKey(json,"user_info");
		// Kept final so the avatar listener below opens this row's profile rather than whatever
		// row userObject holds later.
		final long user_id = JsonHelper.getLongForKey(userObject,"user_id",0);
		holder.logo.setUrlWithType(JsonHelper.getStrForKey(userObject,"logo",""),0);
		holder.name.setText(JsonHelper.getStrForKey(userObject, "nick", ""));
		productObject = JsonHelper.getJsonForKey(json, "object_info");
		holder.image.setUrlWithType(JsonHelper.getStrForKey(productObject,"logo",""),0);
		commentObject = JsonHelper.getJsonForKey(json,"comment");
		RichTextUtils.bindTextViewWithRichJson(holder.comment, commentObject);
		// Both listeners are replaced on every bind so a recycled view never keeps the previous
		// row's target.
		holder.logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.putExtra("user_id", user_id);
				intent.setClass(context, ProfileActivity.class);
				context.startActivity(intent);
			}
		});
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toFinalProduct(json);
			}
		});
		return convertView;
	}
}
