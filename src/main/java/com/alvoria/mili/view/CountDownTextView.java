/*
 * A text view that shows the time left until an end moment and refreshes on each tick from
 * TimerHelper. setTime registers the view as a listener, stores the end moment and renders it at
 * once. secondPass then works out the remaining seconds from the server time. Once that moment is
 * reached, it unregisters itself and shows the finished text.
 */
package com.alvoria.mili.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.alvoria.mili.util.TimerHelper;
import com.alvoria.mili.util.TimerListener;

public class CountDownTextView extends TextView implements TimerListener {

	private static final String PREFIX = "还剩";
	long time;
	private Boolean mWithPrefix = true;
	private boolean is_over = false;

	public CountDownTextView(Context context) {
		super(context);
	}

	public CountDownTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows at most two units: the largest nonzero one, then the first nonzero smaller one,
	 * skipping zeroes in between. So 1 day, 0 hours, 5 minutes shows days and minutes. When all
	 * values are zero it returns an empty string.
	 */
	private String formatDisplayStr(long days, long hours, long minutes, long seconds) {
		String displayStr = "";
		if (days > 0) {
			displayStr += String.valueOf(days) + "天";
			if (hours > 0)
				displayStr += (String.valueOf(hours) + "小时");
			else if (minutes > 0)
				displayStr += (String.valueOf(minutes) + "分");
			else if (seconds > 0)
				displayStr += (String.valueOf(seconds) + "秒");
		} else if (hours > 0) {
			displayStr += (String.valueOf(hours) + "小时");
			if (minutes > 0)
				displayStr += (String.valueOf(minutes) + "分");
			else if (seconds > 0)
				displayStr += (String.valueOf(seconds) + "秒");
		} else if (minutes > 0) {
			displayStr += (String.valueOf(minutes) + "分");
			if (seconds > 0)
				displayStr += (String.valueOf(seconds) + "秒");
		} else if (seconds > 0) {
			displayStr += (String.valueOf(seconds) + "秒");
		} else {
			displayStr = "";
		}
		return displayStr;
	}

	private String getCountDown(long remainder) {
		// Splits a count of seconds into days, hours, minutes and seconds. For example, 90061
		// gives 1, 1, 1, 1, which is shown as days plus hours only.
		long days = remainder / (60 * 60 * 24), hours = (remainder % (60 * 60 * 24)) / (60 * 60), minutes = ((remainder % (60 * 60 * 24)) % (60 * 60)) / 60, seconds = (((remainder % (60 * 60 * 24)) % (60 * 60)) % 60);
		return formatDisplayStr(days, hours, minutes, seconds);
	}

	public boolean isOver() {
		return is_over;
	}

	@Override
	public void secondPass(long server_msec_time) {
		// time is compared with server seconds, so it acts as an end moment on the server clock,
		// not a duration. Reaching it exactly counts as over.
		if (((server_msec_time / 1000)) < time) {
			String countdown = getCountDown(time - (server_msec_time / 1000));
			setText(mWithPrefix ? PREFIX + countdown : countdown);
			is_over = false;
		} else {
			is_over = true;
			TimerHelper.removeListener(this);
			setText("已结束");
		}
	}

	// 设置比赛状态
	public void setObjectHidden() {
		TimerHelper.removeListener(this);
		setText("已结束");
	}

	public void setTime(long secondsFromNow) {
		// The view registers before it renders, so an end moment already in the past is shown as
		// finished and unregistered right away.
		TimerHelper.makeSureListener(this);
		this.time = secondsFromNow;
		this.secondPass(TimerHelper.guessServerMsTime());
	}

	public void setTime(long secondsFromNow, boolean withPrefix) {
		TimerHelper.makeSureListener(this);
		this.time = secondsFromNow;
		mWithPrefix = withPrefix;
		this.secondPass(TimerHelper.guessServerMsTime());
	}

}
