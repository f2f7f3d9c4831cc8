/*
 * Shows liked items in a pull-to-refresh list grouped by deadline, with a header above the first
 * row of each group and a footer below its last. Each bind rereads the per-group row counts from
 * the "graduated" array in model.extra into groups. shouldShowDate and shouldShowBottom use
 * getGroupIndexByRow to map a row to its group. Tapping a row opens the item's detail screen with
 * its object and user ids. Item fields are bound as in MyMiliAdapter, but the layout also holds
 * the header and footer views.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.util.Log;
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
import model.UserItemList;

public class MyLikingAdapter extends MyMiliAdapter {

	/**
	 * Header labels chosen by group index, so the same index in groups picks both the label and
	 * the count shown beside it.
	 */
	private final String[] dates = {"今天截止", "明天截止", "3天后截止", "已结束"};
	private int[] groups;
	
	public MyLikingAdapter(final Context context, ObjectList model, final PullToRefreshListView lv) {
		super(context, model, lv);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				
				// The click position counts the list's leading row, so one is taken off to reach
				// the adapter's item index.
				position--;
				// lists of types "10,11" carry one more header row
				if(model instanceof UserItemList){
					String type = ((UserItemList) model).getTypes();
					if(type.equals("10,11"))
						position--;
				}
					
				Object json = getItemJson(position);
				if(json == null)
					return;
				// Missing ids fall back to 0 before the detail screen is launched.
				long object_id = JsonHelper.getLongForKey(json, "object_id", 0);
				long user_id = JsonHelper.getLongForKey(json, "user_id", 0);
				UGCFinalActivity.launch(context, object_id, user_id);
			}
		});	
		emptyDataTips = "没有物品";
	}
	
	/**
	 * Returns the group index when position starts a new group, or -1 when it continues the
	 * previous row's group. Position 0 always gets a header: the position != 0 check forces it
	 * even though row -1 maps to the same group. With groups {2,0,3}, position 2 compares group 0
	 * against group 2 and returns 2.
	 */
	private int shouldShowDate(int position){
		int gi0 = getGroupIndexByRow(position - 1);
		int gi1 = getGroupIndexByRow(position);
		if(gi0 == gi1 && position != 0)
			return -1;
		else
			return gi1;
	}
	
	/**
	 * Mirror of shouldShowDate: returns the group index when position is the last row of its group
	 * or of the whole list, else -1. With groups {2,0,3} and five rows, position 1 returns 0 and
	 * position 4 returns 2.
	 */
	private int shouldShowBottom(int position){
		int gi0 = getGroupIndexByRow(position);
		int gi1 = getGroupIndexByRow(position + 1);
		if(gi0 == gi1 && (position + 1) < getCount())
			return -1;
		else
			return gi0;
	}
	
	/**
	 * Adds up the counts in order, skipping empty groups, and returns the first group whose
	 * running total covers the row; rows past the total give -1. With groups {2,0,3}, rows 0-1 map
	 * to 0, rows 2-4 to 2, and row 5 to -1.
	 */
	private int getGroupIndexByRow(int row){
		int count = 0;
		for(int i = 0; i < groups.length; i++){
			if(groups[i] == 0)
				continue;
			count += groups[i];
			if(row + 1 <= count)
				return i;
		}
		return -1;
	}
	
	@Override
	protected View cellForRow(int position, View convertView, ViewGroup parent, Object json, int cellType) {
	
		// Parsed from the current "graduated" counts on every bind, so refreshed or loaded
		// counts are used for every row.
		Object jgroup = JsonHelper.getJsonForKey(model.extra, "graduated");
		groups = new int[JsonHelper.getCount(jgroup)];
		for(int i = 0; i < groups.length; i++)
			groups[i] = JsonHelper.getIntForIndex(jgroup, i, 0);
		
		MyMiliHolder ll;
		if (convertView == null) {
		    ll = new MyMiliHolder();
		    convertView = mInflater.inflate(R.layout.browse_new_list_cell_for_like,
		            null);
		    ll.leftLayout = (RelativeLayout) convertView.findViewById(R.id.new_product_imageView);
		    ll.logo = (URLImageView) ll.leftLayout.findViewById(R.id.browse_product_imageView);
		    ll.name = (TextView) convertView.findViewById(R.id.new_name_textView);
		    ll.loc = (TextView) convertView.findViewById(R.id.new_loc_textView);
		    ll.dis = (TextView) convertView.findViewById(R.id.new_dis_textView);
		    ll.countDown = (CountDownTextView) convertView.findViewById(R.id.new_time_textView);
		    ll.money  = (TextView) convertView.findViewById(R.id.new_money_textView);
		    ll.dateLayout = convertView.findViewById(R.id.layout_date);
		    ll.bottomLayout = convertView.findViewById(R.id.layout_bottom);
		    ll.day = (TextView) convertView.findViewById(R.id.tv_day);
		    ll.number = (TextView) convertView.findViewById(R.id.tv_number);
		    convertView.setTag(ll);
		} else {
		    ll = (MyMiliHolder) convertView.getTag();
		}

		int gi_date = shouldShowDate(position);
		Log.w("test", "gi:" + gi_date);
		// A header shows the group's label and its row count, e.g. "(3件)" for a group of three
		// rows.
		if(gi_date != -1){
			ll.dateLayout.setVisibility(View.VISIBLE);
			ll.day.setText(dates[gi_date]);
			ll.number.setText("(" + groups[gi_date] + "件)");
		}else
			ll.dateLayout.setVisibility(View.GONE);

		int gi_bottom = shouldShowBottom(position);
		// The footer appears only on the last row of a group, so consecutive rows of one group
		// show no separator between them.
		if(gi_bottom != -1){
			ll.bottomLayout.setVisibility(View.VISIBLE);
		}else
			ll.bottomLayout.setVisibility(View.GONE);
		
		if(!MiliApplication.isXiaoMiOne()){
			RichTextUtils.bindTextViewWithRichJson(ll.name, JsonHelper.getJsonForKey(json, "name"));
		}else{
			String name = JsonHelper.getStrForKey(json, "origin_name", "");
			ll.name.setText(StringUtil.formatChinesreAndEngStr(name));
		}

		ll.loc.setText(JsonHelper.getStrForKey(json, "poi_name", ""));
		ll.dis.setText(JsonHelper.getStrForKey(json, "distance", ""));
		ll.money.setText(String.valueOf(JsonHelper.getIntForKey(json, "bid_price", 0)));
		
		ll.countDown.setTime(JsonHelper.getLongForKey(json, "end_time", 0));
		
		picList = JsonHelper.getJsonForKey(json, "pic_list");

		// Only the first picture is shown; with an empty or absent pic_list the url lookup falls
		// back to an empty string.
		picObject = JsonHelper.getJsonForIndex(picList, 0);
		ll.logo.setUrlWithType(JsonHelper.getStrForKey(picObject, "url", ""), 0);
		
		return convertView;
	}

}
