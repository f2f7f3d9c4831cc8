// Stand-in for the Baidu Location SDK's BDLocation: a location fix as LocationClient reports it.
package com.baidu.location;

public class BDLocation {
	private final double latitude;
	private final double longitude;
	private final String addrStr;

	BDLocation(double latitude, double longitude, String addrStr) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public float getRadius() {
		return 0f;
	}

	public float getDerect() {
		return 0f;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
