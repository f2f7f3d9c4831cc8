/*
 * Shows a pull-to-refresh list of product messages, one row per JSON object carrying the object's
 * name, final price, bid count, end state, creation time and logo. A row tap and a tap on the
 * thumbnail both go through toFinalProduct, which opens the object's detail page from the
 * object_id and object_user_id keys.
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
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.URLImageView;

import model.ObjectList;

public class MessageProductAdapter extends SimpleAdapter {
	
	private Context context;
	/**
	 * Ids of the product opened last; toFinalProduct writes them just before launching, and
	 * nothing else in the class reads them.
	 */
	private long object_id;
	private long user_id;
	
	public MessageProductAdapter(Context context, ObjectList list, PullToRefreshListView listView) {
		super(context, list, listView);
		this.context = context;
		emptyDataTips = "没有消息";
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The position counts the pull-to-refresh header row, so one is subtracted; a null
				// item is ignored and opens nothing.
				Object o = getItemJson(position-1);
				if (o == null) {
					return;
				}
				toFinalProduct(o);
			}
		 });
	}
	
	/**
	 * Missing ids default to 0 and are passed on as they are; the user id comes from the
	 * object_user_id key, not user_id.
	 */
	private void toFinalProduct(Object o){
		object_id = JsonHelper.getLongForKey(o, "object_id", 0);
		user_id = JsonHelper.getLongForKey(o, "object_user_id", 0);
		UGCFinalActivity.launch(context, object_id, user_id);
	}

	@Override
	protected View cellForRow(int position, View convertView, ViewGroup parent, final Object o, int cellType) {
		ProductHolder holder;
		if (convertView == null) {
			holder = new ProductHolder();
			convertView = mInflater.inflate(R.layout.message_products_list_cell, null);
			holder.leftLayout = (RelativeLayout) convertView.findViewById(R.id.message_product_content_layout);
			holder.imageLayout = (RelativeLayout) convertView.findViewById(R.id.message_product_image_layout);
			holder.name= (TextView) holder.leftLayout.findViewById(R.id.message_product_name);
			holder.bidMoney = (TextView) holder.leftLayout.findViewById(R.id.message_product_bid_money);
			holder.bidTitle = (TextView) holder.leftLayout.findViewById(R.id.message_product_bid_title);
			holder.greenMili = (ImageView) holder.leftLayout.findViewById(R.id.message_product_bid_pic);
			holder.bidNum = (TextView) holder.leftLayout.findViewById(R.id.message_product_bid_num);
			holder.bidOwner = (TextView) holder.leftLayout.findViewById(R.id.message_product_bid_owner);
			holder.bidTime = (TextView) holder.leftLayout.findViewById(R.id.message_product_bid_time);
			holder.image = (URLImageView) holder.imageLayout.findViewById(R.id.message_right_urlimage);
			convertView.setTag(holder);
		}else {
			holder = (ProductHolder) convertView.getTag();
		}
		holder.name.setText(JsonHelper.getStrForKey(o, "object_name", ""));
		holder.bidTitle.setText("成交价");
		holder.bidMoney.setText(String.valueOf(JsonHelper.getIntForKey(o, "price", 0)));
		holder.greenMili.setImageDrawable(context.getResources()
				.getDrawable(R.drawable.objectlist_icon_orangemili));
		// Missing numbers show as 0, so a row without bid_num reads "共0次竞拍".
		holder.bidNum.setText("共"+String.valueOf(JsonHelper.getIntForKey(o, "bid_num", 0))+"次竞拍");
		
		// Ended 0, also the value for a missing key, blanks the winner line, which a recycled row
		// needs; any other value names the winner from to_user_name, blank if absent.
		int ended = JsonHelper.getIntForKey(o, "ended", 0);
		if (ended == 0) {
			holder.bidOwner.setText("");
		}else {
			holder.bidOwner.setText("由"+JsonHelper.getStrForKey(o, "to_user_name", "")+"拍得");
		}
		holder.bidTime.setText(utils.getTimeForFormat(JsonHelper.getLongForKey(o, "created_at", 0)));
		holder.image.setUrlWithType(JsonHelper.getStrForKey(o, "object_logo", ""), 0);
		// A new listener is set on each bind so a recycled thumbnail opens this row's object, not
		// the one it showed before.
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toFinalProduct(o);
			}
		});
		return convertView;
	}

}
