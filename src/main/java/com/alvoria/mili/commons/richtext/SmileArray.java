package com.alvoria.mili.commons.richtext;

import android.content.Context;

/**
 * Smiley codes of rich text, on the chat module's smiley table.
 */
public class SmileArray {

	/**
	 * The smiley of a code such as "[微笑]"; pos is -1 for a code the table does not know.
	 */
	public static SmileValue getSmileByValue(Context context, String value) {
		SmileValue smile = new SmileValue();
		smile.smileValue = value;
		com.alvoria.mili.chat.chatting.SmileValue known = com.alvoria.mili.chat.chatting.SmileArray.getSmileByValue(context, value);
		smile.pos = known != null ? known.pos : -1;
		return smile;
	}
}
