package com.alvoria.mili.chat.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 时间显示格式
 */
public class KXTextUtil {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * Chat time of a message, time in milliseconds: "14:05" today, "昨天 14:05", "03-21 14:05" in
	 * this year, "2013-03-21 14:05" before.
	 */
	public static String formatTimestamp(long time) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		Calendar today = (Calendar) now.clone();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		String pattern;
		if (time >= today.getTimeInMillis()) {
			pattern = "HH:mm";
		} else if (time >= today.getTimeInMillis() - DAY) {
			pattern = "昨天 HH:mm";
		} else if (then.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			pattern = "MM-dd HH:mm";
		} else {
			pattern = "yyyy-MM-dd HH:mm";
		}
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/**
	 * Time relative to now, both in milliseconds: "刚刚" under a minute, "5分钟前", "3小时前" within
	 * a day, otherwise the date as formatTimestamp gives it.
	 */
	public static String getNewsFormatTime(long time, long now) {
		long diff = now - time;
		if (diff < MINUTE) {
			return "刚刚";
		} else if (diff < HOUR) {
			return diff / MINUTE + "分钟前";
		} else if (diff < DAY) {
			return diff / HOUR + "小时前";
		}
		return formatTimestamp(time);
	}
}
