/*
 * Turns JSON item models into list cells for a pull-to-refresh list of newly posted items, showing
 * picture, name, place, distance, countdown, bid price and a group-sale badge. cellForRow inflates
 * browse_new_list_cell for a fresh view, keeps its children in a NewHolder tag and rebinds every
 * field on each call. The constructor's click listener shifts the position back by one for the
 * header row, launches the detail screen, and closes the region panel and stops refresh on a
 * MiliBrowseActivity host. The pic* fields are per-bind scratch values.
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

public class BrowseNewAdapter extends SimpleAdapter {
	
    /**
     * Scratch values overwritten at the start of every bind; context is the constructing activity.
     */
    private String   		picURL;
   	private int             picType;
    private Object          pic;
    private Object          picList;
	private Context 		context;
	
	
	/**
	 * Installs the list tap handler after the base adapter has been set up with the model list and
	 * view.
	 */
	public BrowseNewAdapter(Context activity, final ObjectList modelList
			,PullToRefreshListView pullRefreshView
			) {
		super(activity, modelList, pullRefreshView);
		context = activity;
		pullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 is the header, so a tap on the header yields index -1 and launches
				// nothing if getItemJson returns null for it.
				Object json = getItemJson(position - 1);
				if(json != null){
					long objectId = JsonHelper.getLongForKey(json, "object_id", 0l);
					long userId = JsonHelper.getLongForKey(json, "user_id", 0l);
					UGCFinalActivity.launch(context, objectId, userId);
				}
				//隐藏区域
				if(context instanceof MiliBrowseActivity){
					((MiliBrowseActivity)context).hideRegionPanel();
					((MiliBrowseActivity)context).forceStopRefresh();
				}
			}
		});
		
	}



	/**
	 * Reuses the NewHolder tag of a recycled view, or inflates the layout and caches its children.
	 * It then binds every field from the model so no value is left over from an earlier row.
	 */
	@Override
	protected View cellForRow(int row, View convertView, ViewGroup parent , Object model, int viewType) {
		View cell = convertView;
		NewHolder holder;
		if(cell == null){
			holder = new NewHolder();
			cell = mInflater.inflate(R.layout.browse_new_list_cell, null);
			holder.imageViewLayout = (RelativeLayout) cell.findViewById(R.id.new_product_imageView); 
			holder.logo = (URLImageView) holder.imageViewLayout.findViewById( R.id.browse_product_imageView);
			holder.name = (TextView) cell.findViewById(R.id.new_name_textView);
			holder.locPic = (ImageView) cell.findViewById( R.id.new_loc_imageView);
			holder.location = (TextView) cell.findViewById(R.id.new_loc_textView);
			holder.distance = (TextView) cell.findViewById(R.id.new_dis_textView);
			holder.timePic = (ImageView) cell.findViewById(R.id.new_time_imageView);
			holder.time = (CountDownTextView) cell.findViewById( R.id.new_time_textView);
			holder.money = (TextView) cell.findViewById( R.id.new_money_textView);
			holder.moneyPic = (ImageView) cell.findViewById( R.id.new_money_imageView);
			holder.extra = (ImageView) cell.findViewById(R.id.logo_extra);
			holder.sellCount = (TextView)cell.findViewById(R.id.group_sale_count);
			holder.itemPicCover = (ImageView) cell.findViewById(R.id.browse_corner_imageView);
			// The holder gets taps on the corner image; its tag is set to the picture list below
			// on each bind.
			holder.itemPicCover.setOnClickListener(holder);
			cell.setTag(holder);
		}else{
			holder = (NewHolder) cell.getTag();
		}
		
		picType = JsonHelper.getIntForKey(model, "category_id", 0);
        picList = JsonHelper.getJsonForKey(model, "pic_list");
        pic = JsonHelper.getJsonForIndex(picList, 0);
        picURL = JsonHelper.getStrForKey(pic, "url", null);
        
        holder.logo.setUrlWithType(picURL, 0);
        // A category_id at or past the end of defaultPicPath uses placeholder 0; for example, with
        // 5 entries a value of 5 maps to 0.
        if (picType >= defaultPicPath.length) {
            picType = 0;
        }
        Bitmap defaultBP =((BitmapDrawable)context.getResources().getDrawable(defaultPicPath[picType])).getBitmap();
        holder.logo.setPlaceholder(defaultBP);
        
        // Non-isXiaoMiOne devices get rich-text names and a centered sale label; isXiaoMiOne gets
        // plain origin_name text and fixed padding on the label.
        if(!MiliApplication.isXiaoMiOne()) {
            RichTextUtils.bindTextViewWithRichJson(holder.name, JsonHelper.getJsonForKey(model, "name"));
            holder.sellCount.setGravity(Gravity.CENTER);
    	} else {
            String originName = JsonHelper.getStrForKey(model, "origin_name", "");
            holder.name.setText(StringUtil.formatChinesreAndEngStr(originName));
            holder.sellCount.setPadding(6, 3, 3, 3); // 单独设置xiaomi1的设置
        }
		
		holder.location.setText(JsonHelper.getStrForKey(model, "poi_name", ""));
		holder.distance.setText(JsonHelper.getStrForKey(model, "distance", ""));
		holder.time.setTime(JsonHelper.getLongForKey(model, "end_time", 0L));
		holder.money.setText(String.valueOf(JsonHelper.getIntForKey(model, "bid_price", 0)));
		// Stored every bind so the corner image's click handler always sees the current row's
		// pictures.
		holder.itemPicCover.setTag(picList);
		// A stock of 2 or more shows the multiple badge and a label such as "2件". Otherwise both
		// are hidden, and the official badge appears only when is_official is positive.
		int stock = JsonHelper.getIntForKey(model, "stock", -1);
		if (stock > 1) {
		    holder.extra.setImageResource(R.drawable.mili_home_mutiple);
		    holder.extra.setVisibility(View.VISIBLE);
		    holder.sellCount.setVisibility(View.VISIBLE);
		    holder.sellCount.setText(String.format("%d件", stock));
		} else {
		    holder.extra.setVisibility(View.GONE);
		    holder.sellCount.setVisibility(View.GONE);
			int is_offical = JsonHelper.getIntForKey(model, "is_official", -1);
			if (is_offical > 0) {
			    holder.extra.setImageResource(R.drawable.mili_home_official);
			    holder.extra.setVisibility(View.VISIBLE);
			}else {
                holder.extra.setVisibility(View.GONE);
            }
		}

		return cell;
	}

	/**
	 * Reports exactly the base adapter's count, adding no extra rows here.
	 */
	@Override
	public int getCount() {
		 final int count = super.getCount();
		return count;
	}
}
