/*
 * Shows a paged image banner that advances on its own and turns taps into banner actions. A tapped
 * page's entry is looked up in the data given to setJsonData, and its "type" value picks the
 * action. startAdvCycle and stopAdvCycle own a Timer that scrolls one page every three seconds.
 */
package com.alvoria.mili.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.alvoria.mili.activities.banner.BannerActionManager;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.view.PagedView;

import java.util.Timer;
import java.util.TimerTask;

public class BannerView extends ImagePagedView {
	
	private static final int TIMER_INTERVAL = 3000;

	private Context context;
	private Object jsonData;
	private Timer advTimer;
	
	public BannerView(Context context) {
		super(context, null);
		this.context = context;
	}
	
	public BannerView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
		this.context = context;
	}

	public BannerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setOnItemClickListener(this);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		super.onInterceptTouchEvent(ev);
		return false;
	}

	@Override
	public void onPageItemClicked(PagedView l, View v, int index, int item, int row) {
		if(jsonData != null) {
			Object itemData = JsonHelper.getJsonForIndex(jsonData, index);
			if(itemData != null) {
				// The "type" may come as a number or as a numeric string. -1 means it was not read
				// as an int, so the string form is parsed next; for example, "3" gives action 3.
				int action = JsonHelper.getIntForKey(itemData, "type", -1);
				if(action == -1) {
					String value = JsonHelper.getStrForKey(itemData, "type", "");
					try {
						action = Integer.parseInt(value);
					} catch (NumberFormatException e) {
						// No number at all: the action stays -1, which does nothing.
					}
				}
				BannerActionManager.doAction(context, action, itemData);
			}
		}
	}
	
	public void setJsonData(Object data) {
		jsonData = data;
	}
	
	public void startAdvCycle() {
		// A cancelled Timer cannot be scheduled again, so the old one is cancelled and replaced.
		// Repeated calls never leave two cycles running.
		if(advTimer == null)
			advTimer = new Timer();
		else {
			advTimer.cancel();
			advTimer = new Timer();
		}
		// The task runs on the Timer's own thread, first after 3000 ms and then every 3000 ms, and
		// hands the scroll to the UI thread.
		advTimer.schedule(new TimerTask() {
			public void run() {
				post(new Runnable() {
					public void run() {
						smoothScrollToNext();
					}
				});
			};
		}, TIMER_INTERVAL, TIMER_INTERVAL);
	}
	
	/**
	 * Nulling the timer lets a later startAdvCycle build a fresh one, and a second stop call does
	 * nothing.
	 */
	public void stopAdvCycle() {
		if(advTimer != null) {
			advTimer.cancel();
			advTimer = null;
		}
	}
}
