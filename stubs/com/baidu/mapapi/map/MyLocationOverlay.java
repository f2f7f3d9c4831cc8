// Stand-in for the Baidu Map SDK's MyLocationOverlay: keeps the position it is given, draws nothing.
package com.baidu.mapapi.map;

public class MyLocationOverlay {
	private LocationData data;

	public MyLocationOverlay(MapView mapView) {
	}

	public void setData(LocationData data) {
		this.data = data;
	}

	public void enableCompass() {
	}
}
