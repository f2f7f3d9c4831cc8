/*
 * Caches a comment reply cell's avatar, name, text, time and reply button.
 */
package com.alvoria.mili.adapters;

import android.view.View;
import android.widget.TextView;

import com.alvoria.mili.view.URLImageView;

final class ItemCommentHolder {

	URLImageView logo;
	TextView name;
	TextView comment;
	TextView time;
	View replyButton;
}
