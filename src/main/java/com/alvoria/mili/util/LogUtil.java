/*
 * Static shortcuts over android.util.Log at info, warning and error levels; overloads taking an
 * Object use that object's simple class name as the tag.
 */
package com.alvoria.mili.util;

import android.util.Log;

public final class LogUtil {

	/*******************************LOG方法封装***************************************************/
	
	public static void i(Object t, String msg) {
		// An anonymous class has an empty simple name, so its messages get an empty tag.
		Log.i(t.getClass().getSimpleName(), msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}
	
	public static void i(String tag, Object msg) {
		Log.i(tag, msg.toString());
	}
	
	public static void e(Object t, String msg) {
		Log.e(t.getClass().getSimpleName(), msg);
	}
	
	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
	
	public static void w(Object t, String msg) {
		Log.w(t.getClass().getSimpleName(), msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}
	
	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
	
}
