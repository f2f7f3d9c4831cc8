/*
 * Plain view cache for one row, holding an image and its layout plus five text views, with no
 * behaviour of its own.
 */
package com.alvoria.mili.adapters;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.view.URLImageView;

final class TopHolder {
	 URLImageView image;
	 RelativeLayout imageViewLayout;
	 TextView rank;
	 TextView name;
	 TextView miliNum;
	 TextView loc;
	 TextView description;
}
