/*
 * Searches for circles by keyword and returns the one the user taps. SimpleActivity's list,
 * adapter and model_2 are wired up with SearchCircleList. A hidden header row offers to create a
 * new circle, and changeCreateViewState shows or hides it. Tapping an item records it in
 * SharedPreferences, hands it to NewPublishActivity and returns it as the "poi" result before
 * finishing.
 */
package com.alvoria.mili.activities.circle;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.SimpleActivity;
import com.alvoria.mili.activities.publish.NewPublishActivity;
import com.alvoria.mili.adapters.SearchCircleAdapter;
import com.alvoria.mili.view.TitleBar;

import java.io.Serializable;

import model.SearchCircleList;
import model.WIDGET_UID;

/**
 * 搜索圈子的界面
 * 可从这里进入创建圈子。
 *
 */
public class SearchCircleActivity extends SimpleActivity implements ICircleCreate{
	
	/**
	 * Starts true because onCreate adds the header to the list straight away, even though the
	 * header is hidden at first.
	 */
	private boolean hasHeader = true;

	private View mCreateCircleView;
	public LinearLayout map_circle_create_circle;

	/**
	 * Packs the keyword, coordinates and error code into extras, and onCreate reads them back
	 * under the same keys.
	 */
	public static void launch(Context context, String keyword,double px,double py,int error_code) {
		Intent intent = new Intent();
		Bundle b = new Bundle();
		b.putString("keyword", keyword);
		b.putDouble("px", px);
		b.putDouble("py", py);
		b.putInt("error_code", error_code);
		intent.setClass(context, SearchCircleActivity.class);
		intent.putExtras(b);
		context.startActivity(intent);
	}
	
	/**
	 * show true shows the header. False hides it and removes it from the list. Showing it again
	 * adds the view back to the list if it was removed.
	 */
	@Override
	public void changeCreateViewState(boolean show) {
		int mVisible = (show) ? View.VISIBLE : View.GONE;
		mCreateCircleView.setVisibility(mVisible);
		if (mVisible == View.GONE) {
			hasHeader = false;
			listView.removeHeaderView(mCreateCircleView);
		} else {
			if (!hasHeader) {
				listView.addHeaderView(mCreateCircleView);
			}
			hasHeader = true;
		}
	}
	
	@Override
	protected void initTitleBar() {
		mTitleBar.setCenterText("\u9009\u62e9\u5708\u5b50");
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {

					@Override
					public void clickCallBack(View v, TitleBar.TitleMotionEvent actionID) {
					}

					@Override
					public void onLeftButtonClick() {
						// Leaving through the back button returns RESULT_CANCELED with no data.
						setResult(RESULT_CANCELED);
						SearchCircleActivity.this.finish();
					}

					@Override
					public void onRightButtonClick() {

					}
					
				});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circlelist);
		double px = getIntent().getExtras().getDouble("px");
		double py = getIntent().getExtras().getDouble("py");
		String keyword = getIntent().getExtras().getString("keyword");
		int error_code = getIntent().getExtras().getInt("error_code");
		WIDGET_UID uid = new WIDGET_UID();
		// The keyword travels to the model through sid1 of the widget id.
		uid.sid1 = keyword;
		initWith("model.SearchCircleList",uid,SearchCircleAdapter.class);
		// The header is inflated with no parent, and it stays hidden until
		// changeCreateViewState(true) is called.
		mCreateCircleView = getLayoutInflater().inflate(R.layout.layout_create_circle, null);
		mCreateCircleView.setVisibility(View.GONE);
		listView.addHeaderView(mCreateCircleView);
		mPullToRefreshListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parentView, View v,
					int index, long id) {
				// 没有创建圈子的头部时少一个偏移
				int realIndex = (hasHeader) ? index - 2 : index - 1;
				// With the create header present, list position 2 maps to adapter item 0; without
				// it, position 1 does.
				Object hData = adapter.getItemJson(realIndex);
				if(hData != null){
					// Keeps the two most recent picks: the old "last" value moves to "previous",
					// and the new item becomes "last". The default is "" when nothing has been
					// stored yet.
					String json = getSharedPreferences("circlelist", MODE_PRIVATE).getString("last", "");
					getSharedPreferences("circlelist", MODE_PRIVATE).edit().putString("previous", json).putString("last", hData.toString()).commit();
					Intent intent = new Intent();
					intent.putExtra("poi", (Serializable) hData);
					try {
						NewPublishActivity.showLocationBySearch(hData);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The result is still set if showLocationBySearch throws, because that
					// exception is only printed.
					setResult(RESULT_OK, intent);
					SearchCircleActivity.this.finish();
				}
			}
		});
		mCreateCircleView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the circle form in create mode; this screen stays open underneath.
				Intent intent=new Intent(SearchCircleActivity.this,CreateOrUpdateCircleActivity.class);
				intent.putExtra("type", "create");
				startActivity(intent);
			}
		});
		((SearchCircleList) model_2).setCoordinate(px, py, keyword,error_code);
		if (model_2 != null) {
			((SearchCircleList) model_2).setContext(this);
			// The model gets this activity as its context and refreshes with this activity's hash
			// code.
			model_2.refresh(this.hashCode());
		}
		
	}
}
