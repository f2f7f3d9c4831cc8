// Stand-in for the Sina Weibo SDK's Weibo (app key and redirect URL holder).
package com.weibo.sdk.android;

public class Weibo {
	public static Weibo getInstance(String appKey, String redirectUrl) {
		return new Weibo();
	}
}
