/*
 * Caches a grid cell's logo, name, price and extra badge views.
 */
package com.alvoria.mili.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.mili.view.URLImageView;

final class HotGridHolder {
	URLImageView item_logo;
	TextView name;
	TextView price;
	ImageView logo_extra;
}
