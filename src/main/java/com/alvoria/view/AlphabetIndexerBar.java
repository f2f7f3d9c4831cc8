package com.alvoria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical A-Z index bar beside a sectioned list. Touching or sliding over it reports the letter
 * under the finger; the top entry " " stands for the head of the list and "#" for the non-letter
 * section.
 */
public class AlphabetIndexerBar extends View {

	public interface OnIndexerChangedListener {
		public void onIndexerChanged(String indexer);
	}

	private static final String[] INDEXERS = { " ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnIndexerChangedListener mListener;
	private int mChoose = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AlphabetIndexerBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(0xFF666666);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
	}

	public void setOnIndexerChangedListener(OnIndexerChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The bar darkens while a finger is on it.
		if (mChoose >= 0) {
			canvas.drawColor(0x33000000);
		}
		float cell = (float) getHeight() / INDEXERS.length;
		for (int i = 0; i < INDEXERS.length; i++) {
			String label = i == 0 ? "↑" : INDEXERS[i];
			canvas.drawText(label, getWidth() / 2f, cell * i + (cell + mPaint.getTextSize()) / 2f - mPaint.descent() / 2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int index = (int) (event.getY() * INDEXERS.length / Math.max(1, getHeight()));
		index = Math.max(0, Math.min(INDEXERS.length - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Each letter is reported once while the finger stays on it.
			if (index != mChoose) {
				mChoose = index;
				if (mListener != null) {
					mListener.onIndexerChanged(INDEXERS[index]);
				}
				invalidate();
			}
			break;
		default:
			mChoose = -1;
			invalidate();
			break;
		}
		return true;
	}
}
