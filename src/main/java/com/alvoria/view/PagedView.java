package com.alvoria.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Horizontally paging ViewGroup: one page per adapter item, each as wide as the view. A drag or a
 * fling moves one page, a tap reports the page under the finger.
 */
public class PagedView extends ViewGroup {

	public interface OnPagedViewChangeListener {
		public void onStartTracking(PagedView pagedView);

		public void onStopTracking(PagedView pagedView);

		public void onPageChanged(PagedView pagedView, int oldPage, int newPage);
	}

	public interface PageItemClickListener {
		/**
		 * row is the adapter position of the tapped page; with one item a page it equals page,
		 * and index (the item within the page) is 0.
		 */
		public void onPageItemClicked(PagedView parent, View view, int row, int page, int index);
	}

	private static final int SNAP_DURATION = 300;

	private PagedAdapter mAdapter;
	private int mCurrentPage;
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMinimumVelocity;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private boolean mIsBeingDragged;
	private OnPagedViewChangeListener mPageChangeListener;
	private PageItemClickListener mItemClickListener;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}

		@Override
		public void onInvalidated() {
			populate();
		}
	};

	public PagedView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mScroller = new Scroller(context);
		ViewConfiguration conf = ViewConfiguration.get(context);
		mTouchSlop = conf.getScaledTouchSlop();
		mMinimumVelocity = conf.getScaledMinimumFlingVelocity();
	}

	public void setAdapter(PagedAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mCurrentPage = 0;
		scrollTo(0, 0);
		populate();
	}

	public int getCurrentPage() {
		return mCurrentPage;
	}

	public void setOnPageChangeListener(OnPagedViewChangeListener listener) {
		mPageChangeListener = listener;
	}

	public void setOnItemClickListener(PageItemClickListener listener) {
		mItemClickListener = listener;
	}

	/**
	 * Scrolls to the next page, from the last page back to the first. Safe to call from any
	 * thread (the banner calls it from its timer).
	 */
	public void smoothScrollToNext() {
		post(new Runnable() {
			@Override
			public void run() {
				int count = getChildCount();
				if (count > 1 && !mIsBeingDragged) {
					smoothScrollToPage((mCurrentPage + 1) % count);
				}
			}
		});
	}

	/**
	 * Rebuilds the pages from the adapter, handing the old page views back as convert views.
	 */
	private void populate() {
		View[] old = new View[getChildCount()];
		for (int i = 0; i < old.length; i++) {
			old[i] = getChildAt(i);
		}
		removeAllViews();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = mAdapter.getView(i, i < old.length ? old[i] : null, this);
			addView(child, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		if (mCurrentPage >= count) {
			setPage(Math.max(0, count - 1));
			scrollTo(mCurrentPage * getWidth(), 0);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int height = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(childWidthSpec, heightMeasureSpec);
			height = Math.max(height, child.getMeasuredHeight());
		}
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
			height = MeasureSpec.getSize(heightMeasureSpec);
		}
		setMeasuredDimension(width, height);
		// Pages fill the whole height the view ends up with.
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		if (changed && mScroller.isFinished()) {
			scrollTo(mCurrentPage * width, 0);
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
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - mDownX);
			// Only a mostly horizontal move past the slop is taken from the pages.
			if (!mIsBeingDragged && dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY)) {
				mLastX = ev.getX();
				startDrag();
			}
			break;
		default:
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = x;
			mDownY = ev.getY();
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
				startDrag();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && Math.abs(x - mDownX) > mTouchSlop) {
				startDrag();
			}
			if (mIsBeingDragged) {
				int max = Math.max(0, (getChildCount() - 1) * getWidth());
				int target = Math.max(0, Math.min(max, getScrollX() + (int) (mLastX - x)));
				scrollTo(target, 0);
			}
			mLastX = x;
			break;
		case MotionEvent.ACTION_UP:
			if (mIsBeingDragged) {
				mVelocityTracker.computeCurrentVelocity(1000);
				float velocity = mVelocityTracker.getXVelocity();
				int page = nearestPage();
				if (velocity > mMinimumVelocity) {
					page = Math.min(page, mCurrentPage - 1);
				} else if (velocity < -mMinimumVelocity) {
					page = Math.max(page, mCurrentPage + 1);
				}
				endDrag();
				smoothScrollToPage(page);
			} else if (mItemClickListener != null && mCurrentPage < getChildCount()) {
				mItemClickListener.onPageItemClicked(this, getChildAt(mCurrentPage), mCurrentPage, mCurrentPage, 0);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mIsBeingDragged) {
				endDrag();
				smoothScrollToPage(nearestPage());
			}
			break;
		default:
			break;
		}
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		return true;
	}

	private int nearestPage() {
		int width = Math.max(1, getWidth());
		return (getScrollX() + width / 2) / width;
	}

	private void startDrag() {
		mIsBeingDragged = true;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (mPageChangeListener != null) {
			mPageChangeListener.onStartTracking(this);
		}
	}

	private void endDrag() {
		mIsBeingDragged = false;
		if (mPageChangeListener != null) {
			mPageChangeListener.onStopTracking(this);
		}
	}

	private void smoothScrollToPage(int page) {
		if (getChildCount() == 0) {
			return;
		}
		page = Math.max(0, Math.min(getChildCount() - 1, page));
		int dx = page * getWidth() - getScrollX();
		mScroller.startScroll(getScrollX(), 0, dx, 0, SNAP_DURATION);
		setPage(page);
		invalidate();
	}

	private void setPage(int page) {
		if (page != mCurrentPage) {
			int old = mCurrentPage;
			mCurrentPage = page;
			if (mPageChangeListener != null) {
				mPageChangeListener.onPageChanged(this, old, page);
			}
		}
	}
}
