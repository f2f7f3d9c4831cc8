package com.alvoria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;

/**
 * One horizontal row of square cells (the photos of the publish screens) that scrolls sideways.
 * A long press picks a cell up; it follows the finger, the others make room, and on release it
 * takes the slot it was dropped on. Frozen cells (the add and delete buttons) never move and
 * no cell can be dropped on them. The child order is the arrangement.
 */
public class HorizontalDraggableGridView extends ViewGroup {

	private OnRearrangeListener mRearrangeListener;
	private boolean mEnableDragDrop = true;
	/** {page, index} pairs; a page is as many cells as the view shows at once. */
	private final ArrayList<int[]> mFreezed = new ArrayList<int[]>();
	private final int mGap;
	private final int mDefaultCell;
	private final int mTouchSlop;
	private int mCellSize;
	private int mPerPage = 1;

	private int mDownIndex = -1;
	private int mDragged = -1;
	private int mTarget = -1;
	private int mDragX;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mScrolling;

	private final Runnable mLongPress = new Runnable() {
		@Override
		public void run() {
			startDrag();
		}
	};

	public HorizontalDraggableGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		mGap = (int) (6 * density);
		mDefaultCell = (int) (72 * density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setChildrenDrawingOrderEnabled(true);
	}

	public void setOnRearrangeListener(OnRearrangeListener listener) {
		mRearrangeListener = listener;
	}

	public void setEnableDragDrop(boolean enable) {
		mEnableDragDrop = enable;
		if (!enable) {
			removeCallbacks(mLongPress);
		}
	}

	public void setFreezedView(int page, int index, boolean freezed) {
		for (int i = mFreezed.size() - 1; i >= 0; i--) {
			if (mFreezed.get(i)[0] == page && mFreezed.get(i)[1] == index) {
				mFreezed.remove(i);
			}
		}
		if (freezed) {
			mFreezed.add(new int[] { page, index });
		}
	}

	/**
	 * The tags of the children in their current order; untagged children (the buttons and the
	 * empty placeholder) are left out.
	 */
	public JSONArray getChildrenTagsArray() {
		JSONArray tags = new JSONArray();
		for (int i = 0; i < getChildCount(); i++) {
			Object tag = getChildAt(i).getTag();
			if (tag != null) {
				tags.add(tag);
			}
		}
		return tags;
	}

	public void scrollToLastOne() {
		// Runs after the pending layout, so a just-added child is counted.
		post(new Runnable() {
			@Override
			public void run() {
				scrollTo(maxScroll(), 0);
			}
		});
	}

	private boolean isFreezed(int position) {
		for (int[] f : mFreezed) {
			if (f[0] * mPerPage + f[1] == position) {
				return true;
			}
		}
		return false;
	}

	private int maxScroll() {
		int content = getPaddingLeft() + getChildCount() * (mCellSize + mGap) - mGap + getPaddingRight();
		return Math.max(0, content - getWidth());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height;
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
			mCellSize = Math.max(0, height - getPaddingTop() - getPaddingBottom());
		} else {
			mCellSize = mDefaultCell;
			height = mCellSize + getPaddingTop() + getPaddingBottom();
		}
		setMeasuredDimension(width, height);
		int cellSpec = MeasureSpec.makeMeasureSpec(mCellSize, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(cellSpec, cellSpec);
		}
		mPerPage = Math.max(1, (width - getPaddingLeft() - getPaddingRight() + mGap) / (mCellSize + mGap));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int top = getPaddingTop();
		for (int i = 0; i < getChildCount(); i++) {
			int left;
			if (i == mDragged) {
				left = mDragX - mCellSize / 2;
			} else {
				left = getPaddingLeft() + slotOf(i) * (mCellSize + mGap);
			}
			getChildAt(i).layout(left, top, left + mCellSize, top + mCellSize);
		}
	}

	/**
	 * While a cell is dragged the cells between its old slot and the target slot shift by one.
	 */
	private int slotOf(int i) {
		if (mDragged < 0) {
			return i;
		}
		if (mDragged < mTarget && i > mDragged && i <= mTarget) {
			return i - 1;
		}
		if (mDragged > mTarget && i >= mTarget && i < mDragged) {
			return i + 1;
		}
		return i;
	}

	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		// The dragged cell is drawn last, above the others.
		if (mDragged < 0 || mDragged >= childCount) {
			return i;
		}
		if (i == childCount - 1) {
			return mDragged;
		}
		return i >= mDragged ? i + 1 : i;
	}

	private int indexAt(float contentX, float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (contentX >= child.getLeft() && contentX < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				return i;
			}
		}
		return -1;
	}

	private int targetAt(int contentX) {
		int index = (contentX - getPaddingLeft()) / (mCellSize + mGap);
		index = Math.max(0, Math.min(getChildCount() - 1, index));
		while (isFreezed(index) && index < getChildCount() - 1) {
			index++;
		}
		return isFreezed(index) ? mDragged : index;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = ev.getY();
			mScrolling = false;
			mDownIndex = indexAt(x + getScrollX(), ev.getY());
			if (mEnableDragDrop && mDownIndex >= 0 && !isFreezed(mDownIndex)) {
				postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mDragged < 0 && Math.abs(x - mDownX) > mTouchSlop) {
				removeCallbacks(mLongPress);
				if (Math.abs(x - mDownX) > Math.abs(ev.getY() - mDownY)) {
					startScroll();
				}
			}
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mLongPress);
			// A cell picked up and let go without moving is dropped here; the child's click is
			// cancelled.
			if (mDragged >= 0) {
				finishDrag();
				return true;
			}
			break;
		default:
			break;
		}
		return mDragged >= 0 || mScrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float x = ev.getX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			if (mDragged >= 0) {
				// Near an edge the row scrolls along with the dragged cell.
				int step = 0;
				if (x < mCellSize / 2) {
					step = -mGap;
				} else if (x > getWidth() - mCellSize / 2) {
					step = mGap;
				}
				scrollTo(Math.max(0, Math.min(maxScroll(), getScrollX() + step)), 0);
				mDragX = (int) x + getScrollX();
				mTarget = targetAt(mDragX);
				requestLayout();
			} else {
				if (!mScrolling && Math.abs(x - mDownX) > mTouchSlop) {
					removeCallbacks(mLongPress);
					startScroll();
				}
				if (mScrolling) {
					scrollTo(Math.max(0, Math.min(maxScroll(), getScrollX() + (int) (mLastX - x))), 0);
				}
			}
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(mLongPress);
			if (mDragged >= 0) {
				finishDrag();
			}
			mScrolling = false;
			break;
		default:
			break;
		}
		return true;
	}

	private void startScroll() {
		mScrolling = true;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	private void startDrag() {
		if (!mEnableDragDrop || mDownIndex < 0 || mDownIndex >= getChildCount()
				|| (mRearrangeListener != null && mRearrangeListener.beforeRearrange(mDownIndex))) {
			return;
		}
		mDragged = mTarget = mDownIndex;
		mDragX = (int) mLastX + getScrollX();
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		getChildAt(mDragged).setAlpha(0.7f);
		performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
		requestLayout();
	}

	private void finishDrag() {
		int from = mDragged;
		int to = mTarget;
		View view = getChildAt(from);
		mDragged = mTarget = -1;
		view.setAlpha(1f);
		if (from != to && (mRearrangeListener == null || !mRearrangeListener.onRearrange(from, to))) {
			detachViewFromParent(from);
			attachViewToParent(view, to, view.getLayoutParams());
		}
		requestLayout();
		invalidate();
	}
}
