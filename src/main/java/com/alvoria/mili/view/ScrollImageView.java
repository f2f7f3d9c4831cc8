/*
 * An ImageView that slides its content horizontally, treating the screen width as maxPoint equal
 * slots with curPointX as the current one. scrollToPoint turns a slot change into a pixel distance
 * and starts a Scroller through scrollTo. The framework then calls computeScroll on each frame,
 * which moves the content and, once the Scroller ends, calls the listener once by clearing
 * isScrolling.
 */
package com.alvoria.mili.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Scroller;

/** 该类的水平滚动条组件,类似android 的gallery效果   **/
public class ScrollImageView extends ImageView {
	
	public interface OnCompleteListener {
		public void onComplete();
	}
	
	private Scroller mScroller;
	private boolean isScrolling = false;
	/**
	 * Slot count across the screen; starts at 1 and must stay above zero because the slot
	 * arithmetic divides by it.
	 */
	private int maxPoint;
	private int curPointX;
	private OnCompleteListener listener;

	public ScrollImageView(Context context) {
		super(context);
		init(context);
	}

	public ScrollImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScroller = new Scroller(getContext());
		setMaxPointAtX(1);
		if (context instanceof Activity)
			setPoint((Activity) context, 1);
	}

	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		} else if (isScrolling &&listener != null){
			isScrolling = false;
			listener.onComplete();
		}
	}

	public boolean scrollTo(int curX, int curY, int disX, int disY, int millis) {
		return scrollTo(curX, curY, disX, disY, millis, null);
	}
		
	public boolean scrollTo(int curX, int curY, int disX, int disY, int millis, OnCompleteListener listener) {
		// A scroll still in progress rejects the new one and returns false; a non-positive
		// duration becomes 500 ms.
		if (mScroller.computeScrollOffset())
			return false;
		if (millis <= 0)
			millis = 500;
		this.listener = listener;
		mScroller.startScroll(curX, curY, disX, disY, millis);
		isScrolling = true;
		return true;
	}
	
	public boolean scrollToPoint(View root, int desPointX, int millis, OnCompleteListener listener) {
		boolean result = false;
		//验证该点是否不能拿到点
		if (desPointX > maxPoint)
			desPointX = 0;

		WindowManager manager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		int screenWidth = manager.getDefaultDisplay().getWidth();
		// Example: screen width 1080, maxPoint 2, moving from slot 1 to slot 2 gives disX = (1 -
		// 2) * 1080 / 2 = -540.
		int disX = (curPointX - desPointX) * screenWidth / maxPoint;
		int curScrollX = getLeft() + getWidth() / 2 - screenWidth * curPointX / maxPoint;		
		result =  scrollTo(curScrollX, getTop(), disX, 0, millis, listener);
		if (result)
			curPointX = desPointX;
		root.postInvalidate();
		// Overwrites the flag scrollTo set, so a rejected request also leaves no completion
		// pending.
		isScrolling = result;
		return result;
	}

	public void setMaxPointAtX(int maxPointX) {
		this.maxPoint = maxPointX;
	}

	// 初始时候 修正下
	public void setPoint(Activity activity, int curPointX) {
		int displayW = activity.getWindowManager().getDefaultDisplay().getWidth();
		// Offsets the scroll so the view's horizontal centre sits at the slot's fraction of the
		// display width.
		int deltaX = displayW * curPointX / maxPoint - this.getWidth() / 2;
		scrollTo(deltaX, getTop());
		this.curPointX = curPointX;
		invalidate();
	}

}
