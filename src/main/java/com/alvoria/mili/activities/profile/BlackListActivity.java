/*
 * Shows the user's blacklist in a pull-to-refresh list backed by a model.BlackList widget, and
 * lets the user unblock an entry. Tapping a row opens a confirm dialog. Confirming posts
 * blacklist_delete for that user id and shows a waiting view while the request runs. On a ret of 0
 * the callback removes the row from the model and refreshes the adapter.
 */
package com.alvoria.mili.activities.profile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.SimpleActivity;
import com.alvoria.mili.adapters.BlackListAdapter;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.WaittingAlertView;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class BlackListActivity extends SimpleActivity {

	// 跳转到黑名单列表
	public static void launch(final Context ctx) {
		Intent intentRelation = new Intent();
		intentRelation.setClass(ctx, BlackListActivity.class);
		ctx.startActivity(intentRelation);
	}
	
	@Override
	protected void initTitleBar() {
		mTitleBar.setCenterText("黑名单");
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {

			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) {
			}

			@Override
			public void onLeftButtonClick() {
				BlackListActivity.this.setResult(RESULT_CANCELED);
				BlackListActivity.this.finish();
			}

			@Override
			public void onRightButtonClick() {	
			
			}
        });
	}
	/**
	 * Waiting dialog shown while an unblock request runs; the request callback closes it and
	 * clears this field.
	 */
	WaittingAlertView mWaittingAlertView = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list);
		// Binds the list to a model.BlackList widget with BlackListAdapter; model_2 and adapter
		// used below are inherited fields.
		initWith("model.BlackList",null,BlackListAdapter.class);
		
		PullToRefreshListView list = (PullToRefreshListView)this.findViewById(R.id.list);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Positions are shifted down by one to get the adapter index, e.g. position 1 maps
				// to item 0.
				final int index = position - 1;
				final Object json = adapter.getItemJson(index);
					
				// With no item at that index the tap is ignored.
				if(json != null){
					AlertDialog.Builder alert = new AlertDialog.Builder(BlackListActivity.this);
					alert.setTitle("解除拉黑");
						alert.setPositiveButton("解除",
					    new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int whichButton) {					    	
					    	// A missing user_id reads as 0, and then no request is sent.
					    	long user_id = JsonHelper.getLongForKey(json, "user_id", 0);
							if (user_id != 0) {
								String url = "/user/blacklist_delete.json?user_id=" + user_id + "&accessToken="; 
								HttpParameter param = new HttpParameter();
								// The row index and JSON travel in HttpParameter, so the callback
								// gets the values from this tap.
								param.arg0 = index;
								param.arg4 = user_id;
								param.obj = json;
								
								mWaittingAlertView=WaittingAlertView.createWaittingAlertView(BlackListActivity.this);
								mWaittingAlertView.setLoadingText("正在解除拉黑");
								mWaittingAlertView.show();
																
								Global.getSharedInstance().multiRequest.post_form(url,null, new HttpQueueListener() {
									
									@Override
									public void http_callback(HttpQueue queue, HttpResult info,HttpParameter param, int tag) {
										mWaittingAlertView.cancel();
										mWaittingAlertView=null;
										// A missing ret defaults to -100, so only an explicit 0
										// counts as success.
										if(JsonHelper.getIntForKey(info.hjson, "ret",-100)==0)
										{
									        // Removes the row by the index captured when it was
									        // tapped.
									        model_2.remove_row(param.arg0);
									        adapter.notifyDataSetChanged();
											// The confirmation toast appears only when the entry
											// has a nick.
											String nickName = JsonHelper.getStrForKey(param.obj, "nick", null);
											if (nickName != null)
											{
												String postback=String.format("你已将%s解除黑名单", nickName);
												CustomToast.showToast(postback, true, false);
											}
										}
										else
										{
											// Shows the server's error text, or a default
											// network-failure message when the response has none.
											CustomToast.showToast(JsonHelper.getStrForKey(info.hjson, "error","无法连接网络，请稍后重试"),false, false);
		
										}
									}		
									@Override
									public void http_download_progress(int pos, int size,	HttpParameter param) {}
									@Override
									public void http_upload_progress(int pos, int size,	HttpParameter param) {}
								}, param,0);
							}
					    }
					});
					 
					alert.setNegativeButton("取消", null);
					alert.show();	
				}
			}
		});
		
	}
}
