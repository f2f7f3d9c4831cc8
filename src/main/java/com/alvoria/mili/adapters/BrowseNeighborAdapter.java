/*
 * Turns JSON item models into list cells for a pull-to-refresh list of items near the user,
 * showing picture, name, place, distance, countdown and bid price. cellForRow inflates
 * browse_neighbor_list_cell once per recycled view, keeps its children in a NeighborHolder tag,
 * and rebinds every field from the model on each call. The constructor's click listener subtracts
 * one from the position to allow for the list header, opens the detail screen, and tells a
 * MiliBrowseActivity host to close its region panel and stop refreshing. The pic* fields are
 * scratch values that each bind overwrites.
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

public class BrowseNeighborAdapter extends SimpleAdapter {

	/**
	 * Reuses the holder stored on a recycled view, or inflates a new cell and caches all its child
	 * views. It then binds picture, name, location, distance, countdown, price and badge from the
	 * model JSON.
	 */
	@Override
	protected View cellForRow(int row, View convertView, ViewGroup parent , Object model, int viewType) {
		View cell = convertView;
		NeighborHolder holder;
		if(cell == null){
			holder = new NeighborHolder();
			cell = mInflater.inflate(R.layout.browse_neighbor_list_cell, null);
			holder.imageViewLayout = (RelativeLayout) cell.findViewById(R.id.neighbor_product_imageView);
			holder.logo = (URLImageView) holder.imageViewLayout.findViewById(R.id.browse_product_imageView);
			holder.itemPicCover = (ImageView) cell.findViewById(R.id.browse_corner_imageView);
			holder.name = (TextView) cell.findViewById(R.id.neighbor_name_textView);
			holder.locPic = (ImageView) cell.findViewById(R.id.neighbor_loc_imageView);
			holder.location = (TextView) cell.findViewById(R.id.neighbor_loc_textView);
			holder.distance = (TextView) cell.findViewById(R.id.neighbor_dis_textView);
			holder.timePic = (ImageView) cell.findViewById(R.id.neighbor_time_imageView);
			holder.time = (CountDownTextView) cell.findViewById(R.id.neighbor_time_textView);
			holder.money = (TextView) cell.findViewById(R.id.neighbor_money_textView);
			holder.moneyPic = (ImageView) cell.findViewById(R.id.neighbor_money_imageView);
			holder.extra = (ImageView) cell.findViewById(R.id.logo_extra);
			// The holder itself handles taps on the corner image over the picture.
			holder.itemPicCover.setOnClickListener(holder);
	        holder.sellCount = (TextView)cell.findViewById(R.id.group_sale_count);
			cell.setTag(holder);
		}else{
			holder = (NeighborHolder) cell.getTag();
		}
		
		// Shared scratch fields; every bind sets them again before reading them.
		picType = JsonHelper.getIntForKey(model, "category_id", 0);
        picList = JsonHelper.getJsonForKey(model, "pic_list");
        pic = JsonHelper.getJsonForIndex(picList, 0);
        picURL = JsonHelper.getStrForKey(pic, "url", null);
        
        holder.logo.setUrlWithType(picURL, 0);
        // Categories past the end of defaultPicPath use entry 0 as their placeholder; for example,
        // with 5 entries a category_id of 9 maps to 0.
        if (picType >= defaultPicPath.length) {
            picType = 0;
        }
        Bitmap defaultBP =((BitmapDrawable)context.getResources().getDrawable(defaultPicPath[picType])).getBitmap();
        holder.logo.setPlaceholder(defaultBP);
        // The whole picture list is stored on the corner image each bind, so after recycling that
        // view's tag always belongs to the current row.
        holder.itemPicCover.setTag(picList);
        
        // Besides choosing rich or plain name text, this branch sets sellCount's layout: centered
        // on most devices, fixed padding when isXiaoMiOne is true.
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

		// A stock above 1 shows the multiple badge and a count label, for example "4件" for 4.
		// Anything else, including the -1 default, hides both and shows the official badge only
		// when is_official is positive.
		int stock = JsonHelper.getIntForKey(model, "stock", -1);
        if (stock > 1) {
            holder.extra.setImageResource(R.drawable.mili_home_mutiple);
            holder.extra.setVisibility(View.VISIBLE);
            holder.sellCount.setText(String.format("%d件", stock));
            holder.sellCount.setVisibility(View.VISIBLE);
        } else {
            // 非团购商品只有在有防伪或官方授权的情况下才显示标示图片，否则隐藏。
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

	private String   		picURL;
    private int             picType;
    private Object          pic;
    private Object          picList;
	private Context 		context;
    
	/**
	 * Registers a tap handler on the list that opens the item detail screen for the tapped row.
	 */
	public BrowseNeighborAdapter(Context activity, final ObjectList modelList ,PullToRefreshListView pullRefreshView) {
		super(activity, modelList,pullRefreshView);
		context = activity;
		
		pullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The minus one accounts for the list header; when it leaves no matching item,
				// nothing is launched but the panel handling still runs.
				Object json = getItemJson(position -1);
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

}
