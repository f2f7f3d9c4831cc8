package com.alvoria.mili.chat.view;

import android.view.View;

/**
 * Click listener carrying the item of the row it is bound to.
 */
public abstract class KxViewOnClickListener<T> implements View.OnClickListener {
	private T item;

	public T getItem() {
		return item;
	}

	public void setItem(T item) {
		this.item = item;
	}
}
