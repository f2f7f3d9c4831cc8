package com.alvoria.mili.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Swipe pages of the guide: each child is a full-size page, side by side. A swipe or fling moves
 * one page; pulling the last page on past a quarter of its width (or flinging it on) reports the
 * slide over the end.
 */
public class SlideLayout extends ViewGroup {

	public interface OnScreenSlideListener {
		public void onSlideTo(int number);

		public void onSlideOverTheEnd();
	}

	private static final int SNAP_DURATION = 300;

	private OnScreenSlideListener mListener;
	private int mCurrentScreen;
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mDragging;

	public SlideLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();
		mMinimumVelocity = conf.getScaledMinimumFlingVelocity();
	}

	public void setOnScreenSliderListener(OnScreenSlideListener listener) {
		mListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		if (changed && mScroller.isFinished()) {
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDownY = ev.getY();
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			if (!mDragging && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mDragging = true;
				mLastX = ev.getX();
			}
			break;
		default:
			mDragging = false;
			break;
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		int width = Math.max(1, getWidth());
		int last = Math.max(0, getChildCount() - 1);
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			mDownX = mLastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) {
				mDragging = true;
			}
			if (mDragging) {
				// The last page may be pulled on by up to half a page.
				int target = Math.max(0, Math.min(last * width + width / 2, getScrollX() + (int) (mLastX - x)));
				scrollTo(target, 0);
			}
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				int over = getScrollX() - last * width;
				if (over > width / 4 || (over > 0 && velocity < -mMinimumVelocity)) {
					snapToScreen(last);
					if (mListener != null) {
						mListener.onSlideOverTheEnd();
					}
				} else {
					int screen = (getScrollX() + width / 2) / width;
					if (velocity > mMinimumVelocity) {
						screen = Math.min(screen, mCurrentScreen - 1);
					} else if (velocity < -mMinimumVelocity) {
						screen = Math.max(screen, mCurrentScreen + 1);
					}
					snapToScreen(Math.max(0, Math.min(last, screen)));
				}
			}
			mDragging = false;
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			break;
		default:
			break;
		}
		return true;
	}

	private void snapToScreen(int screen) {
		mScroller.startScroll(getScrollX(), 0, screen * getWidth() - getScrollX(), 0, SNAP_DURATION);
		invalidate();
		if (screen != mCurrentScreen) {
			mCurrentScreen = screen;
			if (mListener != null) {
				mListener.onSlideTo(screen);
			}
		}
	}
}
