/*
 * Turns a list of JSON item models into cells for a pull-to-refresh grid or list of auction items,
 * and opens an item's detail screen when a cell is tapped. cellForRow hands every row to cellGrid,
 * which reuses or builds a grid cell through formatGridConvertView and then fills in the picture,
 * name, price and badge from the model. Each constructor registers a click listener on the view it
 * is given; the grid version reads the tapped position directly, while the list version subtracts
 * one for a header row. The pic* fields are scratch state that every bind overwrites before
 * reading them, so nothing carries over from one row to the next.
 */
package com.alvoria.mili.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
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

public class BrowseHotAdapter extends SimpleAdapter {

    /**
     * Builds or refreshes one grid cell for a model: it makes sure the view holds a HotGridHolder,
     * pulls the first picture and the category from the JSON, then binds image, placeholder, name,
     * price and the badge in that order.
     */
    private View cellGrid(int row, View convertView, ViewGroup parent , Object model, int viewType) {
        View cell = convertView;
        HotGridHolder holder;
       
        if (cell == null) {
            cell = formatGridConvertView();
        }else {
            // a recycled view from another layout has no item_logo and must be rebuilt
            View itemView = cell.findViewById(R.id.item_logo);
            if (itemView == null) {
                cell = formatGridConvertView();
            }
        }

        // The tag is always a HotGridHolder here, because every path above ends with a view that
        // came from formatGridConvertView or already carried an item_logo.
        holder = (HotGridHolder) cell.getTag();

        // These shared fields are rewritten on every bind, so they always describe the row being
        // drawn and never a previous one.
        picType = JsonHelper.getIntForKey(model, "category_id", 0);
        picList = JsonHelper.getJsonForKey(model, "pic_list");
        // Only the first entry of pic_list is shown; a missing list or a missing url leaves picURL
        // null.
        pic = JsonHelper.getJsonForIndex(picList, 0);
        picURL = JsonHelper.getStrForKey(pic, "url", null);
        
        holder.item_logo.setUrlWithType(picURL, 0);
        
        // Out-of-range categories fall back to entry 0; for example, if defaultPicPath held 5
        // drawables, a category_id of 7 would give picType 0.
        if (picType >= defaultPicPath.length) {
            picType = 0;
        }
        // The category's default drawable is unwrapped to a Bitmap and set as the placeholder, so
        // the cell shows something while the URL loads or when it is null.
        Bitmap defaultBP =((BitmapDrawable)context.getResources().getDrawable(defaultPicPath[picType])).getBitmap();
        holder.item_logo.setPlaceholder(defaultBP);
        
        // On isXiaoMiOne devices the rich-text name is replaced by plain origin_name text passed
        // through StringUtil.formatChinesreAndEngStr.
        if(!MiliApplication.isXiaoMiOne())
            RichTextUtils.bindTextViewWithRichJson(holder.name, JsonHelper.getJsonForKey(model, "name"));
        else {
            String originName = JsonHelper.getStrForKey(model, "origin_name", "");
            holder.name.setText(StringUtil.formatChinesreAndEngStr(originName));
        }
            
        // A missing bid_price displays as "0".
        holder.price.setText(String.valueOf(JsonHelper.getIntForKey(model, "bid_price", 0)));
        // A missing stock reads as -1, which takes the same path as a stock of 0 or 1.
        int stock = JsonHelper.getIntForKey(model, "stock", -1);
        
        // Both outcomes set logo_extra explicitly, so a recycled cell never keeps the badge from
        // its previous row: stock 3 gives the multiple badge, while stock 1 with is_official 1
        // gives the official badge.
        if (stock > 1) {
            holder.logo_extra.setImageResource(R.drawable.mili_home_mutiple);
            holder.logo_extra.setVisibility(View.VISIBLE);
        } else {
            int is_offical = JsonHelper.getIntForKey(model, "is_official", -1);
            if (is_offical > 0) {
                holder.logo_extra.setImageResource(R.drawable.mili_home_official);
                holder.logo_extra.setVisibility(View.VISIBLE);
            } else {
                holder.logo_extra.setVisibility(View.GONE);
            }
        }
        return cell;
    }

