/*
 * Per-cell state of a logo grid cell: its three image views and the logo JSON it currently shows.
 */
package com.alvoria.mili.adapters;

import android.widget.ImageView;

import com.alvoria.mili.view.URLImageView;

final class LogoHolder {
	URLImageView image;
	ImageView delImage;
	ImageView selectedImage;
	Object json;
}
