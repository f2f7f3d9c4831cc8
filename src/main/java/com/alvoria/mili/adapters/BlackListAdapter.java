/*
 * Lists blacklisted users, each row showing a logo and a nickname taken from the row's JSON
 * through the SimpleAdapter base class. Rows are recycled using a BlackListHolder stored as the
 * view's tag.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.URLImageView;

import model.ObjectList;

public class BlackListAdapter extends SimpleAdapter {
	public BlackListAdapter(Context context, ObjectList objectList,
			PullToRefreshListView listView) {
		super(context, objectList, listView);
		// Sets the message for an empty list; it is assigned after super so it applies to this
		// adapter.
		emptyDataTips = "没有黑名单用户";
	}

	@Override
	protected View cellForRow(int position, View convertView, ViewGroup parent,
			Object itemJson, int viewType) {
		BlackListHolder mh;
		View view = convertView;

		if (view == null) {
			mh = new BlackListHolder();
			view = mInflater.inflate(R.layout.blacklist_list_cell, null);

			mh.leftLayout = (RelativeLayout) view
					.findViewById(R.id.blacklist_left_image);
			// The logo is looked up inside the left layout rather than the whole row.
			mh.logo = (URLImageView) mh.leftLayout
					.findViewById(R.id.message_left_urlimage);
			mh.name = (TextView) view.findViewById(R.id.blacklist_name);
			view.setTag(mh);
		} else {
			mh = (BlackListHolder) convertView.getTag();
		}

		// Missing "logo" or "nick" keys fall back to empty strings, and the image is requested
		// with type 1.
		String url = JsonHelper.getStrForKey(itemJson, "logo", "");
		mh.logo.setUrlWithType(url, 1);
		mh.name.setText(JsonHelper.getStrForKey(itemJson, "nick", ""));

		return view;
	}

}
