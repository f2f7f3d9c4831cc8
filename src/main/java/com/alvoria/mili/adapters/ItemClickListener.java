/*
 * Callbacks that adapters use for cell taps, long presses and queries.
 */
package com.alvoria.mili.adapters;

public interface ItemClickListener {
	
	void cellItemClicked(String type,Object json);
	void cellItemLongClicked(int position,Object json);
	Object ask(String type,Object json);
}
