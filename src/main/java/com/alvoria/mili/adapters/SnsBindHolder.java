/*
 * Caches one social-account row's views, kept in the cell's tag by SnsBindAdapter.
 */
package com.alvoria.mili.adapters;

import android.view.View;
import android.widget.TextView;

import com.alvoria.mili.view.URLImageView;

final class SnsBindHolder {
	URLImageView logo;
	TextView name;
	TextView isBind;
	View bg;
}
