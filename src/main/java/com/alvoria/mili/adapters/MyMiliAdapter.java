/*
 * Binds item JSON from an ObjectList into rows of a pull-to-refresh list, showing name, place,
 * distance, bid price, a countdown to the end time and the first picture. Views are inflated once
 * per recycled row and found again through the MyMiliHolder stored as its tag. Tapping a row opens
 * the item's detail screen. MyLikingAdapter extends this class and replaces both the click
 * listener and the row binding.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.StringUtil;
import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.URLImageView;

import model.ObjectList;

public class MyMiliAdapter extends SimpleAdapter {

	public MyMiliAdapter(final Context context, ObjectList model, final PullToRefreshListView lv) {
		super(context, model, lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				
				// Click positions count the list's leading row, so one is subtracted; a null item
				// is ignored.
				Object json = getItemJson(position - 1);
				if(json == null)
					return;
				long object_id = JsonHelper.getLongForKey(json, "object_id", 0);
				long user_id = JsonHelper.getLongForKey(json, "user_id", 0);
				UGCFinalActivity.launch(context, object_id, user_id);
			}
		});	
		emptyDataTips = "没有物品";
	}
	
	/**
	 * Scratch fields overwritten on every bind and shared with subclasses that bind the same
	 * picture list.
	 */
	protected Object picList;
	protected Object picObject;
	
	@Override
	protected View cellForRow(int position, View convertView, ViewGroup parent, Object json, int cellType) {
		MyMiliHolder ll;
		if (convertView == null) {
		    ll = new MyMiliHolder();
		    convertView = mInflater.inflate(R.layout.browse_new_list_cell,
		            null);
		    ll.leftLayout = (RelativeLayout) convertView.findViewById(R.id.new_product_imageView);
		    ll.logo = (URLImageView) ll.leftLayout.findViewById(R.id.browse_product_imageView);
		    ll.name = (TextView) convertView.findViewById(R.id.new_name_textView);
		    ll.loc = (TextView) convertView.findViewById(R.id.new_loc_textView);
		    ll.dis = (TextView) convertView.findViewById(R.id.new_dis_textView);
		    ll.countDown = (CountDownTextView) convertView.findViewById(R.id.new_time_textView);
		    ll.money  = (TextView) convertView.findViewById(R.id.new_money_textView);
		    convertView.setTag(ll);
		} else {
		    ll = (MyMiliHolder) convertView.getTag();
		}

		// When isXiaoMiOne() is false the name is bound from the rich-text "name" JSON; otherwise
		// the plain "origin_name" string is formatted instead.
		if(!MiliApplication.isXiaoMiOne()){
			RichTextUtils.bindTextViewWithRichJson(ll.name, JsonHelper.getJsonForKey(json, "name"));
		}else{
			String name = JsonHelper.getStrForKey(json, "origin_name", "");
			ll.name.setText(StringUtil.formatChinesreAndEngStr(name));
		}

		ll.loc.setText(JsonHelper.getStrForKey(json, "poi_name", ""));
		ll.dis.setText(JsonHelper.getStrForKey(json, "distance", ""));
		// A missing bid price shows as "0".
		ll.money.setText(String.valueOf(JsonHelper.getIntForKey(json, "bid_price", 0)));
		
		ll.countDown.setTime(JsonHelper.getLongForKey(json, "end_time", 0));
		
		picList = JsonHelper.getJsonForKey(json, "pic_list");

		// Only the first entry of pic_list is used; with none, the url falls back to an empty
		// string.
		picObject = JsonHelper.getJsonForIndex(picList, 0);
		ll.logo.setUrlWithType(JsonHelper.getStrForKey(picObject, "url", ""), 0);
		
		return convertView;
	}

}
