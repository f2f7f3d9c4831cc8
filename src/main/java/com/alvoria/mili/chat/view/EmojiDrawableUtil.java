package com.alvoria.mili.chat.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import com.alvoria.mili.commons.richtext.EmojiUtils;

/**
 * The emoji of the smiley panel: the characters of the six emoji code blocks (U+E001...U+E537) in
 * position order, and their pictures (drawable emoji_&lt;position&gt;).
 */
public class EmojiDrawableUtil {
	private static final int[][] BLOCKS = { { 0xe001, 0xe05a }, { 0xe101, 0xe15a }, { 0xe201, 0xe253 },
			{ 0xe301, 0xe34d }, { 0xe401, 0xe44c }, { 0xe501, 0xe537 } };

	private static String[] emojis;
	private static int[] positions;
	private static final SparseArray<Drawable.ConstantState> drawables = new SparseArray<Drawable.ConstantState>();

	public static synchronized String[] getEmojis(Context context) {
		if (emojis == null) {
			int count = 0;
			for (int[] block : BLOCKS) {
				count += block[1] - block[0] + 1;
			}
			emojis = new String[count];
			int i = 0;
			for (int[] block : BLOCKS) {
				for (int c = block[0]; c <= block[1]; c++) {
					emojis[i++] = String.valueOf((char) c);
				}
			}
		}
		return emojis;
	}

	/**
	 * Picture position of each entry of getEmojis.
	 */
	public static synchronized int[] getPositions(Context context) {
		if (positions == null) {
			String[] all = getEmojis(context);
			positions = new int[all.length];
			for (int i = 0; i < all.length; i++) {
				positions[i] = EmojiUtils.getEmojiPos(all[i].charAt(0));
			}
		}
		return positions;
	}

	/**
	 * A new drawable of the emoji picture at this position each call, so callers may set their own
	 * bounds; null when there is no such picture.
	 */
	public static synchronized Drawable getEmojiDrawable(Context context, int pos) {
		Drawable.ConstantState state = drawables.get(pos);
		if (state == null) {
			Drawable drawable = EmojiUtils.getEmojiRawDrawable(context, pos);
			if (drawable == null) {
				return null;
			}
			state = drawable.getConstantState();
			drawables.put(pos, state);
		}
		return state.newDrawable(context.getResources());
	}

	public static synchronized void clear() {
		drawables.clear();
	}
}
