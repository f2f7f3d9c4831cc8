/*
 * Static helpers that close cursors, streams and the streams of HTTP connections, logging failures
 * instead of throwing them.
 */
package com.alvoria.mili.util;

import android.database.Cursor;
import android.os.Build;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

/**
 * 用于关闭流或游标
 */
public class CloseUtil {
	private static final String TAG = "CloseUtil";

	/**
	 * 关闭游标，仅在 API 14 以下执行
	 * 
	 * @param cursor
	 */
	public static void close(Cursor cursor) {
		// Cursors are closed only below API level 14; from 14 on this call leaves the cursor open.
		if (cursor != null && Integer.parseInt(Build.VERSION.SDK) < 14) {
			cursor.close();
		}
	}

	/**
	 * 关闭流
	 * 
	 * @param closeable
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				LogUtil.e(TAG, "close");
			}
		}
	}

	/**
	 * 释放HttpURLConnection的连接和流
	 * 
	 * @param conn
	 */
	public static void close(HttpURLConnection conn) {
		// Input and output are closed in separate try blocks, so a failure on one still lets the
		// other close. A null connection is only logged twice.
		try {
			close(conn.getInputStream());
		} catch (Exception e) {
			LogUtil.e(TAG, "close");
		}
		try {
			close(conn.getOutputStream());
		} catch (ProtocolException e) {
			// 连接不支持输出时忽略
		}catch (Exception e) {
			LogUtil.e(TAG, "close");
		}
	}
}
