/*
 * Lists the transaction history on the shared list screen from SimpleActivity. onCreate binds a
 * MiliHistory widget model and JournalAccountAdapter through initWith, then asks the model to
 * refresh, keyed by this activity's hash code. The title bar shows a fixed caption and only a back
 * button, which finishes with RESULT_CANCELED.
 */
package com.alvoria.mili.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;

import com.alvoria.mili.R;
import com.alvoria.mili.adapters.JournalAccountAdapter;
import com.alvoria.mili.view.TitleBar;

import model.WIDGET_UID;

public class JournalAccountActivity extends SimpleActivity {

	@Override
	protected void initTitleBar() {
		mTitleBar.setCenterText("交易流水");
		mTitleBar.hideRight();

		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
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
			public void clickCallBack(View viewOringin,
					TitleBar.TitleMotionEvent titleMotionEvent) {
			}

		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_simple_list);

		initWith("model.MiliHistory", new WIDGET_UID(), JournalAccountAdapter.class);

		model_2.refresh(this.hashCode());

		// A null divider removes the separator lines, and the transparent selector hides the press
		// highlight on rows.
		mPullToRefreshListView.getRefreshableView().setDivider(null);
		mPullToRefreshListView.getRefreshableView().setSelector((new ColorDrawable(Color.TRANSPARENT)));
	}

}
