package com.alvoria.mili.commons.richtext;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.alvoria.mili.chat.chatting.SmileArray;

public class SmileyDrawableUtil {

	/**
	 * Smiley number pos, size pixels square; null when there is no such picture. type 0, the only
	 * one used, is the smiley table.
	 */
	public static Drawable getSmileDrawable(Context context, int type, int size, int pos) {
		Drawable drawable = SmileArray.getSmileDrawable(context, pos);
		if (drawable != null)
			drawable.setBounds(0, 0, size, size);
		return drawable;
	}
}
