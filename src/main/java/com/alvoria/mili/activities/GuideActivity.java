/*
 * Shows a three-page swipeable guide and then sends the user to the dashboard. onCreate binds a
 * drawable to each page view inside the slide layout. It then wires three exits to
 * gotoDashBoardView: the start button on the last page, a tap anywhere on that page, and sliding
 * past the end. The back key is swallowed, so the guide can only be left forward.
 */
package com.alvoria.mili.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.alvoria.mili.R;
import com.alvoria.mili.view.SlideLayout;

import java.util.ArrayList;

public class GuideActivity extends MiliBaseActivity {

	private ArrayList<View> mListPage = new ArrayList<View>();

	/**
	 * 立即进入产品前页面
	 */
	private void gotoDashBoardView() {
		// Starts the dashboard and then finishes this screen, so pressing back from the dashboard
		// does not come back to the guide.
		Intent intent = new Intent();
		intent.setClass(this, DashboardActivity.class);
		startActivity(intent);

		finish();
	}

	private void setGuidePage(View v, int imgid, SlideLayout slide) {
		if (v != null) {
			// A page is recorded only when its view exists; a missing layout id is skipped instead
			// of throwing.
			mListPage.add(v);
			ImageView imgPage = (ImageView) v.findViewById(R.id.img_guide);
			imgPage.setImageResource(imgid);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide);

		SlideLayout slideLayout = (SlideLayout) findViewById(R.id.slider_layout);

		setGuidePage(findViewById(R.id.layout_page1), R.drawable.start11,
				slideLayout);
		setGuidePage(findViewById(R.id.layout_page2), R.drawable.start12,
				slideLayout);

		View page3 = findViewById(R.id.layout_page3);
		setGuidePage(page3, R.drawable.start13, slideLayout);

		page3.setClickable(true);
		ImageButton btn = (ImageButton) page3.findViewById(R.id.guide_start_btn);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gotoDashBoardView();
			}
		});

		page3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				gotoDashBoardView();
			}
		});

		slideLayout
				.setOnScreenSliderListener(new SlideLayout.OnScreenSlideListener() {

					@Override
					public void onSlideTo(int number) {

					}

					@Override
					public void onSlideOverTheEnd() {
						gotoDashBoardView();
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the back key so the guide cannot be dismissed; every other key falls through to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK)
			return true;
		return super.onKeyDown(keyCode, event);
	}

}