    /**
     * Binds the list layout (browse_hot_list_cell). It follows the same holder pattern as cellGrid
     * but also fills in the follow count, bid count, countdown and a sale-count label.
     */
    private View cellList(int row, View convertView, ViewGroup parent , Object model, int viewType) {
        View cell;
        HotHolder holder;

        if(convertView == null){
            holder = new HotHolder();
            // The layout is inflated without a parent, and the holder is stored as its tag so
            // later binds can skip every findViewById lookup.
            cell = mInflater.inflate(R.layout.browse_hot_list_cell, null);
            holder.imageViewLayout = (RelativeLayout) cell.findViewById( R.id.hot_product_imageView);
            holder.logo = (URLImageView) holder.imageViewLayout.findViewById( R.id.browse_product_imageView);
            holder.name = (TextView)cell.findViewById( R.id.hot_name_textView);
            holder.upPic = (ImageView)cell.findViewById( R.id.hot_money_imageView);
            holder.startPrice = (TextView)cell.findViewById( R.id.hot_money_textView);
            holder.bidPic = (ImageView)cell.findViewById( R.id.hot_num_imageView);
            holder.number = (TextView)cell.findViewById( R.id.hot_num_textView);
            holder.time = (CountDownTextView)cell.findViewById( R.id.hot_time_textView);
            holder.timePic = (ImageView)cell.findViewById( R.id.hot_time_imageView);
            holder.currentPrice = (TextView)cell.findViewById( R.id.hot_cunrrentPrice_textView);
            holder.miliGreenPic = (ImageView)cell.findViewById( R.id.hot_currentPrice_imageView);
            holder.extra = (ImageView) cell.findViewById(R.id.logo_extra);
            holder.sellCount = (TextView)cell.findViewById(R.id.group_sale_count);
            cell.setTag(holder);
        }else{
            cell = convertView;
            holder = (HotHolder) cell.getTag();
        }
        
        picType = JsonHelper.getIntForKey(model, "category_id", 0);
        picList = JsonHelper.getJsonForKey(model, "pic_list");
        pic = JsonHelper.getJsonForIndex(picList, 0);
        picURL = JsonHelper.getStrForKey(pic, "url", null);
        
        holder.logo.setUrlWithType(picURL, 0);
        if (picType >= defaultPicPath.length) {
            picType = 0;
        }
        Bitmap defaultBP =((BitmapDrawable)context.getResources().getDrawable(defaultPicPath[picType])).getBitmap();
        holder.logo.setPlaceholder(defaultBP);
        
        if(!MiliApplication.isXiaoMiOne())
            RichTextUtils.bindTextViewWithRichJson(holder.name, JsonHelper.getJsonForKey(model, "name"));
        else {
            String originName = JsonHelper.getStrForKey(model, "origin_name", "");
            holder.name.setText(StringUtil.formatChinesreAndEngStr(originName));
        }
        
        // The startPrice view shows follow_num, not a price; a missing value shows "0".
        holder.startPrice.setText(String.valueOf(JsonHelper.getIntForKey(model, "follow_num", 0)));
        int bidNum = JsonHelper.getIntForKey(model, "bid_num", 0);
        holder.number.setText(String.valueOf(bidNum));
       
        // A missing end_time hands 0 to the countdown view.
        holder.time.setTime(JsonHelper.getLongForKey(model, "end_time", 0L));
        holder.currentPrice.setText(String.valueOf(JsonHelper.getIntForKey(model, "bid_price", 0)));
        int stock = JsonHelper.getIntForKey(model, "stock", -1);
        if (stock > 1) {
            holder.extra.setImageResource(R.drawable.mili_home_mutiple);
            holder.extra.setVisibility(View.VISIBLE);
            // A stock of 3 makes the label read "3件"; the else branch hides both views first, then
            // turns the badge back on only for official items.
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
            }
        }
        return cell;
    }
    
    /**
     * Per-bind scratch values shared by cellGrid and cellList; callers must set them before
     * reading them.
     */
    private String   		picURL;
   	private int             picType;
    private Object          pic;
    private Object          picList;
   	/**
   	 * The activity passed to the constructor; it loads the placeholder drawables and is the launch
   	 * context for the detail screen.
   	 */
   	private Context 		context;
	
	/**
	 * Grid constructor: lets the base adapter set up, then installs a tap handler that opens the
	 * item's detail screen.
	 */
	public BrowseHotAdapter(Context activity, final ObjectList modelList,
			PullToRefreshGridView pullRefreshView) {
		
		
		super(activity, modelList, pullRefreshView);
		
		
		context = activity;
		pullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid has no header row, so the adapter position is used as the item index
				// without any offset.
				Object json = getItemJson(position);
				// When no item exists at the position, nothing is launched, but the region-panel
				// hide and the refresh stop below still run whenever the host is a
				// MiliBrowseActivity.
				if(json != null){
					long objectId = JsonHelper.getLongForKey(json, "object_id", 0L);
					long userId = JsonHelper.getLongForKey(json, "user_id", 0L);
					UGCFinalActivity.launch(context, objectId, userId);
				}
				//隐藏区域
				if(context instanceof MiliBrowseActivity){
					((MiliBrowseActivity)context).hideRegionPanel();
					((MiliBrowseActivity)context).forceStopRefresh();
				}
				
		        
			}
		});
        hide_footer_view = true;
		
	}

	/**
	 * List constructor: it differs from the grid version in its header offset and in not touching
	 * MiliBrowseActivity after a tap.
	 */
	public BrowseHotAdapter(Context activity, final ObjectList modelList,
			PullToRefreshListView pullRefreshView) {
		super(activity, modelList, pullRefreshView);
		context = activity;
		pullRefreshView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// the list header takes position 0
				Object json = getItemJson(position - 1);
				if(json != null){
					long objectId = JsonHelper.getLongForKey(json, "object_id", 0L);
					long userId = JsonHelper.getLongForKey(json, "user_id", 0L);
					UGCFinalActivity.launch(context, objectId, userId);
				}
			}
		});
        hide_footer_view = true;
	}
	
	
	  /**
	   * Inflates item_browse_hot, caches its four child views in a new HotGridHolder set as the
	   * view's tag, and sets center-crop scaling once so binds don't repeat it.
	   */
	  private View formatGridConvertView(){
			 HotGridHolder holder = new HotGridHolder();
		 View cell;
	       cell = mInflater.inflate(R.layout.item_browse_hot, null);
	       holder.item_logo = (URLImageView) cell.findViewById(R.id.item_logo);
	       holder.price = (TextView) cell.findViewById(R.id.price);
	       holder.name = (TextView) cell.findViewById(R.id.name);
	       holder.logo_extra = (ImageView) cell.findViewById(R.id.logo_extra);
	       holder.item_logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
	       cell.setTag(holder);
	       return cell;
		 }
	

	/**
	 * Every row goes to cellGrid whatever its viewType, so this adapter always produces grid
	 * cells.
	 */
	@Override
	protected View cellForRow(int row, View convertView, ViewGroup parent , Object object, int viewType) {
		return cellGrid(row, convertView, parent, object, viewType);
	}




	/**
	 * Returns the hot_lists entry from the model's extra JSON, or whatever JsonHelper returns when
	 * that key is absent.
	 */
	public Object getHotList() {
		return JsonHelper.getJsonForKey(model.extra, "hot_lists");
	}

	
	
}
