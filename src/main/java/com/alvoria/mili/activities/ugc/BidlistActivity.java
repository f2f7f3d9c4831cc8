/*
 * Shows the bid list for one object. launch packs the object id, user id, status and stock into
 * the intent. onCreate maps them into a WIDGET_UID and passes it, with the "model.BidList" name
 * and BidListAdapter, to initWith. The title bar text depends on the status.
 */
package com.alvoria.mili.activities.ugc;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.SimpleActivity;
import com.alvoria.mili.adapters.BidListAdapter;
import com.alvoria.mili.view.TitleBar;

import model.WIDGET_UID;

public class BidlistActivity extends SimpleActivity {

	public static void launch(Context context, long object_id, long user_id,int status,int stock){
		Intent intent = new Intent();
		intent.putExtra("object_id", object_id);
		intent.putExtra("user_id", user_id);
		intent.putExtra("status",status);
		intent.putExtra("stock",stock);
		intent.setClass(context, BidlistActivity.class);
		context.startActivity(intent);
	}
	
	private static final String TITLE_FINISHED_NOT = "竞价详情";
	private static final String TITLE_FINISHED = "竞拍赢家";
	/**
	 * Comes from the "status" extra and is 1 when the extra is absent.
	 */
	private int item_status;

	@Override
	protected void initTitleBar() {
		String text;
		// Only status 1 gets the bid-details title; every other value, including 0, gets the
		// winner title.
		if(item_status!=1)
		{
			text = TITLE_FINISHED;
		}
		else
		{
			text = TITLE_FINISHED_NOT;
		}
		mTitleBar.setCenterText(text);
		
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();

		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			@Override
			public void onLeftButtonClick() {
				// Back tells any caller that started this screen for a result that nothing was
				// done.
				BidlistActivity.this.setResult(RESULT_CANCELED);
				BidlistActivity.this.finish();
			}
			@Override
			public void onRightButtonClick() {
			}

			@Override
			public void clickCallBack(View v, TitleBar.TitleMotionEvent event) {

			}
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list_nodivider);

		item_status = getIntent().getIntExtra("status", 1);
		// object_id goes into uid, user_id into cid and stock into uid1. Missing ids become 0 and
		// a missing stock becomes 1.
		WIDGET_UID wuid = new WIDGET_UID();
		wuid.uid = getIntent().getLongExtra("object_id", 0L);
		wuid.cid = getIntent().getLongExtra("user_id", 0L);
		wuid.uid1 =getIntent().getIntExtra("stock", 1);
		initWith("model.BidList", wuid, BidListAdapter.class);
	}
	
	/**
	 * Lets other code reload the list while the pull-to-refresh spinner is shown.
	 */
	public void refresh()
	{
		mPullToRefreshListView.setRefreshing();
		// PullToRefresh 2.1.1's setRefreshing only shows the spinner; the reload is the pull's.
		adapter.refresh();
	}
}
