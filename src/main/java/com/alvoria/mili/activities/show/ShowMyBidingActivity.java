/*
 * Shows the current account's items in a grid from the "model.UserItemList" model, keyed by the
 * account uid with uid1 set to 0. The type filter "5" is set before the first refresh so the
 * initial load already uses it. ShowListActivity opens this screen with request code 110. When a
 * screen started from here returns result code 110, this activity passes 110 back and closes, so
 * the list screen refreshes.
 */
package com.alvoria.mili.activities.show;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.SimpleActivity;
import com.alvoria.mili.adapters.ShowMyBidingAdapter;
import com.alvoria.mili.view.TitleBar;

import model.Global;
import model.UserItemList;
import model.WIDGET_UID;

public class ShowMyBidingActivity extends SimpleActivity {

	@Override
	protected void initTitleBar() {
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setCenterText(R.string.show_bidding_list_title);
		mTitleBar
				.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {

					@Override
					public void onRightButtonClick() {
					}

					@Override
					public void onLeftButtonClick() {
						ShowMyBidingActivity.this.setResult(RESULT_CANCELED);
						ShowMyBidingActivity.this.finish();
					}

					@Override
					public void clickCallBack(View v, TitleBar.TitleMotionEvent event) {
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 110 is forwarded; any other result leaves this screen open.
		if(resultCode == 110){
			setResult(110);
			ShowMyBidingActivity.this.finish();
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_grid);
		WIDGET_UID uid = new WIDGET_UID();
		uid.uid = Global.getSharedInstance().getAccount().getUid();
		uid.uid1 = 0;
		initWith("model.UserItemList", uid, ShowMyBidingAdapter.class);
		((UserItemList) model_2).setTypes("5");
		model_2.refresh(hashCode());
	}

	@Override
	public void onResume() {
		super.onResume();
		// The background view is taken from the layout set in onCreate. The null check skips the
		// assignment when initWith has left no adapter.
		if (adapter != null)
			adapter.background = (ImageView) findViewById(R.id.backgroundImageView);
	}

}
