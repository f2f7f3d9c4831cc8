package com.alvoria.mili.chat.chatting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Page indicator: a centred row of dots, the current page's dot dark. With more pages than
 * setMaxTotalPoint allows, the dots stand for equal runs of pages.
 */
public class DotView extends View {
	private static final int COLOR_NORMAL = 0xFFCCCCCC;
	private static final int COLOR_SELECTED = 0xFF666666;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;
	private final float gap;
	private int total;
	private int maxTotalPoint = Integer.MAX_VALUE;
	private int selected;

	public DotView(Context context) {
		this(context, null);
	}

	public DotView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		radius = 3 * density;
		gap = 8 * density;
	}

	/**
	 * Sets the number of pages and selects the first.
	 */
	public void init(int total) {
		this.total = total;
		this.selected = 0;
		requestLayout();
		invalidate();
	}

	public void setMaxTotalPoint(int maxTotalPoint) {
		this.maxTotalPoint = maxTotalPoint;
		requestLayout();
		invalidate();
	}

	public void setSelected(int index) {
		this.selected = index;
		invalidate();
	}

	private int getDotCount() {
		return Math.max(0, Math.min(total, maxTotalPoint));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getDotCount();
		int width = (int) (count * 2 * radius + Math.max(0, count - 1) * gap) + getPaddingLeft() + getPaddingRight();
		int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int count = getDotCount();
		if (count == 0) {
			return;
		}
		int current = total > count ? selected * count / total : selected;
		float rowWidth = count * 2 * radius + (count - 1) * gap;
		float x = (getWidth() - rowWidth) / 2 + radius;
		float y = getHeight() / 2f;
		for (int i = 0; i < count; i++) {
			paint.setColor(i == current ? COLOR_SELECTED : COLOR_NORMAL);
			canvas.drawCircle(x, y, radius, paint);
			x += 2 * radius + gap;
		}
	}
}
