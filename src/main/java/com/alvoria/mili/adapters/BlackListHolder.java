/*
 * Caches the views of one blacklist row for BlackListAdapter.
 */
package com.alvoria.mili.adapters;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.view.URLImageView;

final class BlackListHolder {
	RelativeLayout leftLayout;
	URLImageView logo;
	TextView name;
}
