/*
 * Binds ranking rows of users from JSON into recycled list cells and opens a user's profile when a
 * row is tapped. The constructor wires the click handler and sets the empty-list tip text.
 * cellForRow fills a cached holder with avatar, rank, name, description, place and mili count for
 * each row.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.StringUtil;
import com.alvoria.mili.view.URLImageView;

import model.ObjectList;

/**
 * @Description: 排行的Adapter
 *
 */
public class BrowseTopAdapter extends SimpleAdapter {
	
	private Context context;
	/**
	 * Avatar placeholders indexed by the gender field: 0 is the male default and 1 the female
	 * default.
	 */
	private static int[] defaultLogoPicPath = {
		R.drawable.global_head_default_male_75, //男默认
		R.drawable.global_head_default_female_75 //女默认
	};
	
	public BrowseTopAdapter(Context context, ObjectList jsonlist, PullToRefreshListView list) {
		super(context, jsonlist, list);
		this.context = context;
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions run one ahead of the data, so position 1 reads item 0. The user_id, 0
				// if absent, goes to ProfileActivity as an extra.
				Object obj = getItemJson(position - 1);
				if (obj != null) {
					long userId = JsonHelper.getLongForKey(obj, "user_id", 0);
					Intent intent = new Intent();
					intent.putExtra("user_id", userId);
					intent.setClass(context, ProfileActivity.class);
					context.startActivity(intent);
				}
			}
		});
		// Empty-state text assigned to the inherited emptyDataTips field.
		emptyDataTips = "该地区没有米友";
	}

	/**
	 * Scratch values that each bind overwrites, so they only describe the row bound last.
	 */
	private int picType;
	private String picURL;

	@Override
	protected View cellForRow(int position, View view, ViewGroup parent, Object json, int status) {
		TopHolder holder;
		if(view == null) {
			holder = new TopHolder();
			view = mInflater.inflate(R.layout.browse_top_list_cell, null); 
			holder.rank = (TextView) view.findViewById(R.id.top_rank_textView);
			holder.imageViewLayout = (RelativeLayout) view.findViewById(R.id.top_user_imageView);
			holder.image = (URLImageView) holder.imageViewLayout.findViewById(R.id.browse_logo_imageView);
			holder.name = (TextView) view.findViewById(R.id.top_name_textView);
			holder.description = (TextView) view.findViewById(R.id.top_user_description_textView);
			holder.loc = (TextView) view.findViewById(R.id.top_loc_textView);
			holder.miliNum = (TextView) view.findViewById(R.id.top_mili_num_textView);
			view.setTag(holder);
		} else {
			holder = (TopHolder) view.getTag();
		}
		
		// gender defaults to 0 when absent and selects the placeholder, so a missing gender shows
		// the male default.
		picType = JsonHelper.getIntForKey(json, "gender", 0);
		picURL = JsonHelper.getStrForKey(json ,"logo", null);
		holder.image.setUrlWithType(picURL,1);
		Bitmap defaultPic = ((BitmapDrawable) context.getResources().getDrawable(defaultLogoPicPath[picType])).getBitmap();
		holder.image.setPlaceholder(defaultPic);
		// Rank is the zero-based position plus one, so the first row shows 1.
		holder.rank.setText(String.valueOf(position + 1));
		// The rich-text name json is bound unless MiliApplication.isXiaoMiOne() is true, in which
		// case the plain origin_name is formatted instead.
		if(!MiliApplication.isXiaoMiOne()){
			Object nameObj = JsonHelper.getJsonForKey(json, "name");
			RichTextUtils.bindTextViewWithRichJson(holder.name, nameObj);
		}else{
			String name = JsonHelper.getStrForKey(json,"origin_name","");
			holder.name.setText(StringUtil.formatChinesreAndEngStr(name));
		}
		holder.description.setText(JsonHelper.getStrForKey(json, "info", ""));
		holder.loc.setText(JsonHelper.getStrForKey(json, "poi_name", ""));
		holder.miliNum.setText(String.valueOf(JsonHelper.getIntForKey(json, "mili", 0)));
		
		return view;
	}
}
