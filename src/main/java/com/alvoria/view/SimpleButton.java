package com.alvoria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Plain button used from layouts; callers use only the Button API.
 */
public class SimpleButton extends Button {

	public SimpleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
