/*
 * Caches the four views of one search-result circle row for reuse.
 */
package com.alvoria.mili.adapters;

import android.widget.ImageView;
import android.widget.TextView;

final class ViewHolderSearchCircle {
	//圈子图标
	ImageView imageView1;
	//圈子名称
	TextView name;
	//人数 
	TextView itemNum;
	//圈子描述
	TextView detail;
}
