/*
 * Lets the user pick a delivery place from a list of points of interest shown under a MyMapView,
 * with both fed from a PoiList model. Location fixes and map drags arrive through LocationChanged
 * and set the model's coordinate. A drag also refreshes the model and marks the result as forced.
 * Picking a list row returns it as "poi" with RESULT_OK. Leaving by back or the title button after
 * a drag returns result code 0 with use_force and the map centre's latitude and longitude.
 */
package com.alvoria.mili.activities.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.SimpleActivity;
import com.alvoria.mili.adapters.LbsAdapter;
import com.alvoria.mili.view.TitleBar;

import location.LocationData;

import model.PoiList;
import model.WIDGET_UID;

public class PoiListActivity extends SimpleActivity implements MyMapViewListener {
	MyMapView mMapView = null;

	public static void choosePoi(final Activity context) {
		

		// Indexes match the dialog items below, so the chosen row's index picks the type string
		// sent in the "type" extra; the caller gets the result under request code 100.
		final String[] types = { "subdistrict", "school", "office", "public" };
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("你希望在哪里交付物品？");
		builder.setItems(new String[] {
				"小区", "学校", "写字楼", "公共场所" },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent dest = new Intent();
						dest.setClass(context, PoiListActivity.class);

						Bundle bundle = new Bundle();
						bundle.putString("type", types[which]);
						dest.putExtras(bundle);

						context.startActivityForResult(dest, 100);
					}
				});
		builder.setNegativeButton(R.string.cancel, null);
		builder.show();
	}
	
	
	/**
	 * Puts an empty bundle so that getExtras in onCreate returns a bundle; "type" then reads as
	 * null.
	 */
	public static void choosePoiWithoutType(final Activity context) {
		
		Intent dest = new Intent();
		dest.setClass(context, PoiListActivity.class);

		Bundle bundle = new Bundle();
		dest.putExtras(bundle);

		context.startActivityForResult(dest, 100);
	}

	@Override
	public void LocationChanged(LocationData coordinate,
			boolean use_force) {
		// model_2 comes from SimpleActivity and is cast to PoiList; calls made before it is set
		// are dropped. Only a drag (use_force) reloads the list, and the flag then stays set for
		// the rest of the activity.
		if (model_2 != null) {
			((PoiList) model_2).setCoordinate(coordinate.longitude,
					coordinate.latitude, coordinate.error_code);
			if (use_force) {
				model_2.refresh(hashCode());
				this.use_force = use_force;
			}
		}
	}
	boolean use_force;
	public void autoGeoClicked(View view) {
		mMapView.autoAnimtoLocation();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	/**
	 * Returns the map centre from getCenterGeo rather than the last fix, because a drag moved the
	 * search point there.
	 */
	void back() {
		Intent intent = new Intent();
		intent.putExtra("use_force", use_force);
		
		if(use_force)
		{
			LocationData data = mMapView.getCenterGeo();
			intent.putExtra("latitude", data.latitude);
			intent.putExtra("longitude", data.longitude);
		}

		setResult(0, intent);
		finish();
	}

	@Override
	protected void initTitleBar() {
		mTitleBar.setCenterText("选择地点");
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();

		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			@Override
			public void clickCallBack(View v, TitleBar.TitleMotionEvent event) {
			}

			@Override
			public void onLeftButtonClick() {
				// Without a drag, only result code 0 is returned, with no data.
				if(use_force)
				{
					back();
				}else{
					setResult(0);
					finish();
				}
				
			}

			@Override
			public void onRightButtonClick() {

			}

		});

	}

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.map_poi_list);
		PullToRefreshListView list = (PullToRefreshListView) findViewById(R.id.list);
		mMapView = (MyMapView) findViewById(R.id.map);
		mMapView.setLongClickable(true);
		mMapView.setBuiltInZoomControls(false);
		mMapView.refresh();

		// The type from the intent becomes sid1 of the widget id that initWith pairs with PoiList
		// and LbsAdapter.
		WIDGET_UID uid = new WIDGET_UID();
		uid.sid1 = getIntent().getExtras().getString("type");
		initWith(PoiList.class.getName(), uid, LbsAdapter.class);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// List positions are one ahead of adapter items, hence position - 1; a null item
				// leaves the activity open.
				Object obj = adapter.getItemJson(position - 1);
				if (obj != null) {
					Intent intent = new Intent();
					intent.putExtra("poi", (java.io.Serializable) obj);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// After a drag, back returns the centre just as the title button does; otherwise the
		// default back handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK && use_force) {
			back();
			ret = true;
		}

		return ret ? ret : super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mMapView.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Location updates and the listener are dropped on stop and restored in onStart.
		mMapView.stop();
		mMapView.listener = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The listener is set before start, so the first fix delivered already reaches this
		// activity.
		mMapView.listener = this;
		mMapView.start();
	}
}
