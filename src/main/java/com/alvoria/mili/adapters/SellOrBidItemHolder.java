/*
 * Caches the views of one sell or bid item row, such as the picture, name, price area, countdown
 * and tags, so a recycled row is bound without lookups.
 */
package com.alvoria.mili.adapters;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.URLImageView;

final class SellOrBidItemHolder {
	ImageView hideImage;		// 宝贝已经卖光，显示
	URLImageView logo;				// PD 中的 普通图
	TextView name;
	RelativeLayout priceContainer;		// 价格部分的布局
	TextView money;
	CountDownTextView countDown;
	ImageView extra;					// PD 中的 物品热门标签
}
