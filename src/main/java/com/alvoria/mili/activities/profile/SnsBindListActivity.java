/*
 * Shows the model.SnsList widget through SnsBindAdapter using SimpleActivity's initWith, under a
 * title bar whose only action is back, and refreshes the widget on every resume.
 */
package com.alvoria.mili.activities.profile;

import android.os.Bundle;
import android.view.View;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.SimpleActivity;
import com.alvoria.mili.adapters.SnsBindAdapter;
import com.alvoria.mili.view.TitleBar;

import model.Global;
import model.SnsList;

public class SnsBindListActivity extends SimpleActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_simple_list_nodivider);
		// The content view is set first; initWith then receives the widget name, a null uid and
		// the adapter class.
		initWith("model.SnsList", null, SnsBindAdapter.class);
	}
	
	@Override
	protected void initTitleBar() {
		mTitleBar.setCenterText("社交网络账号");
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			@Override
			public void clickCallBack(View v, TitleBar.TitleMotionEvent motionEvent) {
			}

			@Override
			public void onLeftButtonClick() {
				setResult(RESULT_CANCELED);
				finish();
			}
			@Override
			public void onRightButtonClick() {
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Each resume gets a model.SnsList widget from the global manager with the same null uid
		// as initWith, and refreshes it tagged with this activity's hashCode.
		SnsList model = (SnsList)Global.getSharedInstance().manager.create_widget("model.SnsList", null);
		model.refresh(hashCode());
	}
}
