/*
 * Callback interface that receives a new width and height.
 */
package com.alvoria.mili.chat.view;

public interface SizeChangeListener {
	void onSizeChange(int w, int h);
}
