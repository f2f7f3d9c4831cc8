/*
 * Caches a comment cell's avatar, name, text and time, plus three layouts, an image and two text
 * views.
 */
package com.alvoria.mili.adapters;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.view.URLImageView;

final class CommentHolder {

	URLImageView logo;
	TextView name;
	TextView comment;
	TextView time;
	
	RelativeLayout leftLayout;
	URLImageView image;
	TextView goneView1;
	RelativeLayout midLayout;
	TextView goneView2;
	RelativeLayout rightLayout;
}
