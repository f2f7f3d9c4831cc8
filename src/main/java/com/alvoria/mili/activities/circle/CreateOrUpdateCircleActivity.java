/*
 * Shows a form for a circle's name, address and labels, in either create or update mode as chosen
 * by the "type" intent extra. In update mode the form is prefilled from the "json" extra and the
 * address cannot be changed. In create mode the address comes from the POI picker, and
 * onActivityResult stores it in position. Submitting checks that the name and address are filled,
 * then posts a form to the server through the shared multiRequest queue. A "ret" of 0 closes the
 * screen; any other value shows the server's error text or a fallback message.
 */
package com.alvoria.mili.activities.circle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.map.PoiListActivity;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.WaittingAlertView;
import com.umeng.analytics.MobclickAgent;

import java.math.BigDecimal;
import java.util.HashMap;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TextWatcher only to show or hide the name-clear icon, and the watcher is attached to
 * the name field alone.
 */
public class CreateOrUpdateCircleActivity extends Activity implements
		TextWatcher {
	private static final String TAG = "CreateOrUpdateCircleActivity";
	// 定位后的坐标
	private JSONObject position;
	// 选择圈子的名字
	private EditText create_circle_name;
	// 选择圈子的地址
	private TextView create_circle_address;
	// 选择圈子的分类
	private EditText create_circle_category;
	// 清除text
	private ImageView create_circle_delete_iv;
	// 选取地址
	private ImageView create_circle_address_iv;
	// 说明文字
	private TextView create_circle_content;
	// 创建按钮
	private Button create_circle_found;
	private View view;
	// 创建是"create",编辑是"update"
	private String type;
	protected TitleBar mTitleBar;
	/**
	 * Raw circle JSON from the intent; only initData parses it, and only in update mode.
	 */
	private String json;
	/**
	 * Holds the name parsed from json for prefilling; createUpload and updateUpload read the name
	 * from the text field instead.
	 */
	private String name;
	// 编辑时需要使用的圈子id
	private String circle_id = null;
	// 编辑时，获取到的地址
	private String location;
	// 编辑时，获取到的分类
	private String labelsList;

	// 初始化控件
	private void initElement() {
		view = findViewById(R.id.title_bar);
		create_circle_name = (EditText) findViewById(R.id.create_circle_name);
		create_circle_address = (TextView) findViewById(R.id.create_circle_address);
		create_circle_category = (EditText) findViewById(R.id.create_circle_category);
		create_circle_delete_iv = (ImageView) findViewById(R.id.create_circle_delete_iv);
		create_circle_address_iv = (ImageView) findViewById(R.id.create_circle_address_iv);
		create_circle_content = (TextView) findViewById(R.id.create_circle_content);
		create_circle_found = (Button) findViewById(R.id.create_circle_found);
	}

	/**
	 * type must be read before initTitleBar runs, because the title text is chosen from it. In
	 * create mode nothing is prefilled, and position stays unset until an address is picked.
	 */
	private void initData() {
		type = this.getIntent().getStringExtra("type");
		json = this.getIntent().getStringExtra("json");
		Log.i(TAG, "json:" + json);
		if (view != null) {
			initTitleBar(view);
		}
		if (type.equals("update")) {
			try {
				JSONObject update_circle = new JSONObject(json);
				// 名字
				name = update_circle.getString("name");
				// circle_id
				circle_id = update_circle.getInt("circle_id") + "";
				// 地址
				JSONObject position_temp = update_circle
						.getJSONObject("position");
				Log.i(TAG, "position:" + position_temp);
				Log.i(TAG, "circle_id" + ":" + circle_id);
				// Only the location text is kept for display; the rest of the position object is
				// dropped because updateUpload sends no position.
				location = position_temp.getString("location");
				// 分类
				JSONArray labels = update_circle.getJSONArray("labels");
				// Labels are joined with single spaces, e.g. ["a","b"] becomes "a b". When the form
				// is sent, the same spaces are turned back into commas.
				labelsList = "";
				for (int i = 0; i < labels.length(); i++) {
					String label = (String) labels.get(i);
					labelsList += (i > 0 ? " " : "") + label;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The fields are filled even if parsing stopped part way, using whatever values were
			// set before the exception.
			create_circle_name.setText(name);
			create_circle_address.setText(location);
			// Disabling both the address text and its icon blocks the POI picker, so the address
			// stays as the server sent it and still passes the non-empty check on submit.
			create_circle_address.setEnabled(false);
			create_circle_category.setText(labelsList);
			create_circle_address_iv.setEnabled(false);
			create_circle_content.setText("\u4f60\u53ef\u4ee5\u4fee\u6539\u5708\u5b50\u7684\u540d\u79f0\u3001\u5206\u7c7b\uff0c\u4f46\u76ee\u524d\u4e0d\u652f\u6301\u4fee\u6539\u5730\u5740\u3002");
			create_circle_found.setText("\u4fee\u6539");
		}
	}

	/**
	 * Must run after initElement so the views exist. The text watcher is attached last, after
	 * initData has prefilled the name, so that prefill does not pass through afterTextChanged.
	 */
	private void setListeners() {
		create_circle_delete_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				create_circle_name.setText("");
			}
		});
		create_circle_address_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the POI picker; the pick is handled in onActivityResult, which acts only
				// on request code 100.
				PoiListActivity.choosePoi(CreateOrUpdateCircleActivity.this);
			}
		});
		create_circle_address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PoiListActivity.choosePoi(CreateOrUpdateCircleActivity.this);
			}
		});

		// 创建圈子
		create_circle_found.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both modes apply the same two checks, empty name first and then empty address,
				// and show one message for the first that fails. A type other than create or
				// update makes the button do nothing.
				if (type.equals("create")) {
					if (create_circle_name.getText().toString().equals("")) {
						CustomToast.showToast("\u540d\u5b57\u4e0d\u80fd\u4e3a\u7a7a\uff01", false, false);
					} else if (create_circle_address.getText().toString()
							.equals("")) {
						CustomToast.showToast("\u5730\u5740\u4e0d\u80fd\u4e3a\u7a7a\uff01", false, false);
					} else {
						createUpload();
					}
				}
				// 编辑圈子
				else if (type.equals("update")) {
					if (create_circle_name.getText().toString().equals("")) {
						CustomToast.showToast("\u540d\u5b57\u4e0d\u80fd\u4e3a\u7a7a\uff01", false, false);
					} else if (create_circle_address.getText().toString()
							.equals("")) {
						CustomToast.showToast("\u5730\u5740\u4e0d\u80fd\u4e3a\u7a7a\uff01", false, false);
					} else {
						updateUpload();
					}
				}
			}
		});
		create_circle_name.addTextChangedListener(this);
	}

	/**
	 * The back button only finishes the activity; the right button is hidden, and its callbacks
	 * are left empty.
	 */
	protected void initTitleBar(View view) {
		mTitleBar = new TitleBar(this, view);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		if (type.equals("create")) {
			mTitleBar.setCenterText("\u521b\u5efa\u5708\u5b50");
		} else if (type.equals("update")) {
			mTitleBar.setCenterText("\u4fee\u6539\u5708\u5b50");
		}

		mTitleBar
				.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
					@Override
					public void onLeftButtonClick() {
						CreateOrUpdateCircleActivity.this.finish();
					}

					@Override
					public void onRightButtonClick() {

					}

					@Override
					public void clickCallBack(View v, TitleBar.TitleMotionEvent actionID) {

					}

				});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing and resuming the analytics agent in pairs lets it time the session for this
		// screen.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	// 创建请求
	private void createUpload() {
		// Builds the request path by hand and URL-encodes each user value. getText().toString()
		// does not return null, so the name and labels parameters are always appended.
		String name = create_circle_name.getText().toString();
		// position is the JSON object built in onActivityResult, and its string form is sent as
		// one encoded parameter.
		String gson_position = position.toString();
		// Spaces and the escaped separator character both become commas, so "a b" is sent as
		// "a,b". Two spaces in a row give an empty item, as in "a,,b".
		String labels = create_circle_category.getText().toString()
				.replace(" ", ",").replace("\uff0c", ",");
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("/circle/add.json?&");
		strBuf.append("accessToken=");
		if (name != null) {
			strBuf.append("&name=");
			strBuf.append(utils.URLEncode(name));
		}
		if (gson_position != null) {
			strBuf.append("&position=");
			strBuf.append(utils.URLEncode(gson_position));
		}
		if (labels != null) {
			strBuf.append("&labels=");
			strBuf.append(utils.URLEncode(labels));
		}
		// The waiting dialog is shown before the request, and both callback branches cancel it.
		final WaittingAlertView alert = WaittingAlertView
				.createWaittingAlertView(CreateOrUpdateCircleActivity.this);
		alert.setLoadingText("\u6b63\u5728\u521b\u5efa");
		alert.show();
		// 请求
		Global.getSharedInstance().multiRequest.post_form(strBuf.toString(),
				null, new HttpQueueListener() {
					@Override
					public void http_download_progress(int arg0, int arg1,
							HttpParameter arg2) {
					}

					@Override
					public void http_upload_progress(int arg0, int arg1,
							HttpParameter arg2) {
					}

					@Override
					public void http_callback(HttpQueue arg0,
							HttpResult httpResult, HttpParameter arg2, int arg3) {
						// ret defaults to -100 when the response lacks it, so any response without
						// ret 0 takes the failure branch.
						int errorCode = JsonHelper.getIntForKey(
								httpResult.hjson, "ret", -100);
						// 创建成功后关闭界面
						if (errorCode == 0) {
							alert.cancel();
							CustomToast.showToast("\u521b\u5efa\u6210\u529f", true, false);
							CreateOrUpdateCircleActivity.this.finish();
						}
						else{
							alert.cancel();
							// Shows the server's "error" text when it is present, and a fixed
							// fallback message otherwise.
							CustomToast.showToast(JsonHelper.getStrForKey(httpResult.hjson, "error","\u65e0\u6cd5\u8fde\u63a5\u7f51\u7edc\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5"),false, false);
						}
					}
				}, null, 0);
	}
	//编辑后确认请求
	private void updateUpload() {
		// Sends name, labels and circle_id but no position, in line with the address being locked
		// in update mode.
		String name = create_circle_name.getText().toString();
		String labels = create_circle_category.getText().toString()
				.replace(" ", ",").replace("\uff0c", ",");
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("/circle/info_update.json?&");
		strBuf.append("accessToken=");
		if (name != null) {
			strBuf.append("&name=");
			strBuf.append(utils.URLEncode(name));
		}
		// circle_id was built from getInt, so it holds only an integer and is appended without
		// encoding. It stays null if parsing failed before it was set.
		if (circle_id != null) {
			strBuf.append("&circle_id=");
			strBuf.append(circle_id);
		}
		if (labels != null) {
			strBuf.append("&labels=");
			strBuf.append(utils.URLEncode(labels));
		}
		final WaittingAlertView alert = WaittingAlertView
				.createWaittingAlertView(CreateOrUpdateCircleActivity.this);
		Log.i(TAG, "buffer:" + strBuf.toString());
		alert.setLoadingText("\u6b63\u5728\u63d0\u4ea4");
		alert.show();
		// 请求
		Global.getSharedInstance().multiRequest.post_form(strBuf.toString(),
				null, new HttpQueueListener() {
					@Override
					public void http_download_progress(int arg0, int arg1,
							HttpParameter arg2) {
					}

					@Override
					public void http_upload_progress(int arg0, int arg1,
							HttpParameter arg2) {
					}

					@Override
					public void http_callback(HttpQueue arg0,
							HttpResult httpResult, HttpParameter arg2, int arg3) {
						// Same result handling as createUpload: ret 0 closes the screen, and
						// anything else, including the -100 default, shows the error.
						int errorCode = JsonHelper.getIntForKey(
								httpResult.hjson, "ret", -100);
						// 修改成功后关闭界面
						if (errorCode == 0) {
							alert.cancel();
							CustomToast.showToast("\u4fee\u6539\u6210\u529f", true, false);
							CreateOrUpdateCircleActivity.this.finish();
						}
						else{
							alert.cancel();
							CustomToast.showToast(JsonHelper.getStrForKey(httpResult.hjson, "error","\u65e0\u6cd5\u8fde\u63a5\u7f51\u7edc\uff0c\u8bf7\u7a0d\u5019\u91cd\u8bd5"),false, false);
						}
					}
				}, null, 0);
	}

	// 处理返回的定位信息
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			// Any exception in this block, such as a null data intent when the picker returns
			// nothing, is caught and printed.
			Bundle bundle = data.getExtras();
			// 处理定位信息
			if (requestCode == 100) {
				// 选择poi后返回的Hashmap
				Object poi = bundle.get("poi");
				Log.i(TAG, "poi:" + poi.toString());
				// 得到选择poi后的地址名称，并在创建界面显示
				String name = JsonHelper.getStrForKey(poi, "name", null);
				create_circle_address.setText(name);
				Log.i(TAG, "name:" + name);
				// The poi extra is read as a HashMap whose x and y are BigDecimal and whose poi_id
				// is a String; any other shape throws a ClassCastException, which the catch
				// absorbs.
				HashMap map_temp = (HashMap) poi;
				Log.i(TAG, "x:" + map_temp.get("x"));
				Log.i(TAG, "y:" + map_temp.get("y"));
				Log.i(TAG, "poi_id:" + map_temp.get("poi_id"));
				// 坐标
				BigDecimal x = (BigDecimal) map_temp.get("x");
				BigDecimal y = (BigDecimal) map_temp.get("y");
				String poi_id = (String) map_temp.get("poi_id");
				// 塞入创建请求的位置参数中
				position = new JSONObject();
				position.put("x", x.toString());
				position.put("y", y.toString());
				position.put("name", name);
				position.put("poi_id", poi_id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 以下是清除text的所需
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// The clear icon is visible only while the name holds at least one character; clearing it
		// with the icon hides the icon again through this same callback.
		if (s != null && !TextUtils.isEmpty(s.toString())) {
			create_circle_delete_iv.setVisibility(View.VISIBLE);
		} else {
			create_circle_delete_iv.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters: views are found first, then the intent data fills them, then
		// listeners are attached.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_circle);
		initElement();
		initData();
		setListeners();
	}
}
