/*
 * Selection hooks for items of type T; both do nothing unless overridden.
 */
package com.alvoria.mili.chat.commen;

public abstract class ISelectItem<T>
{
	public void addSelectedItem(T item) {}

	public void removeSelectedItem(T item) {}
}
