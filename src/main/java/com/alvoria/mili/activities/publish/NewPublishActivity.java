/*
 * Publishes a new item and keeps an unfinished one as a draft in default SharedPreferences under
 * "publish_draft". launch restores that draft and any images into the form. onResume asks the
 * server for a default position when no location is shown. finish is overridden so that leaving
 * with any field filled asks for confirmation and saves a draft, while other exits clear it.
 * upload posts an add.json query; on success it opens the share screen and saves the remaining
 * settings as the next draft.
 */
package com.alvoria.mili.activities.publish;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Button;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.WaittingAlertView;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class NewPublishActivity extends NewPublishActivityBase {
	/**
	 * Set true only by a successful upload callback; finish resets it, so it lets exactly one
	 * finish skip the confirmation dialog.
	 */
	private boolean publishSucc = false;// 物品发布成功

	public static void launch(Context ctx, Object images) {

		SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(MiliApplication.instance);
		String publish_draft_str = pre.getString("publish_draft", null);
		// When no draft is stored or it fails to parse, no content extra is passed and the form
		// starts empty.
		Object publish_draft = JsonHelper.parse(publish_draft_str);
		Intent intent = new Intent(ctx, NewPublishActivity.class);

		if (publish_draft != null) {
			intent.putExtra("content", (Serializable) publish_draft);
		}

		if (images != null) {
			intent.putExtra("images", (Serializable) images);
		}

		ctx.startActivity(intent);

		// The page-view event is counted each time the screen is launched.
		MobclickAgent.onEvent(ctx, "publish_pv");
	}

	private void requestDefaultLocation() {
		HttpParameter param = new HttpParameter();
		// mask 1 and this activity's hash code tag the request, so onPause can cancel it with an
		// equal parameter.
		param.mask = 1;
		param.arg0 = this.hashCode();
		String url = "/object/default_position.json?&accessToken=";
		Global.getSharedInstance().multiRequest.post_form(url, null, new HttpQueueListener() {

			@Override
			public void http_callback(HttpQueue queue, HttpResult result, HttpParameter parameter, int id) {
				int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
				Object dataObj = JsonHelper.getJsonForKey(result.hjson, "data");
				// Only a successful reply with non-empty data replaces loc; any other reply leaves
				// the form unchanged.
				if (ret == 0 && dataObj != null && JsonHelper.getCount(dataObj) > 0) {
					content.put("loc", dataObj);
					showLocation();
				}
			}

			@Override
			public void http_download_progress(int progress, int total, HttpParameter parameter) {
			}

			@Override
			public void http_upload_progress(int progress, int total, HttpParameter parameter) {
			}
		}, param, 0);
	}

	@Override
	public void finish() {
		// buidContent runs before content is read, so the checks below see what it stores.
		buidContent();

		String name = (String) content.get("name");
		String desc = (String) content.get("description");
		Object price = content.get("price");
		Object type = content.get("type");
		Object loc = content.get("loc");
		Object imgs = content.get("images");
		boolean isPublish = false;
		// Any one filled field makes this true: a lone default location fetched in onResume is
		// enough to bring up the dialog.
		isPublish |= (name != null && name.length() > 0);
		isPublish |= (desc != null && desc.length() > 0);
		isPublish |= price != null;

		isPublish |= type != null;
		isPublish |= loc != null;
		isPublish |= JsonHelper.getCount(imgs) > 0;
		if (isPublish && !publishSucc) {
			AlertDialog.Builder alt = new AlertDialog.Builder(this);
			alt.setMessage("你的物品还没有完成发布，确定退出吗？");
			alt.setPositiveButton("退出", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(MiliApplication.instance);
					// Choosing quit saves the whole content as the draft before closing; the
					// cancel button only dismisses the dialog and keeps the screen open.
					pre.edit().putString("publish_draft", JsonHelper.toString(content)).commit();
					quit();
				}
			});
			alt.setNegativeButton("取消", null);
			alt.show();

			MobclickAgent.onEvent(this, "publish_cance");
		} else {
			// Reached when nothing was entered or right after a successful publish; the stored
			// draft is removed before closing.
			publishSucc = false;
			SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(MiliApplication.instance);
			pre.edit().remove("publish_draft").commit();
			quit();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back is routed through finish so the draft check runs, and the key is reported as
		// handled.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	@Override
	protected void onPause() {
		super.onPause();
		HttpParameter param = new HttpParameter();
		param.mask = 1;
		param.arg0 = this.hashCode();
		// Cancels a pending default-location request carrying the same mask and arg0.
		Global.getSharedInstance().multiRequest.cancel(param);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Button button = (Button) viewList.get(0).findViewById(R.id.location);
		String text = button.getText().toString();
		// A location is requested only while the location button shows no text.
		if (TextUtils.isEmpty(text)) {
			requestDefaultLocation();
		}
	}

	/**
	 * Calls the base finish directly, skipping the draft check in the override.
	 */
	void quit() {
		super.finish();
	};

	@Override
	void upload() {

		String name = (String) content.get("name");
		String mailRemark = (String) content.get("mail_remark");
		String desciption = (String) content.get("description");
		Object start_price = content.get("start_price");
		Object type = content.get("type");
		Object loc = content.get("loc");
		Object imgs = content.get("images");

		// loc must be present because toString is called on it. A missing circle_id reads as -1,
		// and the check below leaves that value out of the request.
		Object obj = JsonHelper.parse(loc.toString());
		Long circle_id = JsonHelper.getLongForKey(obj, "circle_id", -1);

		StringBuffer buff = new StringBuffer();
		buff.append("/object/add.json?&accessToken=");
		if (name != null) {
			buff.append("&name=");
			buff.append(utils.URLEncode(name));
		}
		if (mailRemark != null) {
			buff.append("&mail_remark=");
			buff.append(utils.URLEncode(mailRemark));
		}
		if (type != null) {
			buff.append("&category_id=");
			buff.append(JsonHelper.getLongForKey(type, "category_id", 0));
		}
		if (circle_id != null && circle_id != -1) {
			buff.append("&circle_id=");
			buff.append(utils.URLEncode(String.valueOf(circle_id)));
		}
		if (loc != null) {
			buff.append("&location=");
			// The location is sent as loc's string form, URL-encoded.
			buff.append(utils.URLEncode(loc + ""));
		}
		if (desciption != null) {
			buff.append("&description=");
			buff.append(utils.URLEncode(desciption));
		}
		// start_price only gates this block; every value comes from content's top level, with mail
		// taken from delivery_type and bid_days defaulting to 1.
		if (start_price != null) {
			buff.append("&start_price=");
			buff.append(JsonHelper.getIntForKey(content, "start_price", 0));
			buff.append("&bid_days=");
			buff.append(JsonHelper.getIntForKey(content, "bid_days", 1));
			buff.append("&auto_rebid=");
			buff.append(JsonHelper.getIntForKey(content, "auto_rebid", 0));
			buff.append("&mail=");
			buff.append(JsonHelper.getIntForKey(content, "delivery_type", 0));
			buff.append("&distance_limit=");
			buff.append(JsonHelper.getIntForKey(content, "distance_limit", 0));
		}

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

		String site_ids = snsSelectView.selectSnsString();
		if (site_ids != null) {
			buff.append("&site_ids=");
			buff.append(site_ids);
		}
		// Stock is appended last, as its plain string form without encoding.
		if (content.containsKey("stock")) {
			buff.append("&stock=");
			buff.append(content.get("stock"));
		}
		final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
		alert.setLoadingText("正在发布");
		alert.show();

		Global.getSharedInstance().multiRequest.post_form(buff.toString(), null, new HttpQueueListener() {

			@Override
			public void http_callback(HttpQueue httpQueue, HttpResult result, HttpParameter param, int id) {
				if (JsonHelper.getIntForKey(result.hjson, "ret", -100) == 0) {
					alert.cancel();
					CustomToast.showToast("发布成功", true, false);

					// The share screen receives the reply's data object.
					ShareActivity.launch(NewPublishActivity.this, "发布成功", JsonHelper.getJsonForKey(result.hjson, "data"));
					publishSucc = true;
					// finish runs before the draft is saved: with publishSucc true it takes the
					// branch that removes publish_draft, so the trimmed content written below
					// becomes the next draft.
					finish();
					// 删除content中发布成功时不存储到本地的key
					content.remove("name");
					content.remove("description");
					content.remove("images");
					SharedPreferences pre = PreferenceManager.getDefaultSharedPreferences(MiliApplication.instance);
					pre.edit().putString("publish_draft", JsonHelper.toString(content)).commit();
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
		// The submit event is counted when the request is sent, whatever the reply.
		MobclickAgent.onEvent(this, "publish_submit");
	}
}
