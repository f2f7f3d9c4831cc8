/*
 * Shows one fixed point on a Baidu map under a title bar that carries the point's name. launch
 * packs "name", "px" and "py" into the intent extras. onCreate sets the layout, then initTitle
 * reads the name and initMapView reads the coordinates. initMapView centres the map on the point
 * and adds an overlay with a single marker there. The lifecycle callbacks pass pause, resume,
 * save, restore and destroy on to the MapView, each guarded by a null check.
 */
package com.alvoria.mili.activities.ugc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.alvoria.mili.R;
import com.alvoria.mili.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

public class SellerLocationActivity extends Activity {
	protected TitleBar mTitleBar;
	private String mName;

	/**
	 * Hold the "px" and "py" extras; px becomes the second GeoPoint argument and py the first, in
	 * both initMapView and MyOverlay.createItem.
	 */
	private double mX = 0;
	private double mY = 0;

	MapView mMapView = null;
	LocationClient mLocClient = null;
	LocationData locData = null;

	/**
	 * An overlay that always reports exactly one item, built on first request and cached after
	 * that.
	 */
	private class MyOverlay extends ItemizedOverlay<OverlayItem> {
		private OverlayItem mMarker = null;

		public MyOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker);
			// The constructor is only called after initMapView has read mX and mY, so the marker
			// point comes from the intent values and not from the initial zeros.
			populate();
		}

		@Override
		public OverlayItem createItem(int i) {
			if (mMarker == null) {
				// Degrees are scaled by 1E6 and the int cast truncates the rest; for example
				// 116.4041234 becomes 116404123.
				GeoPoint mPointLatLon = new GeoPoint((int) (mY * 1E6),
						(int) (mX * 1E6));
				OverlayItem item = new OverlayItem(mPointLatLon, "marker", "");
				item.setMarker(getResources().getDrawable(
						R.drawable.global_object_icon));
				mMarker = item;

			}
			return mMarker;
		}

		@Override
		public int size() {
			// The size is fixed at 1, so createItem ignores its index and always returns the same
			// cached item.
			return 1;
		}

		@Override
		public boolean onTap(GeoPoint point, MapView mapView) {
			// Returning false leaves taps on the bare map unhandled, while onTap(int) returns true
			// to consume taps on the marker without any action.
			return false;
		}

		@Override
		public boolean onTap(int i) {
			return true;
		}
	}

	private void initMapView() {

		// getExtras() must be non-null, which holds when the activity is started through launch; a
		// missing key reads as 0.0.
		mX = this.getIntent().getExtras().getDouble("px");
		mY = this.getIntent().getExtras().getDouble("py");
		GeoPoint point = new GeoPoint((int) (mY * 1E6), (int) (mX * 1E6));
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapView.setBuiltInZoomControls(true);
		MapController mMapController = mMapView.getController();
		mMapController.setCenter(point);
		mMapController.setZoom(14);
		Drawable marker = getResources().getDrawable(
				R.drawable.global_object_icon);
		// Without bounds the drawable has zero size and would not appear as the default marker.
		marker.setBounds(0, 0, marker.getIntrinsicWidth(),
				marker.getIntrinsicHeight());
		MyOverlay myOverlay = new MyOverlay(marker, mMapView);
		// The overlay list is cleared first, so only this single-marker overlay is shown.
		mMapView.getOverlays().clear();
		mMapView.getOverlays().add(myOverlay);
		// The map is redrawn so the new overlay appears at once.
		mMapView.refresh();

	}

	/**
	 * The keys written here must match the ones read in initTitle and initMapView.
	 */
	public static void launch(Context context, String name, double px, double py) {
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("name", name);
		bundle.putDouble("px", px);
		bundle.putDouble("py", py);
		intent.setClass(context, SellerLocationActivity.class);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

	protected void initTitle(View view) {
		mTitleBar = new TitleBar(this, view);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mName = this.getIntent().getExtras().getString("name");
		mTitleBar.setCenterText(mName);
		mTitleBar
				.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {

					@Override
					public void onLeftButtonClick() {
						// Pressing the title's back button and pressing the hardware back key both
						// end the activity with RESULT_CANCELED.
						SellerLocationActivity.this.setResult(RESULT_CANCELED);
						SellerLocationActivity.this.finish();
					}

					@Override
					public void onRightButtonClick() {

					}

					@Override
					public void clickCallBack(View v, TitleBar.TitleMotionEvent event) {

					}
				});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView, so this call
		// comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_seller_location);
		initTitle(findViewById(R.id.title_bar));
		initMapView();
	}

	@Override
	protected void onDestroy() {
		// The reference is set to null after destroy, so any later callback skips the map.
		if (mMapView != null) {
			mMapView.destroy();
			mMapView = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.setResult(RESULT_CANCELED);
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * The map is paused before the activity, and the analytics session is closed for this screen.
	 */
	protected void onPause() {
		if (mMapView != null) {
			mMapView.onPause();
		}
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * The MapView restores its own state from the same bundle that onSaveInstanceState filled.
	 */
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (mMapView != null) {
			mMapView.onRestoreInstanceState(savedInstanceState);
		}
	}

	protected void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (mMapView != null) {
			mMapView.onSaveInstanceState(outState);
		}
	}
}
