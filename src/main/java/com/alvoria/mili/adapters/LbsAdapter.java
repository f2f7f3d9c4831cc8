/*
 * Fills each lbs_cell row with an entry's "name" and "location" strings, empty when missing,
 * reusing the recycled view and its ViewHolderLbs tag when one is given.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.util.JsonHelper;

import model.ObjectList;

public class LbsAdapter extends SimpleAdapter {

	public LbsAdapter(Context context, ObjectList model,
			PullToRefreshListView listView) {
		super(context, model, listView);
	}

	@Override
	protected View cellForRow(int position, View convertView, ViewGroup parent,
			Object json, int num) {
		View retView = null;
		ViewHolderLbs holder;
		// A new row is inflated and its two text views cached only when there is no view to
		// recycle.
		if (convertView == null) {
			holder = new ViewHolderLbs();
			retView = mInflater.inflate(R.layout.lbs_cell, null);
			holder.name = (TextView) retView.findViewById(R.id.tv_number);
			holder.detail = (TextView) retView.findViewById(R.id.tv_desc);
			retView.setTag(holder);
		} else {
			holder = (ViewHolderLbs) convertView.getTag();
			retView = convertView;
		}
		
		holder.name.setText(JsonHelper.getStrForKey(json, "name", ""));
		holder.detail.setText(JsonHelper.getStrForKey(json, "location", ""));
		
		return retView;
	}

}
