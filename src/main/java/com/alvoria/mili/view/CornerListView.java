/*
 * A ListView that, on each touch-down, swaps its pressed selector to match the touched row's place
 * in the list: single, top, middle or bottom. The decision to intercept is still left to ListView.
 */
package com.alvoria.mili.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alvoria.mili.R;

public class CornerListView extends ListView {

	public CornerListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CornerListView(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch(ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A point outside every row gives INVALID_POSITION and keeps the current selector.
			// With 3 rows, row 0 gets the top drawable, row 1 the middle one and row 2 the bottom
			// one; a one-row list gets the single drawable.
			int clickPosition = pointToPosition((int)ev.getX(), (int)ev.getY());
			if(clickPosition != AdapterView.INVALID_POSITION) {
				if(clickPosition == 0) {
					if(clickPosition == getAdapter().getCount() - 1)
						setSelector(R.drawable.global_listbg1_single_pressed);
					else 
						setSelector(R.drawable.global_listbg1_top_pressed);
				} else {
					if(clickPosition == getAdapter().getCount() - 1)
						setSelector(R.drawable.global_listbg1_bottom_pressed);
					else 
						setSelector(R.drawable.global_listbg1_mid_pressed);
				}
			} 
		}
		return super.onInterceptTouchEvent(ev);
	}
	
}
