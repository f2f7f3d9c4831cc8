package com.alvoria.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Gallery of the picture viewer (R.id.view_photo_gallery).
 */
@SuppressWarnings("deprecation")
public class KXGallery extends Gallery {

	public KXGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
