// Stand-in for the Baidu Map SDK's MapController: sets the centre and zoom its MapView keeps.
package com.baidu.mapapi.map;

import android.os.Message;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setZoom(int zoom) {
		mapView.zoom = zoom;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = new GeoPoint(point.getLatitudeE6(), point.getLongitudeE6());
	}

	public void animateTo(GeoPoint point, Message message) {
		setCenter(point);
		if (message != null) {
			message.sendToTarget();
		}
	}

	public void enableClick(boolean enable) {
	}
}
