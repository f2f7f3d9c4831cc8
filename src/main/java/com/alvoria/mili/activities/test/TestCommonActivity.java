/*
 * Shows the test_common_activity layout and nothing else; launch starts it from any Activity with
 * no extras, and onCreate only sets that content view.
 */
package com.alvoria.mili.activities.test;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.MiliBaseActivity;

public class TestCommonActivity extends MiliBaseActivity{

	public static void launch(Activity activity){
		Intent intent = new Intent(activity,TestCommonActivity.class);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.test_common_activity);



	}
}
