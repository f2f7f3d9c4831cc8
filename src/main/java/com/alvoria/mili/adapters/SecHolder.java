/*
 * Caches the views of one item row and acts as their click listener. A click on itemPicCover opens
 * the picture gallery at the first picture, using the pictures stored in that view's tag. Clicks
 * on any other view are ignored.
 */
package com.alvoria.mili.adapters;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alvoria.mili.activities.commons.MiliPictureGalleryActivity;
import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.URLImageView;

final class SecHolder implements View.OnClickListener{
	RelativeLayout imageViewLayout;
	URLImageView logo;				// PD 中的 普通图
	TextView name;
	TextView sellCount;
	ImageView extra;					// PD 中的 物品热门标签
	TextView money;
	CountDownTextView time;
	TextView distance;
	TextView location;					// PD 中的 详细地址
	ImageView timePic;
	ImageView moneyPic;
	ImageView locPic;
	ImageView itemPicCover;

	@Override
	public void onClick(View view) {
		if(view == itemPicCover) {
			Object data = view.getTag();
			// The tag must be a fastjson JSONArray, or nothing opens. The view's context must be
			// an Activity.
			if(data instanceof JSONArray)
				MiliPictureGalleryActivity.launch((Activity)view.getContext(), (JSONArray)view.getTag(), 0, "com.alvoria.mili.viewphoto.item_pics");
		}
	}
}
