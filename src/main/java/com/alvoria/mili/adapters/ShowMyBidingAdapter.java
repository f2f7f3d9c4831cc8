/*
 * Shows the user's bids in a pull-to-refresh grid, one cell per bid with its price, first picture,
 * countdown and a badge. The grid constructor of SimpleAdapter sets up refresh and paging. This
 * subclass adds a tap handler that opens ShowPublishActivity for the tapped item and fills cells
 * in cellForRow. It also overrides getCount to show or clear an empty-state background as the row
 * count changes.
 */
package com.alvoria.mili.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.show.ShowPublishActivity;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.URLImageView;

import model.ObjectList;

public class ShowMyBidingAdapter extends SimpleAdapter {

	public ShowMyBidingAdapter(final Context context, ObjectList model,
			PullToRefreshGridView refreshView) {
		super(context, model, refreshView);
		// With this set and no more pages, getCount adds no footer row after the last bid, so the
		// grid ends at its data.
		hide_footer_view = true;
		refreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// getItemJson skips any header and returns null for loading or status cells, so
				// taps on those do nothing.
				Object json = getItemJson(position);
				if (json != null) {
					Bundle bundle = new Bundle();
					// Missing ids fall back to 0. The context is cast to Activity to start for a
					// result, so this adapter must be built with an Activity context.
					bundle.putLong("object_id", JsonHelper.getLongForKey(json,
							"object_id", 0));
					bundle.putLong("user_id", JsonHelper.getLongForKey(json,
							"user_id", 0));

					Intent intent = new Intent();
					intent.setClass(context, ShowPublishActivity.class);
					intent.putExtras(bundle);
					((Activity) context).startActivityForResult(intent, 110);
				}
			}
		});
	}

	@Override
	protected View cellForRow(int position, View convertView, ViewGroup parent,
			Object json, int cellStatus) {
		View cell = null;
		MyMiliHolder holder = null;
		if (convertView == null) {
			// Views are inflated once and cached in a holder on the tag, so recycled cells skip
			// findViewById.
			cell = mInflater.inflate(R.layout.user_item_send, null);
			holder = new MyMiliHolder();
			holder.logo = (URLImageView) cell.findViewById(R.id.imageView1);
			holder.money = (TextView) cell.findViewById(R.id.textView1);
			holder.extra = (ImageView) cell.findViewById(R.id.extra);
			holder.countDown = (CountDownTextView) cell.findViewById(R.id.textView2);
			cell.setTag(holder);
		} else {
			cell = convertView;
			holder = (MyMiliHolder) convertView.getTag();
		}
		holder.money.setText(String.valueOf(JsonHelper.getIntForKey(json,
				"bid_price", 0)));
		Object picJson = JsonHelper.getJsonForKey(json, "pic_list");
		// Only the first entry of pic_list is shown; if the list or its url is missing, an empty
		// URL is passed on.
		picJson = JsonHelper.getJsonForIndex(picJson, 0);
		String logo_url = JsonHelper.getStrForKey(picJson, "url", "");
		holder.logo.setUrlWithType(logo_url, 0);
		holder.countDown.setTime(JsonHelper.getLongForKey(json, "end_time", 0));
		int stock = JsonHelper.getIntForKey(json, "stock", -1);
		// The badge checks stock first, then is_official, and otherwise uses the ending badge. For
		// example, stock 3 with is_official 1 shows the multiple badge, and stock 1 with
		// is_official 0 shows the ending one.
		if(stock > 1){
			holder.extra.setImageResource(R.drawable.mili_home_mutiple);
		} else {
			int is_official = JsonHelper.getIntForKey(json, "is_official", -1);
			if(is_official > 0) holder.extra.setImageResource(R.drawable.mili_home_official);
			else holder.extra.setImageResource(R.drawable.detail_pic_end);
		}
		return cell;
	}

	@Override
	public int getCount() {
		int count = super.getCount();
		// getCount runs whenever the grid lays out, so the background follows the data. A zero
		// count, for example status 2 with no emptyDataTips, shows the notice image; any other
		// count clears it.
		if(background != null) {
			if(count == 0) {
				background.setBackgroundResource(R.drawable.global_miliface_notice);
			} else {
				background.setBackgroundDrawable(null);
			}
		}
		return count;
	}
	
}
