package com.alvoria.mili.activities;

import android.os.Bundle;
import android.view.View;

import com.alvoria.mili.R;
import com.alvoria.mili.adapters.SearchAdapter;
import com.alvoria.mili.view.TitleBar;

import model.WIDGET_UID;

/**
 * Item search results. The extras title, category_id, keyword, type (sort) and mail (delivery,
 * -1 any) pick the model.ExplorerList(category_id, keyword, type, mail) shown by SearchAdapter.
 */
public class Explorer_Activity extends SimpleActivity {

	@Override
	protected void initTitleBar() {
		mTitleBar.setCenterText(getIntent().getStringExtra("title"));
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			@Override
			public void clickCallBack(View v, TitleBar.TitleMotionEvent event) {
			}

			@Override
			public void onLeftButtonClick() {
				finish();
			}

			@Override
			public void onRightButtonClick() {
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browse);

		// WidgetManager fills ExplorerList(long, String, int, int) from uid, sid1, uid1, uid2.
		Bundle extras = getIntent().getExtras();
		WIDGET_UID uid = new WIDGET_UID();
		uid.uid = extras.getLong("category_id", -1L);
		uid.sid1 = extras.getString("keyword");
		uid.uid1 = extras.getInt("type", 5);
		uid.uid2 = extras.getInt("mail", -1);
		initWith("model.ExplorerList", uid, SearchAdapter.class);
	}
}
