/*
 * Edits an existing item by reusing the PublishActivityBase form. It relabels the submit button as
 * save, shows the stock count to vendors, and hides the stock button once the item has bids.
 * upload turns the content map into an info_update.json query string and posts it. It closes the
 * screen when ret is 0 and otherwise shows the server's error in a toast.
 */
package com.alvoria.mili.activities.publish;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alvoria.mili.R;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.WaittingAlertView;

import java.io.Serializable;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class ModifyActivity extends PublishActivityBase {
	/**
	 * Read from content in onCreate; 0 when content has no object_id.
	 */
	long object_id;

	/**
	 * content must be Serializable, or the cast throws ClassCastException before the screen
	 * starts.
	 */
	public static final void lunach(Context ctx, Object content) {
		Intent i = new Intent();
		i.putExtra("content", (Serializable) content);
		i.setClass(ctx, ModifyActivity.class);
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		object_id = JsonHelper.getLongForKey(content, "object_id", 0);
		Button confirm = (Button) findViewById(R.id.publish);
		confirm.setText(R.string.save);
		// A missing stock value shows as 1.
		int stock = JsonHelper.getIntForKey(content, "stock", 1);
		Button button = (Button) findViewById(R.id.item_num);
		// Only vendors see the count; for stock 5 the text is item_sale_group filled with "5", and
		// the tag keeps "5".
		if (Global.getSharedInstance().isVendor()) {
			String stockStr = String.valueOf(stock);
			button.setText(getString(R.string.item_sale_group, stockStr));
			button.setTag(stockStr);
		}
		// A missing bid_num reads as -1, so the button stays visible unless the item has at least
		// one bid.
		if (JsonHelper.getIntForKey(content, "bid_num", -1) > 0) {
			button.setVisibility(View.GONE);
		}
	}

	@Override
	void showDescription() {
		EditText description = (EditText) findViewById(R.id.description);
		description.setHint("物品补充说明（选填）");
		// The field starts empty, so whatever ends up in content's description is sent as
		// description_append rather than as a full description.
		description.setText(null);
	}

	@Override
	void upload() {
		// name and description must be String or null here, or the casts throw ClassCastException.
		String name = (String) content.get("name");
		String desciption = (String) content.get("description");
		Object start_price_obj = content.get("price");
		Object type_obj = content.get("type");
		Object location_obj = content.get("loc");
		Object imgs = content.get("images");

		StringBuffer buff = new StringBuffer();
		buff.append("/object/info_update.json?&accessToken=");
		buff.append("&object_id=");
		buff.append(object_id);
		// Each optional field is appended only when present; an absent key is simply not sent.
		if (name != null) {
			buff.append("&name=");
			buff.append(utils.URLEncode(name));
		}
		if (type_obj != null) {
			buff.append("&category_id=");
			buff.append(JsonHelper.getLongForKey(type_obj, "category_id", 0));
		}
		if (location_obj != null) {
			buff.append("&location=");
			// The location object is turned into JSON text first and then URL-encoded as one
			// value.
			buff.append(utils.URLEncode(JsonHelper.toString(location_obj)));
		}
		if (desciption != null) {
			buff.append("&description_append=");
			buff.append(utils.URLEncode(desciption));
		}
		// Stock is appended as its plain string form, without URL encoding.
		if (content.containsKey("stock")) {
			buff.append("&stock=");
			buff.append(content.get("stock"));
		}
		// The price object carries the auction settings; a missing bid_days sends 1, every other
		// missing value sends 0, and expected_price is taken from the fall_price key.
		if (start_price_obj != null) {
			buff.append("&start_price=");
			buff.append(JsonHelper.getIntForKey(start_price_obj, "start_price", 0));
			buff.append("&bid_days=");
			buff.append(JsonHelper.getIntForKey(start_price_obj, "bid_days", 1));
			buff.append("&auto_rebid=");
			buff.append(JsonHelper.getIntForKey(start_price_obj, "auto_rebid", 0));
			buff.append("&mail=");
			buff.append(JsonHelper.getIntForKey(start_price_obj, "mail", 0));// 配送方式
			buff.append("&distance_limit=");
			buff.append(JsonHelper.getIntForKey(start_price_obj, "distance_limit", 0));// 交易范围
			buff.append("&bid_days_modified=");// 竞拍持续时间，是否修改，0：不修改，1：修改
			buff.append(JsonHelper.getIntForKey(start_price_obj, "bid_days_modified", 0));

			buff.append("&expected_price=");// 期望最低价
			buff.append(JsonHelper.getIntForKey(start_price_obj, "fall_price", 0));
		}

		// Image strings are joined with "%3b", an encoded ';': images a and b give pics=a%3bb, and
		// an image with no imgstr adds an empty segment.
		if (imgs != null) {
			int c = JsonHelper.getCount(imgs);
			if (c > 0) {
				buff.append("&pics=");
				for (int i = 0; i < c; i++) {
					if (i > 0)
						buff.append("%3b");
					Object imgobj = JsonHelper.getJsonForIndex(imgs, i);
					String imgstr = JsonHelper.getStrForKey(imgobj, "imgstr", "");
					buff.append(utils.URLEncode(imgstr));
				}
			}
		}

        // site_ids is appended unencoded; null leaves it out.
        String site_ids = sns_select.selectSnsString();
		if (site_ids != null) {
			buff.append("&site_ids=");
			buff.append(site_ids);
		}
		// The waiting dialog is shown before the post, and both outcomes of the callback cancel
		// it.
		final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
		alert.setLoadingText("正在发布");
		alert.show();

		Global.getSharedInstance().multiRequest.post_form(buff.toString(), null, new HttpQueueListener() {

			@Override
			public void http_callback(HttpQueue httpQueue, HttpResult result, HttpParameter param, int id) {
				// A reply without ret reads as -100 and counts as failure; without an error key
				// the toast shows the default network message.
				if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
					alert.cancel();
					CustomToast.showToast("修改成功", true, false);
					ModifyActivity.this.finish();
				} else {
					alert.cancel();
					CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
				}
			}

			@Override
			public void http_download_progress(int progress, int total, HttpParameter id) {
			}

			@Override
			public void http_upload_progress(int progress, int total, HttpParameter id) {
			}
		}, null, 0);
	}
}
