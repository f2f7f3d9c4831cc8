/*
 * Fills a grid with badges, pairing each name with the image URL at the same index. getCount uses
 * the name array, so badge_image_url needs at least as many entries.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.view.URLImageView;

/**
 * 全部勋章列表适配器
 */

public class BadgeGridViewAdapter extends BaseAdapter{
	private LayoutInflater inflater;
	String[] badge_image_url;
	String[] name;
	
	public BadgeGridViewAdapter(Context context, String[] name,
			String[] badge_image_url) {
		super();
		this.inflater = LayoutInflater.from(context);
		this.name = name;
		this.badge_image_url = badge_image_url;
	}


	@Override
	public int getCount() {
		return name.length;
	}

	@Override
	public Object getItem(int position) {
		// The position itself is returned rather than the badge data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		// A recycled view reuses the holder stored in its tag, which saves the findViewById
		// lookups.
		if (convertView == null) {
			holder = new ViewHolder();
			view = this.inflater.inflate(R.layout.allbadge_grid_item, null);
			holder.iv = (URLImageView)view.findViewById(R.id.allbadge_grid_item_iv);
			holder.tv = (TextView)view.findViewById(R.id.allbadge_grid_item_tv);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Both fields are rebound on every call, so a recycled cell never shows the previous
		// badge.
		holder.iv.setUrlWithType(badge_image_url[position], -1);
		holder.tv.setText(name[position]);
		
		return view;
	}

	private class ViewHolder {
		URLImageView iv;
		TextView tv;
	}

}
