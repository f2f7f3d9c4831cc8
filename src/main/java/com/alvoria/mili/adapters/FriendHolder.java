/*
 * Caches a friend cell's avatar, name, description, location and two layouts.
 */
package com.alvoria.mili.adapters;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.view.URLImageView;

final class FriendHolder {

	URLImageView logo;
	TextView name;
	TextView description;
	TextView loc;
	
	RelativeLayout leftLayout;
	RelativeLayout rightLayout;
}
