/*
 * Static logging helpers. The error overloads pass straight to android.util.Log.e, and the
 * extra-string form joins message and extra with one space. The tagged debug, warning and f
 * overloads have empty bodies, and the tagless overloads delegate to them with DEFAULT_TAG, so
 * every d, w and f call returns without logging.
 */
package com.alvoria.mili.commons.logutils;

import android.util.Log;

import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志记录
 *
 */
public class KXLog {
	static FileWriter writer;
	
	private static Date date;
	private static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"[yyyy-MM-dd HH:mm:ss.SSS] ");
	private static String DEFAULT_TAG = "DLog";
	private static final String LOG_FILE = "/sdcard/kxtt_log.txt";

	public static void d(String TAG, String format,
			Object... args) {
	}

	public static void d(String format, Object... args) {
		d(DEFAULT_TAG, format, args);
	}

	public static void d(String TAG, String message) {
	}

	public static void e(String TAG, String message) {
		Log.e(TAG, message);
	}

	public static void e(String TAG, String message, Throwable ex) {
		Log.e(TAG, message, ex);
	}

	public static void e(String TAG, String message, String extra) {
		Log.e(TAG, message + " " + extra);
	}

	public static void d(String message) {
		KXLog.d(DEFAULT_TAG, message);
	}

	public static void w(String TAG, String format,
			Object... args) {
	}

	public static void w(String format, Object... args) {
		KXLog.w(DEFAULT_TAG, format, args);
	}

	public static void w(String TAG, String message) {
	}

	public static void w(String message) {
		KXLog.w(DEFAULT_TAG, message);
	}

	public static void f(String TAG, String message) {		
	}

	/**
	 * Builds "Thread<id:N>" from the thread id, so a thread with id 7 gives "Thread<id:7>"; a null
	 * thread gives an empty string.
	 */
	public static String GET_THREAD_INFO(Thread currentThread) {
		StringBuffer sb = new StringBuffer("");
		if (currentThread != null) {
			sb.append("Thread<id:").append(currentThread.getId()).append(">");
		}
		return sb.toString();
	}
}
