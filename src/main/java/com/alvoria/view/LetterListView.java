package com.alvoria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Side letter bar of the friend list. The owner may replace index with the letters its list
 * holds and then invalidate(); touching reports the letter under the finger.
 */
public class LetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}

	public String[] index = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q",
			"R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener mListener;
	private int mChoose = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setColor(0xFF666666);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (index == null || index.length == 0) {
			return;
		}
		if (mChoose >= 0) {
			canvas.drawColor(0x33000000);
		}
		float cell = (float) getHeight() / index.length;
		for (int i = 0; i < index.length; i++) {
			mPaint.setColor(i == mChoose ? 0xFF3399FF : 0xFF666666);
			canvas.drawText(index[i], getWidth() / 2f, cell * i + (cell + mPaint.getTextSize()) / 2f - mPaint.descent() / 2f, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (index == null || index.length == 0) {
			return false;
		}
		int pos = (int) (event.getY() * index.length / Math.max(1, getHeight()));
		pos = Math.max(0, Math.min(index.length - 1, pos));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (pos != mChoose) {
				mChoose = pos;
				if (mListener != null) {
					mListener.onTouchingLetterChanged(index[pos]);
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
