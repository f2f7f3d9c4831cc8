/*
 * Holds references to the views of one bid list cell, so an adapter can fetch them once and then
 * reuse them through the view's tag.
 */
package com.alvoria.mili.adapters;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.mili.view.URLImageView;

final class BidListHolder {
	URLImageView logo;
	TextView name;
	TextView num;
	ViewGroup myPrice;
	
	ImageView ruweiIcon;
	TextView des;
	
	TextView money;
	ImageView miliIcon;
	
	TextView time;
	
	ViewGroup commandPad;
	ViewGroup leftLayout;

	ImageView miliIcon2;
	
	ViewGroup evaluatePanel;

	TextView trans_desc;
}
