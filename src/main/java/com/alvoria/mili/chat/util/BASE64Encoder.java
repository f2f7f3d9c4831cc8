package com.alvoria.mili.chat.util;

import android.util.Base64;

/**
 * Base64 encoder used for the HMAC-SHA1 signatures. The result is one line, without line breaks.
 */
public class BASE64Encoder {

	public String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
