/*
 * Caches a cell's views: avatar, name, owner, price, location, distance, a countdown, a product
 * picture and a left layout.
 */
package com.alvoria.mili.adapters;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.URLImageView;

final class FocusHolder {

	URLImageView logo;
	TextView name;
	TextView owner;
	TextView money;
	TextView loc;
	TextView dis;
	CountDownTextView countDown;
	URLImageView productPic;
	
	RelativeLayout leftLayout;
}
