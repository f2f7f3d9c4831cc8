package com.alvoria.mili.util;

public class StringUtil {

	/**
	 * Turns full-width letters, digits, signs and spaces (as Chinese input methods type them) into
	 * their ASCII forms, so a name mixing Chinese and English has one kind of each and breaks
	 * evenly in a TextView: "ｉＰｈｏｎｅ　５" gives "iPhone 5".
	 */
	public static String formatChinesreAndEngStr(String str) {
		char[] c = str.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\u3000')
				c[i] = ' ';
			else if (c[i] >= '\uFF01' && c[i] <= '\uFF5E')
				c[i] = (char) (c[i] - 0xFEE0);
		}
		return new String(c);
	}
}
