/*
 * Base adapter for a list backed by one JSON array plus an optional header row. When a header is
 * set, getCount and getView shift positions by one. Subclasses then receive the item, a recycled
 * view and a first, middle or last status through cellForRow. Clicks come back through onClick to
 * the shared listener.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.alvoria.mili.util.JsonHelper;

import java.util.Hashtable;

/**
 * @Description: 简单数据适配器类
 *
 */
public abstract class FiexedAdatper extends BaseAdapter implements View.OnClickListener  {

	LayoutInflater mInflater;
	Object json;
	View headerView;
	
	public FiexedAdatper(Context context)
	{
		mInflater = LayoutInflater.from(context);
	}
	
	@Override
	public Object getItem(int position) {
		return null;
	}
	
	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getCount() {
		int count = JsonHelper.getCount(json);
		if(headerView != null) {
			++count;
		}
		return count;
	}

	protected abstract View cellForRow(int position, View view, ViewGroup parent, Object json, int status);
	
	public static final int POSITION_ONLY_ONE = 0;
	public static final int POSITION_FIRST = 1;
	public static final int POSITION_MIDDLE = 2;
	public static final int POSITION_LAST = 3;
	
	/**
	 * Classifies a data position. With three items, 0 is first, 1 is middle and 2 is last. A
	 * single item is always only-one.
	 */
	int getStatusForRow(int position) {
		int count = getCount();
		if(headerView != null) {
			--count;
		}
		if(count == 1) {
			return POSITION_ONLY_ONE;
		}
		if(position == 0) {
			return POSITION_FIRST;
		}
		if(position == count - 1) {
			return POSITION_LAST;
		}
		return POSITION_MIDDLE;
	}
	
	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if(headerView != null) {
			if(position == 0) {
				return headerView;
			}
			--position;
		}
		// A recycled header view is passed as null, so subclasses never reuse it as a cell.
		return cellForRow(position, view == headerView ? null : view, parent, JsonHelper.getJsonForIndex(json, position), getStatusForRow(position));
	}
	
	public void setJson(Object json) {
		this.json = json;
		
		System.out.println("comment json  =  "+JsonHelper.toString(json));
		// Refreshes the list after each new data set.
		notifyDataSetChanged();
	}
	
	public void setHeader(View headerView) {
		this.headerView = headerView;
		notifyDataSetChanged();
	}
	
	public ItemClickListener listener;
	@Override
	public void onClick(View v) {
		if(listener != null) {
			// Each clicked view must carry a Hashtable tag with type and value keys.
			@SuppressWarnings("unchecked")
			Hashtable<String,Object> info = (Hashtable<String,Object>)v.getTag();
			final String type = (String)info.get("type");
			final Object value = info.get("value");
			 listener.cellItemClicked(type, value);
		}
	}
}
