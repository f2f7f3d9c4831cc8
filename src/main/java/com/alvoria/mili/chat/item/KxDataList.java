package com.alvoria.mili.chat.item;

import java.util.ArrayList;
import java.util.List;

/**
 * 分页数据列表: the items loaded so far and the total the source reported.
 */
public class KxDataList<T> {
	/** Total number of items; at least the number loaded. */
	public int total;
	private final ArrayList<T> itemList = new ArrayList<T>();

	public ArrayList<T> getItemList() {
		return itemList;
	}

	/**
	 * Adds a page. With replace set (a first page, or a full reload) the old items are dropped
	 * first. A null list adds nothing.
	 */
	public void setItemList(int total, List<T> list, boolean replace) {
		if (replace) {
			itemList.clear();
		}
		if (list != null) {
			itemList.addAll(list);
		}
		this.total = Math.max(total, itemList.size());
	}

	/**
	 * True once every item of the total is loaded.
	 */
	public boolean isGetAllData() {
		return itemList.size() >= total;
	}
}
