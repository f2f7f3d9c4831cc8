/*
 * Lists notifications from the "model.MessageCenterList" model, built with sid1 "show", and opens
 * the detail screen for a show when its row is tapped. The tapped row's "show_info" object
 * supplies the show_id and user_id passed to ShowFinalActivity, with 0 used for a missing key.
 */
package com.alvoria.mili.activities.show;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.SimpleActivity;
import com.alvoria.mili.adapters.ShowNotificationListAdapter;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.TitleBar;

import model.WIDGET_UID;

public class ShowNotificationListActivity extends SimpleActivity {

	@Override
	protected void initTitleBar() {
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setCenterText(R.string.show_notification_title);
		mTitleBar
				.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {

					@Override
					public void onRightButtonClick() {
					}

					@Override
					public void onLeftButtonClick() {
						ShowNotificationListActivity.this
								.setResult(RESULT_CANCELED);
						ShowNotificationListActivity.this.finish();
					}

					@Override
					public void clickCallBack(View v, TitleBar.TitleMotionEvent event) {
					}
				});
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list);
		WIDGET_UID uid = new WIDGET_UID();
		uid.sid1 = "show";
		initWith("model.MessageCenterList", uid, ShowNotificationListAdapter.class);
		model_2.refresh(hashCode());
		
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row positions are shifted down by one, so row 1 reads list[0], matching a list
				// view that counts one row ahead of the model's items.
				Object show_info = JsonHelper.getJsonForKey(
						model_2.list[position - 1], "show_info");
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				// Both ids default to 0 when show_info lacks them, or when the row has no
				// show_info.
				bundle.putLong("show_id",
						JsonHelper.getLongForKey(show_info, "show_id", 0));
				bundle.putLong("user_id",
						JsonHelper.getLongForKey(show_info, "user_id", 0));
				intent.putExtras(bundle);
				intent.setClass(ShowNotificationListActivity.this,
						ShowFinalActivity.class);
				startActivity(intent);
			}
		});
	}

}
