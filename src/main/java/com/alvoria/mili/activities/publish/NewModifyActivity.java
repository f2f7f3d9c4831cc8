/*
 * Edits an existing item on the NewPublishActivityBase form, whose widgets sit in the first page
 * of viewList. onCreate reads object_id, sets the title, shows stock to vendors and hides the
 * stock container once bids exist. upload builds an info_update.json query from the content map
 * and adds circle_id from the location. Top-level bid_days and delivery_type values take
 * precedence over those in the price object. The bid_days_modified flag is derived by comparing
 * the two bid_days values.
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

public class NewModifyActivity extends NewPublishActivityBase {
	long object_id;

	public static final void launch(Context ctx, Object content) {
		Intent i = new Intent();
		i.putExtra("content", (Serializable) content);
		i.setClass(ctx, NewModifyActivity.class);
		ctx.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 0 when content has no object_id.
		object_id = JsonHelper.getLongForKey(content, "object_id", 0);
		titleBar.setCenterText("编辑物品");
		int stock = JsonHelper.getIntForKey(content, "stock", 1);
		// The form's widgets are looked up inside viewList page 0, not in the activity's own
		// layout.
		Button button = (Button) viewList.get(0).findViewById(R.id.item_num);
		if (Global.getSharedInstance().isVendor()) {
			String stockStr = String.valueOf(stock);
			button.setText(getString(R.string.item_sale_group, stockStr));
			button.setTag(stockStr);
		}
		// A missing bid_num reads as -1, so the whole stock container is hidden only once at least
		// one bid exists.
		if (JsonHelper.getIntForKey(content, "bid_num", -1) > 0) {
			viewList.get(0).findViewById(R.id.item_num_container).setVisibility(View.GONE);
		}
	}

	@Override
	void showDescription() {
		EditText description = (EditText) viewList.get(0).findViewById(R.id.description);
		description.setHint("物品补充说明（选填）");
		// Cleared so the field holds only text to append; upload sends it as description_append.
		description.setText(null);
	}

	@Override
	void upload() {
		String name = (String) content.get("name");
		String desciption = (String) content.get("description");
		Object start_price_obj = content.get("price");
		Object type_obj = content.get("type");
		// content must hold a non-null loc, since toString is called on it; when that text does
		// not parse, the raw loc object is used instead.
		Object locObj = JsonHelper.parse(content.get("loc").toString());
		if (locObj == null) {
			locObj = content.get("loc");
		}
		Object imgs = content.get("images");
		// 圈子位置
		long circle_id = JsonHelper.getLongForKey(locObj, "circle_id", -1);

		StringBuffer buff = new StringBuffer();
		buff.append("/object/info_update.json?&accessToken=");
		buff.append("&object_id=");
		buff.append(object_id);
		if (name != null) {
			buff.append("&name=");
			buff.append(utils.URLEncode(name));
		}
		if (type_obj != null) {
			buff.append("&category_id=");
			buff.append(JsonHelper.getLongForKey(type_obj, "category_id", 0));
		}
		if (locObj != null) {
			buff.append("&location=");
			buff.append(utils.URLEncode(JsonHelper.toString(locObj)));
		}
		// A missing circle_id reads as -1, and only a positive id is sent.
		if (circle_id > 0) {
			buff.append("&circle_id=");
			buff.append(utils.URLEncode(String.valueOf(circle_id)));
		}
		if (desciption != null) {
			buff.append("&description_append=");
			buff.append(utils.URLEncode(desciption));
		}
		if (content.containsKey("stock")) {
			buff.append("&stock=");
			buff.append(content.get("stock"));
		}

		Object bidDaysObj = content.get("bid_days");
		Object deliveryTypeObj = content.get("delivery_type");
		if (start_price_obj != null) {
			buff.append("&start_price=");
			// The price object only gates this block; start_price, auto_rebid, mail and
			// distance_limit are read from content's top level.
			buff.append(JsonHelper.getIntForKey(content, "start_price", 0));
			buff.append("&bid_days=");
			// bid_days from the price object defaults to 1; a top-level bid_days in content
			// overrides it in the request.
			Integer bid_days = JsonHelper.getIntForKey(start_price_obj, "bid_days", 1);
			if (bidDaysObj != null) {
				buff.append(String.valueOf(bidDaysObj));
			} else {
				buff.append(String.valueOf(bid_days));
			}
			buff.append("&auto_rebid=");
			buff.append(JsonHelper.getIntForKey(content, "auto_rebid", 0));
			buff.append("&mail=");
			// delivery_type wins when present; otherwise content's mail is sent, defaulting to 0.
			if (deliveryTypeObj != null) {
				buff.append(String.valueOf(deliveryTypeObj));// 配送方式
			} else {
				buff.append(JsonHelper.getIntForKey(content, "mail", 0));// 配送方式
			}
			buff.append("&distance_limit=");
			buff.append(JsonHelper.getIntForKey(content, "distance_limit", 0));// 交易范围
			buff.append("&bid_days_modified=");// 竞拍持续时间，是否修改，0：不修改，1：修改
			// Both values are compared as strings: 3 against 3 sends 0, 3 against 5 sends 1, and a
			// missing top-level bid_days gives "null", which never matches, so 1 is sent.
			String bid_days_st = String.valueOf(bid_days);
			String bid_days_obj_st = String.valueOf(bidDaysObj);
			if (!bid_days_st.equals(bid_days_obj_st)) {
				buff.append("1");
			} else {
				buff.append("0");
			}
		}

		if (imgs != null) {
			int c = JsonHelper.getCount(imgs);
			if (c > 0) {
				buff.append("&pics=");
				// Images are joined with the encoded separator "%3b", so two images a and b give
				// pics=a%3bb.
				for (int i = 0; i < c; i++) {
					if (i > 0)
						buff.append("%3b");
					Object imgobj = JsonHelper.getJsonForIndex(imgs, i);
					String imgstr = JsonHelper.getStrForKey(imgobj, "imgstr", "");
					buff.append(utils.URLEncode(imgstr));
				}
			}
		}

		String site_ids = snsSelectView.selectSnsString();
		// null leaves site_ids out; otherwise the value is appended unencoded.
		if (site_ids != null) {
			buff.append("&site_ids=");
			buff.append(site_ids);
		}
		final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
		alert.setLoadingText("正在发布");
		alert.show();

		Global.getSharedInstance().multiRequest.post_form(buff.toString(), null, new HttpQueueListener() {

			@Override
			public void http_callback(HttpQueue httpQueue, HttpResult result, HttpParameter param, int id) {
				// A reply without ret reads as -100 and counts as failure; both branches cancel
				// the waiting dialog.
				if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
					alert.cancel();
					CustomToast.showToast("物品编辑成功", true, false);
					NewModifyActivity.this.finish();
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
