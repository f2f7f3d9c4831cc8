/*
 * Maps an emoji character to a consecutive image position, then loads the drawable resource named
 * "emoji_" plus that position from the app package.
 */
package com.alvoria.mili.commons.richtext;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class EmojiUtils {

	/**
	 * Packs six private-use blocks end to end: the first block gives 0..89, the second 90..179,
	 * the third 180..262, the fourth 263..339, the fifth 340..415 and the sixth 416..470. For
	 * example, 0xe203 gives 2 + 180 = 182. Any other character gives -1.
	 */
	public static int getEmojiPos(char index) {
		if (index >= 0xe001 && index <= 0xe05a) {
			return index - 0xe001;
		} else if (index >= 0xe101 && index <= 0xe15a) {
			return index + 90 - 0xe101;
		} else if (index >= 0xe201 && index <= 0xe253) {
			return index + 90 * 2 - 0xe201;
		} else if (index >= 0xe301 && index <= 0xe34d) {
			return index + 90 * 2 + 83 - 0xe301;
		} else if (index >= 0xe401 && index <= 0xe44c) {
			return index + 90 * 2 + 83 + 77 - 0xe401;
		} else if (index >= 0xe501 && index <= 0xe537) {
			return index + 90 * 2 + 83 + 77 + 76 - 0xe501;
		} else {
			return -1;
		}
	}
	
	public static Drawable getEmojiRawDrawable(Context context, int emotionFilename) {
		Resources res = context.getResources();
		String packageName = context.getPackageName();
		return getEmojiRawDrawable(res, packageName, emotionFilename);
	}
	
	public static Drawable getEmojiRawDrawable(Resources res, String packageName,
			int emotionFilename) {
		String filename = "emoji_" + emotionFilename;
		int resId = res.getIdentifier(filename, "drawable", packageName);
		// getIdentifier returns 0 when no drawable has that name, so a position without a bundled
		// image yields null.
		if (resId == 0) {
			return null;
		}
		return res.getDrawable(resId);
	}
}
