/*
 * A single-line TextView whose text size only ever shrinks until the text fits the width. The
 * two-argument constructor caps the starting size; onMeasure, onSizeChanged and onTextChanged all
 * call refitText, which steps the pixel size down one at a time while the measured text bounds
 * exceed the width left after padding.
 */
package com.alvoria.mili.view;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.commons.logutils.KXLog;

public class SingleLineTextView extends TextView {
	/**
	 * Cap in scaled units: compared in pixels after multiplying by density, then applied through
	 * setTextSize(float), which takes sp.
	 */
	private static float MAX_TEXT_SIZE = 12f; 

	public SingleLineTextView(Context context) {
		this(context, null);
		setSingleLine();
	}
	
	public SingleLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setSingleLine();

		float textSize = getTextSize();
		KXLog.w("SingleLineTextView", "textSize>> %f", new Object[] { textSize });
		// Example: density 2 gives a 24 px limit, so a 30 px size is reset to 12 sp.
		if (textSize > MAX_TEXT_SIZE * MiliApplication.getScreenDensity()) {
			setTextSize(MAX_TEXT_SIZE);
		}
	}

	/**
	 * Resize the text size with specified width
	 * @param text
	 * @param textWidth
	 */
	private synchronized void refitText(String text, int textWidth) {
		// A width of zero or less, as before layout, skips fitting; the loop also stops if padding
		// leaves no room.
		if (textWidth > 0) {
			int availableWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();
			TextPaint p = this.getPaint();
			Rect bounds = new Rect();
			p.getTextBounds(text, 0, text.length(), bounds);
			float textWidthF = bounds.width();
			while (availableWidth > 0 && textWidthF > availableWidth) {
				this.setTextSize(TypedValue.COMPLEX_UNIT_PX, (this.getTextSize() - 1));
				this.getPaint().getTextBounds(text, 0, text.length(), bounds);
				textWidthF = bounds.width();
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// An unspecified width mode falls back to the width measured by super.
		int parentWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? this.getMeasuredWidth() : MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : this.getMeasuredHeight();
		refitText(this.getText().toString(), parentWidth);
		// The parent's spec width replaces the measured width unless unspecified, so the view takes
		// the width refitText just fitted to.
		this.setMeasuredDimension(parentWidth, parentHeight);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			refitText(this.getText().toString(), w);
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start,
			final int before, final int after) {
		// Before layout getWidth() is 0, so refitText does nothing until a later measure or size
		// change.
		refitText(text.toString(), this.getWidth());
	}

}
