/*
 * Shows up to nine of a user's items in a three-column grid and reports its height so a host can
 * size it. onCreate builds a UserItemList model from the user_id and type arguments, registers as
 * its listener and starts a refresh tagged with this fragment's hash code; widgetCallback redraws
 * the grid and tells mListener when data arrives. Cells show price, picture and a badge, or a
 * placeholder for hidden items, and a tap opens the item detail unless it is hidden. The same tag
 * cancels the request in onDestroy.
 */
package com.alvoria.mili.activities.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.StringUtil;
import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.URLImageView;

import model.Global;
import model.UserItemList;
import model.WIDGET_UID;
import model.Widget;
import model.WidgetListener;

public class ItemsFragment extends Fragment implements WidgetListener{

	private UserItemList model_2;
	private ItemsAdapter itemsAdapter;
	private View layoutNoItem;
	private TextView getMoreView;
	private int cellHeight;
	private int mType;
	/**
	 * Host callbacks for data changes and the get-more link; may be null, and each use checks it.
	 */
	public IItemsFragmentEventListener mListener;
	public static final int TYPE_SEND = 0;
	public static final int TYPE_BID = 1;
	public static final int TYPE_LIKE = 2;
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		WIDGET_UID UID=new WIDGET_UID();
		UID.uid=this.getArguments().getLong("user_id");
		// type defaults to TYPE_SEND; each of the three known types sets a fixed list of type
		// codes on the model, and any other value leaves setTypes uncalled.
		UID.uid1 = this.getArguments().getInt("type",TYPE_SEND);
		model_2=(UserItemList)Global.getSharedInstance().manager.create_widget("model.UserItemList",UID);
		if(UID.uid1==TYPE_SEND) {
			model_2.setTypes("1,2,3");
		}else if(UID.uid1==TYPE_BID) {
			model_2.setTypes("4,5");
		}else if(UID.uid1==TYPE_LIKE) {
			model_2.setTypes("10,11");
		}
		 mType = UID.uid1;
		model_2.setNum(12);
		model_2.add_listener(this);
		// The hash code tags the request so onDestroy can cancel exactly this one.
		model_2.refresh(this.hashCode());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.profile_fragment_items, container,false);
		GridView gridview = (GridView) v.findViewById(R.id.gridview);
		itemsAdapter = new ItemsAdapter(inflater);
		gridview.setAdapter(itemsAdapter);
		layoutNoItem = v.findViewById(R.id.layout_no_item);
		// The empty-state view shows until getView draws a first cell, and the get-more link stays
		// hidden until then.
		layoutNoItem.setVisibility(View.VISIBLE);
		getMoreView = (TextView) v.findViewById(R.id.textview_get_more);
		getMoreView.setVisibility(View.GONE);
		return v;
	}
	
	
	/**
	 * Returns the pixel height of the grid. With width 720 and density 2, cellHeight is 240. When
	 * the list holds 10 or more items, the height is 5*2*3 + 240*3 + 2*56 + 60 = 922. Otherwise
	 * the row count is ceil(count/3): for 4 items that is 2 rows, giving 20 + 480 + 112 = 612.
	 * Before the view exists, 2 rows are assumed.
	 */
	public int getMeasuredHeight(){
		int height = 60;
		// cellHeight is stored here and read by getView for each new cell's layout height, so
		// cells take their size from the most recent call to this method.
		if(itemsAdapter!=null&&model_2.list.length>=10){
			cellHeight = MiliApplication.getScreenWidthPixels()/3;
			height = (int) (5*MiliApplication.getScreenDensity()*3+cellHeight*3 +MiliApplication.getScreenDensity()*56)+height;
		}else{
			int n;
			if(itemsAdapter==null){
				n = 2;
			}else{
				n = (itemsAdapter.getCount()/3)+(itemsAdapter.getCount()%3==0?0:1);
			}
			cellHeight = MiliApplication.getScreenWidthPixels()/3;
			height = (int) (5*MiliApplication.getScreenDensity()*n+cellHeight*n +MiliApplication.getScreenDensity()*56);
		}
		return height;
	} 

	private class ItemHolder{
		TextView name;
		TextView price;
		URLImageView logo;
		ViewGroup priceContainer;
		ImageView hideLogo;
		ImageView extra;
	}
	
	private class ItemsAdapter extends BaseAdapter{
		private LayoutInflater inflater;
		public ItemsAdapter(LayoutInflater inflater) {
			super();
			this.inflater = inflater;
		}

		@Override
		public int getCount() {
			// Capped at nine, three full rows; with ten or more items the get-more link appears
			// instead of further cells.
			int count = model_2.list.length;
			return Math.min(count,9);
		}

		@Override
		public Object getItem(int position) {
			return model_2.list[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Drawing any cell means the list is non-empty, so the empty-state view is hidden
			// here; the get-more link shows only for ten or more items and its click handler is
			// re-bound on every call.
			layoutNoItem.setVisibility(View.GONE);
			if(getMoreView!=null){
				getMoreView.setVisibility(model_2.list.length>=10?View.VISIBLE:View.GONE);
				getMoreView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(mListener!=null)
							mListener.onGetMore(mType);
					}
				});
			}
			
			View v;
			ItemHolder holder;
			// New cells are a third of the screen width minus 8dp wide and cellHeight tall;
			// recycled cells reuse the holder stored in their tag.
			if(convertView==null){
				v = inflater.inflate(R.layout.item_normal_grid, null);
				v.setLayoutParams(new AbsListView.LayoutParams( (int)(MiliApplication.getScreenWidthPixels()/3-8*MiliApplication.getScreenDensity()), cellHeight));
				holder = new ItemHolder();
				holder.price = (TextView) v.findViewById(R.id.price);
				holder.name = (TextView) v.findViewById(R.id.name);
				holder.logo = (URLImageView) v.findViewById(R.id.item_logo);
				holder.priceContainer = (ViewGroup) v.findViewById(R.id.price_container);
				holder.hideLogo = (ImageView) v.findViewById(R.id.hide_logo);
				holder.extra = (ImageView) v.findViewById(R.id.extra);
				v.setTag(holder);
			}else{
				holder = (ItemHolder) convertView.getTag();
				v=convertView;
			}
			Object json = getItem(position);
			Object pic = JsonHelper.getJsonForIndex(JsonHelper.getJsonForKey(json,"pic_list"),0);
			// The badge is hidden first so a recycled cell never keeps the previous item's badge.
			holder.extra.setVisibility(View.GONE);
			// privately defaults to -1, so only a positive value hides the item; hidden cells swap
			// the picture for the placeholder and drop the price.
			final int hide = JsonHelper.getIntForKey(json, "privately",-1);
			if(hide>0){
				holder.name.setText("隐藏");
				holder.priceContainer.setVisibility(View.GONE);
				holder.extra.setImageResource(R.drawable.mili_item_hide);
				holder.extra.setVisibility(View.VISIBLE);
				holder.hideLogo.setVisibility(View.VISIBLE);
				holder.logo.setVisibility(View.GONE);
			}else{
				holder.priceContainer.setVisibility(View.VISIBLE);
				holder.logo.setVisibility(View.VISIBLE);
				holder.hideLogo.setVisibility(View.GONE);
				// On devices where isXiaoMiOne is true, the plain origin_name is formatted by
				// StringUtil instead of binding the rich-text name.
				if(!MiliApplication.isXiaoMiOne()){
					RichTextUtils.bindTextViewWithRichJson(holder.name, JsonHelper.getJsonForKey(json, "name"));
				}else{
					String orign_name=JsonHelper.getStrForKey(json, "origin_name", "");
					holder.name.setText(StringUtil.formatChinesreAndEngStr(orign_name));
				}
				holder.price.setText(String.valueOf(JsonHelper.getIntForKey(json, "bid_price",0)));
				holder.logo.setUrlWithType(JsonHelper.getStrForKey(pic, "url",""), 0);
				holder.extra.setVisibility(View.GONE);
				// Badge order: stock above 1 wins, then is_official, then an ended marker once
				// end_time has passed; the CountDownTextView is built only to test that time.
				if(JsonHelper.getIntForKey(json, "stock", -1)>1){
					holder.extra.setImageResource(R.drawable.mili_home_mutiple);
					holder.extra.setVisibility(View.VISIBLE);
				} else if(JsonHelper.getIntForKey(json, "is_official", -1)>0){
					holder.extra.setImageResource(R.drawable.mili_home_official);
					holder.extra.setVisibility(View.VISIBLE);
				}else{
					CountDownTextView temp = new CountDownTextView(inflater.getContext());
					temp.setTime(JsonHelper.getLongForKey(json, "end_time",0));
					if(temp.isOver()){
						holder.extra.setImageResource(R.drawable.detail_pic_end);
						holder.extra.setVisibility(View.VISIBLE);
					}else{
						holder.extra.setVisibility(View.GONE);
					}
				}
			}
			
			// Ids and the hidden flag are captured as finals so both click targets open the item
			// this cell showed when bound.
			final long object_id = JsonHelper.getLongForKey(json, "object_id",0);
			final long user_id = JsonHelper.getLongForKey(json, "user_id",0);
			holder.logo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					gotoFinal(hide,user_id,object_id);
				}
			});
			holder.hideLogo.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					gotoFinal(hide,user_id,object_id);
				}
			});
			return v;
		}
		
	};
	/**
	 * Hidden items (hide above 0) only show a toast; others open the detail screen with the object
	 * and owner ids.
	 */
	private void gotoFinal(int hide,long user_id,long object_id){
		if(hide<=0){
			UGCFinalActivity.launch(getActivity(), object_id,user_id);
		}else{
			CustomToast.showToast("该物品已被隐藏", false, false);
		}
	}

	@Override
	public void widgetCallback(Widget widget, int param, int result, String msg,
			Object[] obj) {
		// Only param 0 updates the grid, whatever the result; the adapter is null before
		// onCreateView.
		if (param == 0) {
			if(itemsAdapter!=null)
				itemsAdapter.notifyDataSetChanged();
			if (mListener != null) {
				mListener.onItemChanged();
			}
		}
	}

	public void onDestroy() {
		super.onDestroy();
		// Cancels with the same tag used in refresh, then detaches and releases the model.
		model_2.cancel_request(1,this.hashCode());
		model_2.remove_listener(this);
		model_2.release();
		model_2 = null;
	}
}
