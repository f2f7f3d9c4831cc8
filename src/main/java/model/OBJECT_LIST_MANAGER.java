/*
 * Keeps a list headed by an empty sentinel node; add_item links each non-null item right after the
 * sentinel, so the newest item comes first.
 */
package model;

public class OBJECT_LIST_MANAGER {
	OBJECT_LIST_ITEM items;
	public OBJECT_LIST_MANAGER()
	{
		items = new OBJECT_LIST_ITEM();
	}
	public void add_item(OBJECT_LIST_ITEM item)
	{
		if( item == null ) return;
		if( items.next != null )
		{
			items.next.prev = item;
		}
		item.next = items.next;
		item.prev = items;
		items.next = item;
	}
}
