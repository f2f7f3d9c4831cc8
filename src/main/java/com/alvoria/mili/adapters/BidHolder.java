/*
 * Holds references to one bid row's views, so they can be found once and then reused through the
 * view's tag.
 */
package com.alvoria.mili.adapters;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.view.URLImageView;

final class BidHolder {
	RelativeLayout leftLayout;
	RelativeLayout midLayout;
	RelativeLayout rightLayout;

	URLImageView image;
	TextView name;
	TextView bidMsg;
	TextView bidTime;
	TextView goneView1;
	TextView goneView2;
	ImageView msgToastImage;
}
