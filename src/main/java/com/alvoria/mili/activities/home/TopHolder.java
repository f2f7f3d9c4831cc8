/*
 * Holds one ranking row's child views, kept as the row's tag so recycled rows skip findViewById
 * lookups.
 */
package com.alvoria.mili.activities.home;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.view.URLImageView;

final class TopHolder {
	
	TextView rank;
	RelativeLayout imageViewLayout;
	URLImageView image;
	TextView name;
	TextView description;
	TextView loc;
	TextView miliNum;
}
