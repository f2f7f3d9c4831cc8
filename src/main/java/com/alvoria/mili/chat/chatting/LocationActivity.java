/*
 * Shows a map, asks the Baidu location client for a position fix, and hands the first fix's
 * coordinates and address back to the caller. onCreate sets up the title bar and then the map, and
 * starts locating. MyLocationListenner takes the first non-null fix. It moves the map there, fills
 * the shared fields mX, mY and mAddress, and stops locating. The right title button returns those
 * fields only once mAddress is set, and the left button cancels. The remaining lifecycle callbacks
 * forward to the MapView, and onPause and onResume also report to the analytics agent.
 */
package com.alvoria.mili.chat.chatting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.BDNotifyListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.alvoria.mili.R;
import com.alvoria.mili.chat.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

public class LocationActivity extends Activity {

	/**
	 * Result extra keys: x carries the longitude and y the latitude, both as doubles in the bd09ll
	 * coordinates requested below.
	 */
	public static final String EXTRA_X = "x";
	public static final String EXTRA_Y = "y";
	public static final String EXTRA_ADDRESS = "address";

	private ProgressBar mProgressBar;
	private TextView mTxtAddress;

	/**
	 * These stay 0 and null until the first fix arrives, and the null address is what the confirm
	 * button checks to tell that no fix exists yet.
	 */
	private double mX = 0, mY = 0;
	private String mAddress = null;

	protected TitleBar mTitleBar;

	MapView mMapView = null;

	MyLocationOverlay mLocationOverlay = null;
	LocationClient mLocClient = null;
	/**
	 * Created with the activity so that initMapView registers, and stopLocating unregisters, the
	 * same listener instance.
	 */
	public MyLocationListenner myListener = new MyLocationListenner();
	public NotifyLister mNotifyer = null;
	LocationData locData = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before content is added, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);

		View title = findViewById(R.id.title_bar);
		initTitle(title);
		
		initMapView();
	}

	private void initMapView() {
		mMapView = (MapView) findViewById(R.id.bmapView);
		mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		mNotifyer = new NotifyLister();
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix about every 1000 ms, but the listener stops the client after the first
		// non-null one.
		option.setScanSpan(1000);
		option.setPoiExtraInfo(true);
		// Requests address information with the fix, which the listener reads through getAddrStr.
		option.setAddrType("all");
		mLocClient.setLocOption(option);
		mLocClient.start();

		mMapView.getController().setZoom(14);
		mMapView.getController().enableClick(true);

		mLocationOverlay = new MyLocationOverlay(mMapView);
		// One LocationData object is shared by the overlay and the listener, which overwrites its
		// fields on each fix and sets it on the overlay again.
		locData = new LocationData();
		mLocationOverlay.setData(locData);
		mMapView.getOverlays().add(mLocationOverlay);
		mLocationOverlay.enableCompass();
		mMapView.refresh();
		
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar_address);
		mTxtAddress = (TextView) findViewById(R.id.txt_loading);
	}
	
	/**
	 * Runs after the first fix and again in onDestroy.
	 */
	private void stopLocating() {
		mLocClient.unRegisterLocationListener(myListener);
        mLocClient.stop();
	}
	
	protected void initTitle(View titleView) {
		mTitleBar = new TitleBar(null, this, titleView);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.setRightButtonText(R.string.ok);
		mTitleBar.setCenterText(R.string.send);
		mTitleBar.setTitleBarButtonClickListener(
				new TitleBar.TitleBarButtonClickListener() {

					@Override
					public void onRightButtonClick() {
						// A null address means no fix has arrived yet, so the user is told the
						// location has not succeeded and the screen stays open.
						if(mAddress == null) {
							Toast.makeText(LocationActivity.this, "定位尚未成功", Toast.LENGTH_SHORT).show();
						} else {
							Intent data = new Intent();
							data.putExtra(EXTRA_X, mX);
							data.putExtra(EXTRA_Y, mY);
							data.putExtra(EXTRA_ADDRESS, mAddress);
							// The caller gets RESULT_OK with all three extras, read back through
							// the EXTRA_ keys.
							setResult(Activity.RESULT_OK, data);
							finish();
						}
					}

					@Override
					public void onLeftButtonClick() {
						// Back returns RESULT_CANCELED with no data.
						setResult(Activity.RESULT_CANCELED);
						finish();
					}
		});
	}
	
	/**
	 * 定位监听，收到位置后更新地图和地址显示，然后停止定位
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Null fixes are ignored and locating keeps running, so a later fix can still complete
			// the screen.
			if (location != null) {

				locData.latitude = location.getLatitude();
				locData.longitude = location.getLongitude();
				locData.direction = 2.0f;
				locData.accuracy = location.getRadius();
				locData.direction = location.getDerect();

				String str = String.format("before: lat: %f lon: %f",
						location.getLatitude(), location.getLongitude());
				Log.d("loctest", str);
				mLocationOverlay.setData(locData);
				mMapView.refresh();
				// 设置缩放比例
				mMapView.getController().setZoom(16);
				// GeoPoint takes integer microdegrees, so degrees are scaled by 1e6 and truncated:
				// a latitude of 39.9151234 becomes 39915123.
				mMapView.getController().animateTo(
						new GeoPoint((int) (locData.latitude * 1e6),
								(int) (locData.longitude * 1e6)), null);
				
				// x is the longitude and y the latitude, matching the EXTRA_X and EXTRA_Y result
				// keys.
				mX = location.getLongitude();
				mY = location.getLatitude();
				
				// Setting the address is what lets the confirm button return a result, and the
				// loading spinner is hidden at the same time.
				mAddress = location.getAddrStr();
				mTxtAddress.setText(mAddress);
				mProgressBar.setVisibility(View.GONE);
				
				// One fix is enough, and unregistering here stops any later fix from overwriting
				// the values the user sees.
				stopLocating();
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * Created in initMapView but its callback does nothing.
	 */
	public class NotifyLister extends BDNotifyListener {
		@Override
		public void onNotify(BDLocation mlocation, float distance) {
		}
	}
	
	@Override
	protected void onDestroy() {
		// Locating is stopped and the map released before the activity itself is torn down.
		stopLocating();
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The MapView needs each pause and resume passed on, and the analytics pause and resume
		// calls pair up to time the session.
		mMapView.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

}
