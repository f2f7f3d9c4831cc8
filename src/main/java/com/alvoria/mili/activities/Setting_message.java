/*
 * Lets the user turn six push-notification categories on and off. The list rows are built once in
 * onCreate with titles only. On each resume a Setting widget is refreshed, and its callback copies
 * the integer flags under the "push" key into each row's "checkbox" value. Tapping a row flips
 * that flag locally, redraws the list and posts a one-key JSON object to the server; the reply
 * only shows a toast and does not reload the widget. The row order in getDataSource1, the position
 * checks in the click listener and the argument order of setBid must all agree.
 */
package com.alvoria.mili.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SimpleAdapter;

import com.alvoria.mili.R;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CornerListView;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.WaittingAlertView;

import java.util.ArrayList;
import java.util.HashMap;

import model.Global;
import model.Setting;
import model.Widget;
import model.WidgetListener;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class Setting_message extends MiliBaseActivity implements WidgetListener{

	protected TitleBar mTitleBar;
	private CornerListView mListView1 = null;
	ArrayList<HashMap<String, Object>> map_list1 = null;

	Setting setting;
	SimpleAdapter adapter1;

	class OnItemListSelectedListener implements AdapterView.OnItemClickListener
	{
		public OnItemListSelectedListener() {
		}

		/**
		 * Rows map to keys by position: 0 send, 1 bid, 2 notification, 3 comment, 4 message, 5
		 * timeup. The new value is the opposite of the tapped row's current CheckBox state, so a
		 * checked row sends 0 and an unchecked row sends 1. Positions outside 0 to 5 only trigger
		 * the redraw.
		 */
		public void onItemClick(AdapterView<?> a, View v, int position, long id) {
			if(position==0){
				// The state is read from the clicked row's CheckBox view, not from map_list1, so
				// what is on screen decides the toggle.
				CheckBox ck = (CheckBox) v.findViewById(R.id.checkBox1);
				if(ck.isChecked()){
					map_list1.get(0).put("checkbox", false);
					server_push("{ \"send\": 0 }");
				}else{
					map_list1.get(0).put("checkbox", true);
					server_push("{ \"send\": 1 }");
				}
			}
			else if(position==1){
				CheckBox ck = (CheckBox) v.findViewById(R.id.checkBox1);
				if(ck.isChecked()){
					map_list1.get(1).put("checkbox", false);
					server_push("{ \"bid\": 0 }");
				}else{
					map_list1.get(1).put("checkbox", true);
					server_push("{ \"bid\": 1 }");
				}
			}
			else if(position==2){
				CheckBox ck = (CheckBox) v.findViewById(R.id.checkBox1);
				if(ck.isChecked()){
					map_list1.get(2).put("checkbox", false);
					server_push("{ \"notification\": 0 }");
				}else{
					map_list1.get(2).put("checkbox", true);
					server_push("{ \"notification\": 1 }");
				}
			}
			else if(position==3){
				CheckBox ck = (CheckBox) v.findViewById(R.id.checkBox1);
				if(ck.isChecked()){
					map_list1.get(3).put("checkbox", false);
					server_push("{ \"comment\": 0 }");
				}else{
					map_list1.get(3).put("checkbox", true);
					server_push("{ \"comment\": 1 }");
				}
			}
			else if(position==4){
				CheckBox ck = (CheckBox) v.findViewById(R.id.checkBox1);
				if(ck.isChecked()){
					map_list1.get(4).put("checkbox", false);
					server_push("{ \"message\": 0 }");
				}else{
					map_list1.get(4).put("checkbox", true);
					server_push("{ \"message\": 1 }");
				}
			}
			else if(position==5){
				CheckBox ck = (CheckBox) v.findViewById(R.id.checkBox1);
				if(ck.isChecked()){
					map_list1.get(5).put("checkbox", false);
					server_push("{ \"timeup\": 0 }");
				}else{
					map_list1.get(5).put("checkbox", true);
					server_push("{ \"timeup\": 1 }");
				}
			}
			// Redraws so the adapter rebinds the changed "checkbox" value. The request in
			// server_push runs on its own, and a failed reply does not undo this local change.
			adapter1.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the "push" object from the widget's data and hands each flag to setBid, in setBid's
	 * argument order. A missing key counts as 0 (off).
	 */
	private boolean getCheckboxValue()
	{
		Object root;
		root = setting.getData();
		root = JsonHelper.getJsonForKey(root, "push");

		setBid(JsonHelper.getIntForKey(root,"send", 0), JsonHelper.getIntForKey(root,"bid", 0), JsonHelper.getIntForKey(root,"notification", 0),
				JsonHelper.getIntForKey(root,"comment", 0), JsonHelper.getIntForKey(root,"message", 0), JsonHelper.getIntForKey(root,"timeup", 0));
		
		return false;
	}
	
	/**
	 * Builds the six rows in the fixed order that the click listener and setBid index by. Each
	 * call replaces map_list1, so the adapter built in onCreate relies on this running exactly
	 * once before it.
	 */
	public ArrayList<HashMap<String, Object>> getDataSource1() {
		map_list1 = new ArrayList<HashMap<String, Object>>();
		HashMap<String, Object> map = new HashMap<String, Object>();
		HashMap<String, Object> map1 = new HashMap<String, Object>();
		HashMap<String, Object> map2 = new HashMap<String, Object>();
		HashMap<String, Object> map3 = new HashMap<String, Object>();
		HashMap<String, Object> map4 = new HashMap<String, Object>();
		HashMap<String, Object> map5 = new HashMap<String, Object>();
		
		map.put("table1_title", "送出");
		map1.put("table1_title", "竞拍");
		map2.put("table1_title", "通知");
		map3.put("table1_title", "评论");
		map4.put("table1_title", "私信");
		map5.put("table1_title", "好友新动态");
		
		map_list1.add(map);
		map_list1.add(map1);
		map_list1.add(map2);
		map_list1.add(map3);
		map_list1.add(map4);
		map_list1.add(map5);

		return map_list1;
	}

	protected void initTitleBar(View titleBar) {
		mTitleBar = new TitleBar(this, titleBar);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setCenterText(R.string.setting_message);
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			
			@Override
			public void onRightButtonClick() {
				
			}

			@Override
			public void onLeftButtonClick() {
				setResult(RESULT_CANCELED);
				finish();
			}

			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) {
				
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.setting_message);
		
		View titleBar = findViewById(R.id.title_bar);
		if(titleBar != null) initTitleBar(titleBar);
		
		getDataSource1();
		// Binds "table1_title" to the row title and "checkbox" to the row's CheckBox. Rows have no
		// "checkbox" entry until the first widget callback runs setBid.
		adapter1 = new SimpleAdapter(this, map_list1,
				R.layout.simple_list_item2, new String[] { "table1_title", "checkbox" }, new int[] { R.id.item_title, R.id.checkBox1 });
		mListView1 = (CornerListView) this.findViewById(R.id.list1);
		mListView1.setAdapter(adapter1);
		mListView1.setOnItemClickListener(new OnItemListSelectedListener());
		mListView1.setVerticalScrollBarEnabled(false);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// setting is first created in onResume, so this releases it once, at final teardown.
		setting.release();
		setting = null;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Cancels any refresh tagged with this activity's hashCode and detaches the listener, so
		// widgetCallback is not called while the screen is in the background.
		setting.cancelRefresh(hashCode());
		setting.remove_listener(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The widget is created on the first resume and its listener is dropped in onPause, so callbacks
		// only arrive while the screen is in front.
		if(setting == null)
			setting = (Setting)Global.getSharedInstance().manager.create_widget("model.Setting", null);
		setting.refresh(hashCode());
		setting.add_listener(this);
	}
	
	/**
	 * Sends one changed flag as a URL-encoded JSON string in the "push" query parameter and shows
	 * a progress dialog until the response arrives. For example, unchecking row 1 sends push={
	 * "bid": 0 } in encoded form.
	 */
	void server_push(String push)
	{
		final WaittingAlertView alert = WaittingAlertView.createWaittingAlertView(this);
		alert.setLoadingText("正在提交...");
		alert.show();
		
		String url = "/user/setting_put.json?push=" + utils.URLEncode(push) + "&accessToken=";
		network.RequestQueue queue = Global.getSharedInstance().multiRequest;
		queue.post_form(url, null, new HttpQueueListener() {

			@Override
			public void http_callback(HttpQueue queue, HttpResult result, HttpParameter para, int sequence) {

				// A missing "ret" reads as -100, so a reply without it takes the failure branch.
				// That branch shows the server's "error" text when present, or else a fixed
				// network-retry message.
				int ret = JsonHelper.getIntForKey(result.hjson,"ret", -100);
				if(ret == 0){
					alert.cancel();
					CustomToast.showToast("成功设置", true, false);
				}else{
					alert.cancel();
					CustomToast.showToast(JsonHelper.getStrForKey(result.hjson,"error","无法连接网络，请稍候重试"), false, false);
				}
			}

			@Override
			public void http_download_progress(int n, int total, HttpParameter para) {
				
			}

			@Override
			public void http_upload_progress(int n, int total, HttpParameter para) {
				
			}
		
		}, null, 0);
	}

	/**
	 * Any nonzero value becomes true: send=2 checks row 0, and send=0 unchecks it. This needs
	 * map_list1 to already hold the six rows from getDataSource1.
	 */
	void setBid(int send, int bid, int notification, int comment, int message, int timeup){
		map_list1.get(0).put("checkbox", send == 0 ? false : true);
		map_list1.get(1).put("checkbox", bid == 0 ? false : true);
		map_list1.get(2).put("checkbox", notification == 0 ? false : true);
		map_list1.get(3).put("checkbox", comment == 0 ? false : true);
		map_list1.get(4).put("checkbox", message == 0 ? false : true);
		map_list1.get(5).put("checkbox", timeup == 0 ? false : true);		
	}
	
	public void widgetCallback(Widget widget, int arg0_type, int arg1, String arg2, Object[] arg3)
	{
		// Only type-0 events from this screen's own setting widget reload the checkboxes; other
		// widgets and event types are ignored.
		if(widget == setting && arg0_type == 0)
		{
			getCheckboxValue();
			adapter1.notifyDataSetChanged();
		}
	}
}
