/*
 * Caches the views of one SearchAdapter item row, so a recycled row can be bound again without
 * calling findViewById.
 */
package com.alvoria.mili.adapters;

import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.URLImageView;

final class SearchHolder {
	RelativeLayout leftLayout;
	RelativeLayout midLayout;
	URLImageView logo;				// PD 中的 普通图
	TextView name;
	TextView loc;
	TextView dis;
	TextView money;
	CountDownTextView countDown;

	TextView goneView;
}
