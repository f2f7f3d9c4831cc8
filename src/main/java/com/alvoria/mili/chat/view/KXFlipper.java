package com.alvoria.mili.chat.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ViewAnimator;

/**
 * Shows one child page at a time; a horizontal swipe moves to the next or previous page. Size
 * changes and page changes are reported to the listeners.
 */
public class KXFlipper extends ViewAnimator {
	private SizeChangeListener sizeChangeListener;
	private DotViewCallback dotViewCallback;
	private final int touchSlop;
	private float downX;
	private boolean dragging;

	public KXFlipper(Context context) {
		this(context, null);
	}

	public KXFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnSizeChangeListener(SizeChangeListener listener) {
		this.sizeChangeListener = listener;
	}

	public void setCkDotview(DotViewCallback callback) {
		this.dotViewCallback = callback;
	}

	public int getSelection() {
		return getDisplayedChild();
	}

	/**
	 * Shows the given page (out-of-range values wrap, as in ViewAnimator) and reports it.
	 */
	public void setSelected(int page) {
		setDisplayedChild(page);
		if (dotViewCallback != null) {
			dotViewCallback.selected(getDisplayedChild());
		}
	}

	/**
	 * Forgets a swipe in progress and goes back to the first page.
	 */
	public void resetState() {
		dragging = false;
		setDisplayedChild(0);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (sizeChangeListener != null) {
			sizeChangeListener.onSizeChange(w, h);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop) {
				dragging = true;
			}
			break;
		default:
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			break;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			if (dx < -touchSlop && getDisplayedChild() < getChildCount() - 1) {
				setSelected(getDisplayedChild() + 1);
			} else if (dx > touchSlop && getDisplayedChild() > 0) {
				setSelected(getDisplayedChild() - 1);
			}
			dragging = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			break;
		default:
			break;
		}
		return true;
	}
}
