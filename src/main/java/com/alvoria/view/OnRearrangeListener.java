package com.alvoria.view;

/**
 * Callbacks of HorizontalDraggableGridView. Returning true vetoes: beforeRearrange keeps the view
 * at index from being dragged, onRearrange keeps the grid from moving the view itself.
 */
public interface OnRearrangeListener {

	public boolean beforeRearrange(int index);

	public boolean onRearrange(int oldIndex, int newIndex);
}
