/*
 * A horizontal scroll view whose touch scrolling can be switched off at runtime with
 * scrollEnable(false); scrolling is on by default.
 */
package com.alvoria.mili.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public class MiliHorizontalScrollView extends HorizontalScrollView {
	
	private boolean canScroll = true;

	public MiliHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MiliHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MiliHorizontalScrollView(Context context) {
		super(context);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// When disabled, the event bypasses HorizontalScrollView and false reports it as
		// unhandled. Scrolling from code still works.
		if (canScroll) {
			return super.onTouchEvent(ev);
		} else {
			return false;
		}
	}
	
	public void scrollEnable(boolean enable) {
		canScroll = enable;
	}
}
