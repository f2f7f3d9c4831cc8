/*
 * Holds one row's logo and name views so recycled rows skip lookups.
 */
package com.alvoria.mili.adapters;

import android.widget.TextView;

import com.alvoria.mili.view.URLImageView;

final class ViewHolder {
    URLImageView logo;
    TextView name;
}
