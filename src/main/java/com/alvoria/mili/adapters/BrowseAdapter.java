/*
 * Renders browse list rows from item JSON, each with a picture and a category placeholder, name,
 * place, distance, winner, top bid and a stock or official badge. A row click reads the row's
 * JSON, opens UGCFinalActivity for its object and user, and, when the context is a
 * MiliBrowseActivity, hides its region panel and stops refreshing. cellForRow reuses cells through
 * the Holder stored as the view's tag and rebinds every field on each call.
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
import com.alvoria.mili.view.URLImageView;

import model.ObjectList;

public class BrowseAdapter extends SimpleAdapter {

	/**
	 * Scratch values overwritten by every cellForRow call; they only hold meaning during that
	 * call.
	 */
	private int picType;
	private Object picList;
	private Object pic;
	private String picURL;
	private String toUserName;

	private Context context;

	public BrowseAdapter(Context context, ObjectList objectList,
			final PullToRefreshListView listView) {
		super(context, objectList, listView);
		this.context = context;
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> paramAdapterView,
					View paramView, int paramInt, long paramLong) {

				// the list header takes the first position
				Object data = getItemJson(paramInt - 1);

				if (data != null) {
					// Missing "object_id" or "user_id" fall back to 0.
					long object_id = JsonHelper.getLongForKey(data,
							"object_id", 0);
					long toUserId = JsonHelper.getLongForKey(data, "user_id", 0);
					UGCFinalActivity.launch(context, object_id, toUserId);

				}

				// Runs even when no row data was found.
				if (context instanceof MiliBrowseActivity) {
					((MiliBrowseActivity) context).hideRegionPanel();
					((MiliBrowseActivity) context).forceStopRefresh();
				}

			}
		});
	}

	@Override
	protected View cellForRow(int position, View convertView, ViewGroup parent,
			Object itemJson, int viewType) {

		Holder mh;
		View view = convertView;

		if (view == null) {
			mh = new Holder();
			view = mInflater.inflate(R.layout.browse_list_cell, null);

			mh.imageViewLayout = (RelativeLayout) view
					.findViewById(R.id.deal_product_imageView);
			mh.itemPicCover = (ImageView) view
					.findViewById(R.id.browse_corner_imageView);
			mh.logo = (URLImageView) mh.imageViewLayout
					.findViewById(R.id.browse_product_imageView);

			mh.name = (TextView) view.findViewById(R.id.deal_name_textView);
			mh.locPic = (ImageView) view.findViewById(R.id.deal_loc_imageView);
			mh.location = (TextView) view.findViewById(R.id.deal_loc_textView);
			mh.distance = (TextView) view.findViewById(R.id.deal_dis_textView);
			mh.paPic = (ImageView) view.findViewById(R.id.deal_owner_imageView);

			mh.owner = (TextView) view.findViewById(R.id.deal_owner_textView);
			mh.money = (TextView) view.findViewById(R.id.deal_money_textView);
			mh.moneyPic = (ImageView) view
					.findViewById(R.id.deal_money_imageView);
			mh.extra = (ImageView) view.findViewById(R.id.logo_extra);
			mh.itemPicCover.setOnClickListener(mh);
			mh.sellCount = (TextView) view.findViewById(R.id.group_sale_count);
			view.setTag(mh);
		} else {
			mh = (Holder) convertView.getTag();
		}

		picType = JsonHelper.getIntForKey(itemJson, "category_id", 0);
		picList = JsonHelper.getJsonForKey(itemJson, "pic_list");
		pic = JsonHelper.getJsonForIndex(picList, 0);
		// The URL is null when the item has no first picture or that picture has no "url".
		picURL = JsonHelper.getStrForKey(pic, "url", null);

		mh.logo.setUrlWithType(picURL, 0);
		// Category ids at or beyond the placeholder array's length fall back to 0; with 5 entries,
		// an id of 7 uses entry 0.
		if (picType >= defaultPicPath.length) {
			picType = 0;
		}
		Bitmap bmp = ((BitmapDrawable) (this.context.getResources()
				.getDrawable(defaultPicPath[picType]))).getBitmap();
		mh.logo.setPlaceholder(bmp);
		// The tag is reset on every bind, so a recycled cover carries the current row's picture
		// list.
		mh.itemPicCover.setTag(picList);

		/**
		 * 产品名称 advertise Text
		 */
		if (!MiliApplication.isXiaoMiOne()) {
			// On XiaoMi One the plain "origin_name" is used in place of the rich-text name, and
			// the count is padded instead of centred.
			RichTextUtils.bindTextViewWithRichJson(mh.name, JsonHelper
					.getJsonForKey(itemJson, "name"));
			mh.sellCount.setGravity(Gravity.CENTER);
		} else {
			String productName = JsonHelper.getStrForKey(itemJson,
					"origin_name", "");
			mh.name.setText(StringUtil.formatChinesreAndEngStr(productName));
			mh.sellCount.setPadding(6, 3, 3, 3);
		}

		/**
		 * 位置 textView
		 */
		mh.location.setText(JsonHelper.getStrForKey(itemJson, "poi_name", ""));

		/**
		 * 距离 textView
		 */
		mh.distance.setText(JsonHelper.getStrForKey(itemJson, "distance", ""));

		/**
		 * 主人 textView
		 */
		toUserName = JsonHelper.getStrForKey(itemJson, "to_user_name", "");
		// An empty winner name becomes "无人", which yields "无人拍得".
		if (toUserName.equals("")) {
			toUserName = "无人";
		}
		mh.owner.setText(toUserName + "拍得");

		/**
		 * 最高出价
		 */
		mh.money.setText(String.valueOf(JsonHelper.getIntForKey(itemJson,
				"bid_price", 0)));

		// A no-op listener still makes the logo clickable, so taps on it stay with the logo
		// instead of reaching the list's item click.
		mh.logo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		// A missing stock reads as -1; a stock above 1, such as 3, shows the multiple badge and
		// "3件", and the official flag is then ignored.
		int stock = JsonHelper.getIntForKey(itemJson, "stock", -1);
		if (stock > 1) {
			mh.extra.setImageResource(R.drawable.mili_home_mutiple);
			mh.extra.setVisibility(View.VISIBLE);
			mh.sellCount.setText(String.format("%d件", stock));
			mh.sellCount.setVisibility(View.VISIBLE);
		} else {
			// Both views are hidden first because the cell may be recycled from a multi-stock row;
			// the official badge is then shown again only for "is_official" > 0.
			mh.extra.setVisibility(View.GONE);
			mh.sellCount.setVisibility(View.GONE);

			int official = JsonHelper.getIntForKey(itemJson, "is_official", -1);
			if (official > 0) {
				mh.extra.setImageResource(R.drawable.mili_home_official);
				mh.extra.setVisibility(View.VISIBLE);
			}
		}

		return view;
	}

}
