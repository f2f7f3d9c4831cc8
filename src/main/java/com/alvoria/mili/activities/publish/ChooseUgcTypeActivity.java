/*
 * Shows a list of categories and hands the tapped one back to the calling screen. The list is
 * filled through initWith with "model.UgcTypeList" and UgcTypeAdapter. A tap returns the item as
 * the "type" extra with RESULT_OK, and the title bar's back button returns RESULT_CANCELED.
 */
package com.alvoria.mili.activities.publish;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.SimpleActivity;
import com.alvoria.mili.adapters.UgcTypeAdapter;
import com.alvoria.mili.view.TitleBar;

import java.io.Serializable;

public class ChooseUgcTypeActivity extends SimpleActivity {
	
	public static void chooseType(Activity activity){
		Intent intent = new Intent();
		intent.setClass(activity, ChooseUgcTypeActivity.class);
		// Request code 102 is what the caller's onActivityResult must match to pick up the chosen
		// type.
		activity.startActivityForResult(intent, 102);
	}
	
	@Override
	protected void initTitleBar() {
		mTitleBar.setCenterText(R.string.category);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			
			@Override
			public void onLeftButtonClick() {
				setResult(RESULT_CANCELED);
				finish();
			}

			@Override
			public void onRightButtonClick() {
			}

			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent event) {
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_simple_list);
		super.onCreate(savedInstanceState);
		
		initWith("model.UgcTypeList", null, UgcTypeAdapter.class);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position is shifted down by one, so position 1 reads adapter item 0;
				// when the item is null the tap does nothing and the screen stays open.
				Object object = adapter.getItemJson(position-1);
				if(object != null){
					Intent i = new Intent();
					i.putExtra("type", (Serializable)object);
					setResult(RESULT_OK, i);
					finish();
					
					String.valueOf(1);
				}
			}
		});
		
	}
}
