/*
 * Caches a product cell's views and also acts as their click handler, opening the picture gallery
 * when the cover image is tapped.
 */
package com.alvoria.mili.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alvoria.mili.activities.commons.MiliPictureGalleryActivity;
import com.alvoria.mili.view.URLImageView;

/**
 * @Description: listview item的处理
 *
 */
final class Holder implements View.OnClickListener{

	URLImageView logo;
	TextView name;
	TextView owner;
	TextView money;
	TextView location;
	TextView distance;
	TextView sellCount;
	ImageView locPic;
	ImageView extra;
	ImageView paPic;
	ImageView moneyPic;
	ImageView itemPicCover;
	RelativeLayout imageViewLayout;

	@Override
	public void onClick(View v) {
		// Ignores every other view, and also a cover tag that is not a fastjson JSONArray. The
		// gallery starts at picture 0 and needs the view's context to be an Activity.
		if(v == itemPicCover) {
			Object tag = v.getTag();
			if(tag instanceof JSONArray) {
				JSONArray pics = (JSONArray)tag;
				Activity activity = (Activity)v.getContext();
				MiliPictureGalleryActivity.launch(activity, pics, 0, "com.alvoria.mili.viewphoto.item_pics");
			}
		}
	}
}
