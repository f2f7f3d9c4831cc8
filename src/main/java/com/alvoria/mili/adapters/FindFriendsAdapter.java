/*
 * Holds cached views for a find-friends cell: avatar, name, description, location, an adding view,
 * left and right layouts and a right picture.
 */
package com.alvoria.mili.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.view.URLImageView;

final class FindFriendsAdapter {

	URLImageView logo;
	TextView name;
	TextView description;
	TextView location;
	View addingFreind;
	
	RelativeLayout leftLayout;
	RelativeLayout rightLayout;
	ImageView rightPic;

}
