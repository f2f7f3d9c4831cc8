/*
 * Fills a pull-to-refresh list with auction items from search results, where each row is built
 * from one JSON object. Tapping a row opens UGCFinalActivity for that item's object_id and
 * user_id. getView checks for states before normal rows, in this order: the header, an empty list
 * while a connection is active, and the model's status. Status 1 gets an error cell and status 2
 * gets an empty-search cell. The empty-search cell lets the user type a signature in a dialog and
 * post it to the server, after which the hosting activity is closed.
 */
package com.alvoria.mili.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.URLImageView;
import com.umeng.analytics.MobclickAgent;

import model.Global;
import model.ObjectList;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class SearchAdapter extends SimpleAdapter {
	private Context context;

	public SearchAdapter(Context context, ObjectList model, PullToRefreshListView listView) {
		super(context, model, listView);

		this.context = context;

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked position is shifted down by one before the item is looked up. A null
				// result means there is no item there, so nothing is launched.
				Object json = getItemJson(position - 1);
				if(null != json) {
					// start product final activity
					long defaultObjectId = 0;
					long defaultUserId = 0;

					// A missing object_id or user_id falls back to 0, so the activity is still
					// launched with that id.
					long object_id = JsonHelper.getLongForKey(json, "object_id", defaultObjectId);
					long user_id = JsonHelper.getLongForKey(json, "user_id", defaultUserId);

					UGCFinalActivity.launch(context, object_id, user_id);
				}
			}

		});

		emptyDataTips = "没有物品竞拍，看看其他的吧";
	}

	/**
	 * Binds one item row. A new row inflates its layout once and keeps its views in a SearchHolder
	 * tag, and a recycled row reads that tag back. The row then gets the rich-text name, place,
	 * distance, bid price, countdown, category placeholder and first picture.
	 */
	protected View cellForRow(int row, View cellView, ViewGroup cellParent,
			Object json, int cellType) {

		SearchHolder holder = null;

		if (cellView == null) {
			holder = new SearchHolder();
			cellView = mInflater.inflate(R.layout.browse_new_list_cell, null);
			holder.leftLayout = (RelativeLayout) cellView.findViewById(R.id.new_product_imageView);
			holder.logo = (URLImageView) holder.leftLayout.findViewById(R.id.browse_product_imageView);
			holder.name = (TextView) cellView.findViewById(R.id.new_name_textView);
			holder.loc = (TextView) cellView.findViewById(R.id.new_loc_textView);
			holder.dis = (TextView) cellView.findViewById(R.id.new_dis_textView);
			holder.countDown = (CountDownTextView)cellView.findViewById(R.id.new_time_textView);
			holder.money = (TextView)cellView.findViewById(R.id.new_money_textView);

			cellView.setTag(holder);

		} else {
			holder = (SearchHolder) cellView.getTag();
		}
		// The name JSON is parsed as rich text sized to the TextView's current text size in
		// pixels, truncated to an int.
		holder.name.setText(RichTextUtils.parseRichJson(JsonHelper.getJsonForKey(json, "name"), (int) holder.name.getTextSize()));
		holder.loc.setText(JsonHelper.getStrForKey(json, "poi_name", ""));
		holder.dis.setText(JsonHelper.getStrForKey(json, "distance", ""));
		// bid_price is read as an int, so a missing price shows "0".
		holder.money.setText(String.valueOf(JsonHelper.getIntForKey(json, "bid_price", 0)));
		long endtime = JsonHelper.getLongForKey(json, "end_time", 0);
		holder.countDown.setTime(endtime);
		// category_id indexes defaultPicPath. Any value at or past its length falls back to entry
		// 0, so with 10 entries category 12 uses entry 0.
		type = JsonHelper.getIntForKey(json, "category_id", 0);
		if(type >= defaultPicPath.length){
			type = 0;
		}
		// The cast needs every defaultPicPath resource to be a bitmap drawable.
		BitmapDrawable bg = (BitmapDrawable)context.getResources().getDrawable(defaultPicPath[type]);
		Bitmap defaultbitmap = bg.getBitmap();
		holder.logo.setPlaceholder(defaultbitmap);
		picList = JsonHelper.getJsonForKey(json, "pic_list");
		// Only the first picture is used. A missing list or url gives an empty URL, and the
		// placeholder stays visible.
		picObject = JsonHelper.getJsonForIndex(picList, 0);
		holder.logo.setUrlWithType(JsonHelper.getStrForKey(picObject, "url", ""), 0);

		return cellView;
	}
	/**
	 * These are scratch fields overwritten by every cellForRow call, so they only hold the last
	 * bound row's values.
	 */
	private int type;
	private Object picList;
	private Object picObject;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The header takes position 0, so every later position is shifted down by one before any
		// other check.
		if(headerView != null) {
			if(position == 0) return headerView;
			else position = position - 1;
		}

		int status = model.status;

		// While a connection is active and there are no items yet, the whole list is a single
		// loading cell. It is inflated once and then reused.
		if(model.is_connection(1)) {
			if(model.list.length == 0) return downloadingCell == null ? (downloadingCell = mInflater.inflate(R.layout.downloading_cell, null)) : downloadingCell;
		} else {
			// Status 0 falls through to normal row handling in the superclass.
			switch(status) {
			case 0:
				break;
			case 1: // network is failed
				// errorCell is shared with status 2. It is inflated again whenever the cached cell
				// holds the other layout.
				if(errorCell == null || errorCell.findViewById(R.id.textView) == null || errorCell.findViewById(R.id.btnEditSign) != null) errorCell = mInflater.inflate(R.layout.network_error_cell, null);
				((TextView)errorCell.findViewById(R.id.textView)).setText("网络错误，请稍候重试");
				return errorCell;
			case 2: // the search found nothing
				// Reuse is allowed only when the cached cell already has btnEditSign, which only
				// the search_empty_cell layout is looked up for here.
				if(errorCell == null || errorCell.findViewById(R.id.btnEditSign) == null) errorCell = mInflater.inflate(R.layout.search_empty_cell, null);

				// Both listeners are attached again on every getView call. Both of them read the
				// button through the mBtnEditSign field.
				mBtnEditSign = (Button) errorCell.findViewById(R.id.btnEditSign);
				mBtnEditSign.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						final EditText text = new EditText(context);
						AlertDialog.Builder dialog = new AlertDialog.Builder(context);
						dialog.setTitle("签名").setIcon(android.R.drawable.ic_dialog_info)
						.setView(text).setNegativeButton("取消", null);
						dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String string = text.getText().toString();
								// Non-empty input replaces the button text and turns it black.
								// Empty input keeps the old text and only turns it gray.
								if(string.length()>0){
									mBtnEditSign.setText(string);
									mBtnEditSign.setTextColor(context.getResources().getColor(R.color.black));
								}else{
									mBtnEditSign.setTextColor(context.getResources().getColor(R.color.guide_gray));
								}
							}
						});
						dialog.show();
					}
				});
				errorCell.findViewById(R.id.btnCommitSign).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Nothing is sent while the button still shows the literal 求个宝贝 text.
						if(!"求个宝贝".equals(mBtnEditSign.getText().toString())){
							MobclickAgent.onEvent(context, "search_signature_commit");

							// The signature is URL-encoded into the query string, and the form is
							// posted through the shared multiRequest queue.
							String urlStr = "/user/info_update.json?sign="+utils.URLEncode(mBtnEditSign.getText().toString())+"&accessToken=";
							network.RequestQueue httpQueue = Global.getSharedInstance().multiRequest;
							httpQueue.post_form(urlStr, null, new HttpQueueListener() {
								@Override
								public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int index) {
									// A reply without "ret" counts as -100, so it shows the
									// server's "error" text or the default message. Only a ret of
									// 0 counts as saved.
									int status = JsonHelper.getIntForKey(result.hjson, "ret", -100);
									if(status == 0){ 
										CustomToast.showToast("保存成功", true, false);
									}else{
										String err = JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试");
										CustomToast.showToast(err, false, false); 
									}
									((Activity)context).finish();
								}

								@Override
								public void http_download_progress(int current_size, int total_size, HttpParameter user_param) {
								}

								@Override
								public void http_upload_progress(int current_size, int total_size, HttpParameter user_param) {
								}

							}, null, 0);
						}
					}
				});

				return errorCell;
			}
		}
		// Normal rows are passed on with the header-adjusted position.
		return super.getView(position, convertView, parent);
	}
	/**
	 * Holds the signature button of the current empty-search cell, which both of its click
	 * listeners read.
	 */
	private Button mBtnEditSign;

}
