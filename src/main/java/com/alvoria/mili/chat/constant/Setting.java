/*
 * Client version and platform strings, inlined into callers as compile-time constants.
 */
package com.alvoria.mili.chat.constant;

public class Setting {
	public static final String CLIENT_VERSION = "1.3.7";
	public static final String CLIENT_PLATFORM = "android";

}
