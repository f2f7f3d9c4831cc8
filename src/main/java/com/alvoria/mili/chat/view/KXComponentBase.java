package com.alvoria.mili.chat.view;

import android.content.Context;
import android.view.View;

import com.alvoria.mili.chat.commen.ImageHelper;

/**
 * Base of a component bound to part of a layout. The constructor calls init with the parent view,
 * so subclass fields with initializers are not set yet while init runs.
 */
public abstract class KXComponentBase {
	protected ImageHelper imageHelper;

	public KXComponentBase(ImageHelper imageHelper, Context context, View parent) {
		this.imageHelper = imageHelper;
		init(context, parent);
	}

	public abstract void init(Context context, View view);

	public void onResume() {
	}
}
