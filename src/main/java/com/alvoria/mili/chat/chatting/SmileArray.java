package com.alvoria.mili.chat.chatting;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

/**
 * The default smileys of the chat module: their text codes ("[微笑]") in panel order and their
 * pictures, the drawable named smiley_&lt;position&gt;.
 */
public class SmileArray {
	private static final String[] SMILES = { "[微笑]", "[大笑]", "[偷笑]", "[害羞]", "[调皮]", "[可爱]", "[得意]",
			"[酷]", "[惊讶]", "[疑问]", "[发呆]", "[流泪]", "[委屈]", "[生气]", "[抓狂]", "[晕]", "[睡觉]", "[鄙视]",
			"[色]", "[亲亲]", "[鼓掌]", "[握手]", "[再见]", "[赞]" };

	private static final SparseArray<Drawable.ConstantState> drawables = new SparseArray<Drawable.ConstantState>();

	public static String[] getSmiles(Context context) {
		return SMILES;
	}

	/**
	 * The smiley whose code starts the given text ("[微笑]好的" finds "[微笑]"), or null.
	 */
	public static SmileValue getSmileByValue(Context context, String value) {
		if (value == null) {
			return null;
		}
		for (int i = 0; i < SMILES.length; i++) {
			if (value.startsWith(SMILES[i])) {
				SmileValue smile = new SmileValue();
				smile.pos = i;
				smile.smileValue = SMILES[i];
				return smile;
			}
		}
		return null;
	}

	/**
	 * A new drawable of the smiley at this position each call; null when there is no picture.
	 */
	public static synchronized Drawable getSmileDrawable(Context context, int pos) {
		Drawable.ConstantState state = drawables.get(pos);
		if (state == null) {
			Resources res = context.getResources();
			int resId = res.getIdentifier("smiley_" + pos, "drawable", context.getPackageName());
			if (resId == 0) {
				return null;
			}
			state = res.getDrawable(resId).getConstantState();
			drawables.put(pos, state);
		}
		return state.newDrawable(context.getResources());
	}

	public static synchronized void clear() {
		drawables.clear();
	}
}
