/*
 * Republishes an existing item by reusing the PublishActivityBase screen, relabelling its publish
 * button and title and overriding upload. upload reads fields from the item map `content`, builds
 * an /object/add.json query string and posts it through the shared multiRequest queue. A waiting
 * view stays up until the callback, which closes the screen when ret is 0 and otherwise shows the
 * server's error text.
 */
package com.alvoria.mili.activities.publish;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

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

public class RepublishActivity extends PublishActivityBase {
	
	/**
	 * content must be Serializable; otherwise the cast throws ClassCastException before the
	 * activity starts.
	 */
	public static final void launch(Context context, Object content) {
		Intent it = new Intent();
		it.putExtra("content", (Serializable)content);
		it.setClass(context, RepublishActivity.class);
		context.startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run first, because the publish button and mTitleBar used below come
		// from the base setup.
		super.onCreate(savedInstanceState);
		Button publish = (Button)findViewById(R.id.publish);
		publish.setText("重新发布");
		mTitleBar.setCenterText(R.string.republish);
	}

	@Override
	void upload() {
		String name = (String)content.get("name");
		String desc = (String)content.get("description");
		Object pricen = content.get("price");
		Object categoryn = content.get("type");
		Object locationn = content.get("loc");
		Object picsn = content.get("images");
		
		// Each parameter is appended only when its source value exists; text and JSON values are
		// URL-encoded, while numbers are appended as they are.
		StringBuffer requestBuffer = new StringBuffer();
		requestBuffer.append("/object/add.json?&accessToken=");
		if (name != null) {
			requestBuffer.append("&name=");
			requestBuffer.append(utils.URLEncode(name));
		}
		
		if (categoryn != null) {
			requestBuffer.append("&category_id=");
			requestBuffer.append(JsonHelper.getLongForKey(categoryn, "category_id", 0L));
		}
		
		if (locationn != null) {
			requestBuffer.append("&location=");
			String jsonString = JsonHelper.toString(locationn);
			String urlString = utils.URLEncode(jsonString);
			requestBuffer.append(urlString);
		}

		if (desc != null) {
			requestBuffer.append("&description=");
			requestBuffer.append(utils.URLEncode(desc));
		}
		
		if (content.containsKey("stock")) {
			requestBuffer.append("&stock=");
			requestBuffer.append(content.get("stock"));
		}
		
		// Missing price keys fall back to 1 for bid_days and 0 for the others, and fall_price is
		// sent under the name expected_price.
		if (pricen != null) {
			requestBuffer.append("&start_price=");
			requestBuffer.append(JsonHelper.getIntForKey(pricen, "start_price", 0));
			requestBuffer.append("&bid_days=");
			requestBuffer.append(JsonHelper.getIntForKey(pricen, "bid_days", 1));
			requestBuffer.append("&auto_rebid=");
			requestBuffer.append(JsonHelper.getIntForKey(pricen, "auto_rebid", 0));
			requestBuffer.append("&mail=");
			requestBuffer.append(JsonHelper.getIntForKey(pricen, "mail", 0));
			requestBuffer.append("&distance_limit=");
			requestBuffer.append(JsonHelper.getIntForKey(pricen, "distance_limit", 0));
			requestBuffer.append("&bid_days_modified=");
			requestBuffer.append(JsonHelper.getIntForKey(pricen, "bid_days_modified", 0));
			requestBuffer.append("&expected_price=");
			requestBuffer.append(JsonHelper.getIntForKey(pricen, "fall_price", 0));
		}

		// Each image string is URL-encoded on its own and the strings are joined with %3b, the
		// encoded ';'. Example: two images "a" and "b" give pics=a%3bb.
		if (picsn != null) {
			int count = JsonHelper.getCount(picsn);
			if (count > 0) {
				requestBuffer.append("&pics=");
				for (int i=0; i<count; i++) {
					if (i > 0) {
						requestBuffer.append("%3b");
					}
					Object one = JsonHelper.getJsonForIndex(picsn, i);
					String imgstr = JsonHelper.getStrForKey(one, "imgstr", "");
					requestBuffer.append(utils.URLEncode(imgstr));
				}
			}
		}
		// A null selection leaves site_ids out of the request.
		String snsString = sns_select.selectSnsString();
		if (snsString != null) {
			requestBuffer.append("&site_ids=");
			requestBuffer.append(snsString);
		}
		
		final WaittingAlertView waitingAlertView = WaittingAlertView.createWaittingAlertView(this);
		waitingAlertView.setLoadingText("正在发布");
		waitingAlertView.show();
		
		HttpQueueListener listener = new HttpQueueListener() {
			
			@Override
			public void http_upload_progress(int current, int total, HttpParameter params) {
				
			}
			
			@Override
			public void http_download_progress(int current, int total, HttpParameter params) {
				
			}
			
			@Override
			public void http_callback(HttpQueue queue, HttpResult result, HttpParameter params, int rc) {
				// A missing "ret" reads as -100 and is treated as failure; without an "error" key
				// a generic network message is shown.
				if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
					waitingAlertView.cancel();
					CustomToast.showToast("发布成功！", true, false);
					RepublishActivity.this.finish();
				} else {
					waitingAlertView.cancel();
					CustomToast.showToast(JsonHelper.getStrForKey(result.hjson, "error", "无法连接网络，请稍候重试"), false, false);
				}
			}
		};
		Global.getSharedInstance().multiRequest.post_form(requestBuffer.toString(), null, listener, null, 0);
	}
	
}
