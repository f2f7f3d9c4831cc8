/*
 * Lists bid messages in message_bid_list_cell rows: an unread marker, the object's name, rich-text
 * content, a formatted time and the object's logo. A row tap through the list view and a tap on
 * the row's logo both go through toFinalProduct, which opens the UGC final screen for the entry's
 * object and its owner. Rows reuse a BidHolder kept in the view's tag.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.URLImageView;

import model.ObjectList;

public class MessageBidAdapter extends SimpleAdapter {
	private Context context;
	private Object contentObject;
	private int new_bid_num;
	
	public MessageBidAdapter(Context context, ObjectList model, PullToRefreshListView listView) {
		super(context, model, listView);
		this.context = context;
		emptyDataTips = "没有消息";
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long id) {
				// The list view's position is reduced by one before lookup; when getItemJson gives
				// null for that index, the tap is ignored.
				Object json = getItemJson(position-1);
				if(json != null)
					toFinalProduct(json);
			}
		});
	}

	/**
	 * The object id and its owner's user id both default to 0 when absent and are passed on
	 * unchecked.
	 */
	private void toFinalProduct(Object json) {
		long bid_id = JsonHelper.getLongForKey(json, "object_id", 0);
		long user_id = JsonHelper.getLongForKey(json, "object_user_id", 0);
		UGCFinalActivity.launch(context, bid_id, user_id);
	}

	@Override
	protected View cellForRow(int position, View convertView, ViewGroup parent,
			final Object json, int seperatorIndex) {
		View ret = null;
		BidHolder holder;
		if (convertView == null) {
			holder = new BidHolder();
			ret = mInflater.inflate(R.layout.message_bid_list_cell, null);
			// The three sub-layouts are looked up first, and the child views are then found inside
			// them.
			holder.leftLayout = (RelativeLayout) ret.findViewById(R.id.message_bid_leftimage_layout);
			holder.midLayout  = (RelativeLayout) ret.findViewById(R.id.message_bid_content_layout);
			holder.rightLayout = (RelativeLayout) ret.findViewById(R.id.message_bid_rightimage_layout);
			
			holder.msgToastImage = (ImageView) holder.leftLayout.findViewById(R.id.message_left_image);
			holder.image = (URLImageView) holder.rightLayout.findViewById(R.id.message_right_urlimage);
			holder.name = (TextView) holder.midLayout.findViewById(R.id.message_product_name);
			holder.bidMsg = (TextView) holder.midLayout.findViewById(R.id.message_product_bid_title);
			holder.goneView1 = (TextView) holder.midLayout.findViewById(R.id.message_product_bid_num);
			holder.goneView2 = (TextView) holder.midLayout.findViewById(R.id.message_product_bid_owner);
			holder.bidTime = (TextView) holder.midLayout.findViewById(R.id.message_product_bid_time);
			
			ret.setTag(holder);
		} else {
			holder = (BidHolder) convertView.getTag();
			ret = convertView;
		}
		
		// contentObject and new_bid_num are instance fields overwritten by each bind, so they hold
		// only the most recently bound row's values.
		contentObject = JsonHelper.getJsonForKey(json, "content");
		System.out.println("content = " + JsonHelper.toString(contentObject));
		new_bid_num = JsonHelper.getIntForKey(json, "new_bid_num", 0);
		// The unread icon is set only when there are new bids; a read row shows none.
		if(new_bid_num > 0)
			holder.msgToastImage.setImageDrawable(context.getResources().getDrawable(R.drawable.msg_icon_unread));
		else
			holder.msgToastImage.setImageDrawable(null);
		holder.name.setText(JsonHelper.getStrForKey(json, "object_name", ""));

		RichTextUtils.bindTextViewWithRichJson(holder.bidMsg, contentObject);
		// The bid count and owner views of the layout are hidden for every message row.
		holder.goneView1.setVisibility(View.GONE);
		holder.goneView2.setVisibility(View.GONE);
		// "created_at" is in seconds, as getTimeForFormat takes it.
		holder.bidTime.setText(utils.getTimeForFormat(JsonHelper.getLongForKey(json, "created_at", 0)));
		holder.image.setUrlWithType(JsonHelper.getStrForKey(json, "object_logo", ""), 0);

		// Set on each bind so a logo tap opens the entry now in the row, the same target as a row
		// tap.
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toFinalProduct(json);
			}
		});
		return ret;
	}
}
