package com.alvoria.mili.chat.view;

/**
 * Told which page a pager now shows.
 */
public interface DotViewCallback {
	void selected(int position);
}
