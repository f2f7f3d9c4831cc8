/*
 * Renders each row of a pull-to-refresh list as a name and a logo image, both read from the row's
 * data object with empty-string defaults. Inflated row views are reused through a ViewHolder kept
 * in the view's tag, and the footer view is hidden from construction on.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.URLImageView;

import model.ObjectList;

public class UgcTypeAdapter extends SimpleAdapter {
	
	public UgcTypeAdapter(Context context,ObjectList aObjs,PullToRefreshListView listView) {
		super(context,aObjs,listView);
		hide_footer_view = true;
	}

	@Override
	public View cellForRow(int row, View rowView, ViewGroup group,
			Object data, int type){
	
		ViewHolder holder = null;
		if (rowView == null) {
			holder = new ViewHolder();
			rowView = mInflater.inflate(R.layout.ugc_type_list_cell, null);
			holder.name = (TextView)rowView.findViewById(R.id.textView);
			holder.logo = (URLImageView) rowView.findViewById(R.id.imageView);
			
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder) rowView.getTag();
		}
	
		holder.name.setText(JsonHelper.getStrForKey(data,"name",""));
		// The logo value gets ".png" appended before it is handed to the image view.
		holder.logo.setUrlWithType(JsonHelper.getStrForKey(data,"logo","") + ".png", -1);
		return rowView;
	}
}
