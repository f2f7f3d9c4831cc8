/*
 * A ScrollView that stops claiming a touch stream once the finger has moved more horizontally than
 * vertically, leaving such gestures to its children.
 */
package com.alvoria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ExScrollView extends ScrollView {
	private float xDistance, yDistance;
	private float xLast, yLast;

	public ExScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 解决ScrollView下的HorizontalScrollView水平滚动不流畅的问题
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// 每次都重置
			xDistance = yDistance = 0f;
			xLast = ev.getX();
			yLast = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			float curX = ev.getX();
			float curY = ev.getY();
			xDistance += Math.abs(curX - xLast);
			yDistance += Math.abs(curY - yLast);
			xLast = curX;
			yLast = curY;
			// Distances add up absolute steps since the last down. When horizontal travel leads,
			// returning false keeps the events with the child; otherwise the ScrollView decides as
			// usual.
			if (xDistance > yDistance) {
				return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
