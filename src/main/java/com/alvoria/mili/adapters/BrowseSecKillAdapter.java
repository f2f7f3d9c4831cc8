/*
 * Binds flash-sale rows from JSON items into recycled list cells and opens an item's detail screen
 * when a row is tapped. The constructor registers the row click handler. cellForRow, called by the
 * SimpleAdapter base for each visible row, fills a cached holder with picture, name, place,
 * distance, countdown, price and a badge. The picture fields are instance state that every bind
 * overwrites.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.home.MiliBrowseActivity;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.StringUtil;
import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.URLImageView;

import model.ObjectList;

/**
 * @Description: 秒杀的Adapter
 *
 */
public class BrowseSecKillAdapter extends SimpleAdapter {
	
	private Context context;
	
	public BrowseSecKillAdapter(Context context, ObjectList jsonlist, PullToRefreshListView list) {
		super(context, jsonlist, list);
		this.context = context;
		 
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Click positions run one ahead of the data, so list position 1 reads item 0. A
				// null item skips only the launch.
				Object obj = getItemJson(position - 1);
				if (obj != null) {
					long object_id = JsonHelper.getLongForKey(obj, "object_id", 0);
					long user_id = JsonHelper.getLongForKey(obj, "user_id", 0);
					UGCFinalActivity.launch(context, object_id, user_id);
				}
				// Runs on every click, whether or not an item was found, so a browse screen closes
				// its region panel and stops any refresh.
				if(context instanceof MiliBrowseActivity) {
					((MiliBrowseActivity)context).hideRegionPanel();
					((MiliBrowseActivity)context).forceStopRefresh();
				}
			}
		});
	}
	
	private int picType;
	private Object picList;
	private Object pic;
	private String picURL;
	
	@Override
	protected View cellForRow(int position, View view, ViewGroup parent, Object json, int status) {
		SecHolder holder;
		// A new cell inflates the layout and caches its children in a holder kept as the view's
		// tag. Recycled cells reuse that holder.
		if(view == null) {
			holder = new SecHolder();
			view = mInflater.inflate(R.layout.browse_seckill_list_cell, null); 
			holder.imageViewLayout = (RelativeLayout) view.findViewById(R.id.seckill_product_imageView);
			holder.logo = (URLImageView) holder.imageViewLayout.findViewById(R.id.browse_product_imageView);
			holder.name = (TextView) view.findViewById(R.id.seckill_name_textView);
			holder.locPic = (ImageView) view.findViewById(R.id.seckill_loc_imageView);
			holder.location = (TextView) view.findViewById(R.id.seckill_loc_textView);
			holder.distance = (TextView) view.findViewById(R.id.seckill_dis_textView);
			holder.timePic = (ImageView) view.findViewById(R.id.seckill_time_imageView);
			holder.time = (CountDownTextView) view.findViewById(R.id.seckill_time_textView);
			holder.money = (TextView) view.findViewById(R.id.seckill_money_textView);
			holder.moneyPic = (ImageView) view.findViewById(R.id.seckill_money_imageView);
			holder.extra = (ImageView)view.findViewById(R.id.logo_extra);
			holder.sellCount = (TextView)view.findViewById(R.id.group_sale_count);
			holder.itemPicCover = (ImageView) view.findViewById(R.id.browse_corner_imageView);
			// The holder handles taps on the cover and reads the picture list that is set below as
			// the cover's tag.
			holder.itemPicCover.setOnClickListener(holder);
			view.setTag(holder);
		} else {
			holder = (SecHolder) view.getTag();
		}
		


		picType = JsonHelper.getIntForKey(json, "category_id", 0);
		picList = JsonHelper.getJsonForKey(json, "pic_list");
		pic = JsonHelper.getJsonForIndex(picList, 0);
		picURL = JsonHelper.getStrForKey(pic, "url", null);
		
		holder.logo.setUrlWithType(picURL,0);
		// category_id indexes the inherited defaultPicPath placeholders, and a value past the end
		// falls back to 0. With four entries, an id of 6 uses entry 0.
		if(picType >= defaultPicPath.length) picType = 0;
		Bitmap defaultPic = ((BitmapDrawable) context.getResources().getDrawable(defaultPicPath[picType])).getBitmap();
		holder.logo.setPlaceholder(defaultPic);
		// Unless MiliApplication.isXiaoMiOne() is true, the rich-text name json is bound.
		// Otherwise origin_name is formatted as plain text, and the count label is centred or
		// padded to match.
		if(!MiliApplication.isXiaoMiOne()){
			Object nameObj = JsonHelper.getJsonForKey(json, "name");		
			RichTextUtils.bindTextViewWithRichJson(holder.name, nameObj);
			holder.sellCount.setGravity(Gravity.CENTER);
		}else{
			String name = JsonHelper.getStrForKey(json,"origin_name","");
			holder.name.setText(StringUtil.formatChinesreAndEngStr(name));
			holder.sellCount.setPadding(6, 3, 3,3);
		}
		holder.location.setText(JsonHelper.getStrForKey(json, "poi_name",""));
		holder.distance.setText(JsonHelper.getStrForKey(json, "distance", ""));
		holder.time.setTime(JsonHelper.getLongForKey(json, "end_time", 0));
		
		holder.money.setText(String.valueOf(JsonHelper.getIntForKey(json, "bid_price", 0)));
		// Set on every bind because a recycled cell must point at this row's pictures.
		holder.itemPicCover.setTag(picList);
		final Object finalJson = json;
		holder.logo.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
			}
		});
		// A stock above 1 shows the multiple-item badge and a count; stock 3 gives 3件. Otherwise
		// the count is hidden and the badge appears only when is_official is positive. A missing
		// stock reads as -1 and takes that second branch.
		int stock = JsonHelper.getIntForKey(finalJson, "stock", -1);
		if(stock>1){
			holder.extra.setImageResource(R.drawable.mili_home_mutiple);
			holder.extra.setVisibility(View.VISIBLE);
			holder.sellCount.setText(String.format("%d件", stock));
			holder.sellCount.setVisibility(View.VISIBLE);
			
		}else{
			holder.extra.setVisibility(View.GONE);
			holder.sellCount.setVisibility(View.GONE);
		
			if(JsonHelper.getIntForKey(finalJson, "is_official", -1) > 0 ){
				holder.extra.setImageResource(R.drawable.mili_home_official);
				holder.extra.setVisibility(View.VISIBLE);
			}else{
				holder.extra.setVisibility(View.GONE);
			}
		}
		return view;
	}
}
