/*
 * Shows the user's position on a Baidu map and reports positions to a MyMapViewListener. start
 * registers the view with the shared location service, which delivers fixes to LocationChanged. A
 * good fix is converted to map coordinates and drawn by a location overlay created on the first
 * such fix. While auto-follow is on, the map animates to each fix. A drag turns auto-follow off,
 * and on release the map centre, converted back by getCenterGeo, goes to the listener with
 * use_force true.
 */
package com.alvoria.mili.activities.map;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.utils.CoordinateConver;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import location.LocationListener;

import model.Global;

@SuppressLint("HandlerLeak")
public class MyMapView extends MapView implements LocationListener {
	LocationData locData;
	MyLocationOverlay myLocationOverlay;
	/**
	 * While true, each good fix recentres the map and is forwarded to the listener; a drag clears
	 * it, and only autoAnimtoLocation sets it again.
	 */
	boolean autoAmitoLocation = true;
	public MyMapViewListener listener;

	MapController mMapController;
	/**
	 * first records whether the one-time zoom to level 18 has been applied; moving is true from a
	 * drag's first move event until its up or cancel.
	 */
	boolean first, moving = false;

	public MyMapView(Context context) {
		super(context);
	}

	public MyMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void LocationChanged(location.LocationData coordinate) {
		// Only fixes with error_code 0 update the overlay and map; others skip straight to the
		// listener notification below.
		if (coordinate.error_code == 0) {
			if (locData == null)
				locData = new LocationData();
			locData.latitude = coordinate.latitude;
			locData.longitude = coordinate.longitude;
			locData.direction = 2.0f;
			locData.accuracy = coordinate.accuracy;
			locData.direction = coordinate.direction;

			// 转换
			GeoPoint p = new GeoPoint((int) (locData.latitude * 1e6),
					(int) (locData.longitude * 1e6));
			// The fix is scaled to integer micro-degrees for GeoPoint (39.9 becomes 39900000),
			// converted by fromGcjToBaidu, and scaled back, so the overlay and map get the
			// converted position.
			p = CoordinateConver.fromGcjToBaidu(p);
			locData.latitude = p.getLatitudeE6() / 1e6;
			locData.longitude = p.getLongitudeE6() / 1e6;

			// The overlay and controller are created together on the first good fix, so code that
			// checks locData before using them finds them set.
			if (myLocationOverlay == null) {
				myLocationOverlay = new MyLocationOverlay(this);

				// 设置定位数据
				myLocationOverlay.setData(locData);
				// 添加定位图层
				getOverlays().add(myLocationOverlay);

				mMapController = getController();

			}

			myLocationOverlay.setData(locData);
			refresh();

			if (autoAmitoLocation) {
				if (!first) {
					first = true;
					mMapController.setZoom(18);
				}
				// animateTo gets a message from mHandler, whose sendMessageAtTime returns false
				// without queuing it, so no completion message is ever handled.
				mMapController.animateTo(new GeoPoint((int) (locData.latitude * 1e6),
						(int) (locData.longitude * 1e6)), mHandler.obtainMessage());
			}
		}

		// This runs for failed fixes too, but not during a drag or while auto-follow is off, so a
		// dragged centre is not overwritten by a fix.
		if (!moving && autoAmitoLocation && listener != null) {
			listener.LocationChanged(coordinate, false);
		}
	}

	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

		}

		public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
			return false;
		};
	};

	/**
	 * Turns following back on and, if a fix already exists, moves the overlay and map to it
	 * without waiting for the next fix.
	 */
	public void autoAnimtoLocation() {
		autoAmitoLocation = true;
		if (locData != null) {
			myLocationOverlay.setData(locData);
			refresh();
			mMapController.animateTo(new GeoPoint((int) (locData.latitude * 1e6),
					(int) (locData.longitude * 1e6)), null);
		}
	}

	/**
	 * Inverts fromGcjToBaidu numerically. It starts from the centre minus the conversion's offset
	 * at the centre, then, ten times, shifts the guess by half of how far its converted point
	 * lands from the centre. For example, with an offset of 600 micro-degrees and a guess that
	 * converts to 8 past the centre, lt grows by 4. Integer halving drops a residual of 1. The
	 * result has error_code 0 and no accuracy or direction set.
	 */
	public location.LocationData getCenterGeo() {
		// 当前拖动中的坐标
		GeoPoint center = getMapCenter();
		GeoPoint p = CoordinateConver.fromGcjToBaidu(center);
		int lc = p.getLongitudeE6() - center.getLongitudeE6();
		int lt = p.getLatitudeE6() - center.getLatitudeE6();
		p.setLatitudeE6(center.getLatitudeE6() - lt);
		p.setLongitudeE6(center.getLongitudeE6() - lc);

		int max = 10;
		for (int i = 0; i < max; i++) {
			GeoPoint tmp = CoordinateConver.fromGcjToBaidu(p);
			lc = lc + (tmp.getLongitudeE6() - center.getLongitudeE6()) / 2;
			lt = lt + (tmp.getLatitudeE6() - center.getLatitudeE6()) / 2;
			p.setLatitudeE6(center.getLatitudeE6() - lt);
			p.setLongitudeE6(center.getLongitudeE6() - lc);
		}
		location.LocationData data = new location.LocationData();
		data.longitude = p.getLongitudeE6() / 1e6;
		data.latitude = p.getLatitudeE6() / 1e6;
		data.error_code = 0;
		return data;
	}

	/**
	 * A move event stops auto-follow. On up or cancel after a drag, the listener gets the new
	 * centre with use_force true. The event always still goes on to MapView.
	 */
	public boolean onTouchEvent(android.view.MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			autoAmitoLocation = false;
			moving = true;
		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			if (moving && listener != null) {
				listener.LocationChanged(getCenterGeo(), true);
			}
			moving = false;
		}

		return super.onTouchEvent(event);
	};

	public void start() {
		Global.getSharedInstance().locationService.addListener(this);
	}

	public void stop() {
		Global.getSharedInstance().locationService.removeListener(this);
	}
}
