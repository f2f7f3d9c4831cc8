/*
 * Caches a cell's views: logo, name, sale count, badge, start and current price, a number, a
 * countdown, five icon images and the image layout.
 */
package com.alvoria.mili.adapters;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.URLImageView;

final class HotHolder {

	URLImageView logo;
	TextView name;
	TextView sellCount;
	ImageView extra;
	TextView startPrice;
	TextView currentPrice;
	TextView number;
	CountDownTextView time;
	
	ImageView timePic;
	ImageView bidPic;
	ImageView upPic;
	ImageView miliGrayPic;
	ImageView miliGreenPic;
	
	RelativeLayout imageViewLayout;
}
