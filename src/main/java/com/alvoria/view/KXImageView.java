package com.alvoria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Base ImageView of the downloading and loading image views.
 */
public class KXImageView extends ImageView {

	public KXImageView(Context context) {
		super(context);
	}

	public KXImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
