/*
 * Requests point-of-interest info for the coordinate set by setGps, sending longitude as x and
 * latitude as y. Until setGps is called, both are 0.0.
 */
package model;

import network.SimpleRequestOperationQueue;

public class LocationInfo extends SimpleWidget {

	private double lat;
	private double lon;
	private boolean getExtra;

	@Override
	protected String getCacheFileKey() {
		return null;
	}

	@Override
	protected SimpleRequestOperationQueue refresh_operation() {
		StringBuilder url = new StringBuilder();
		url.append("/lbs/poi_info.json?&accessToken=").append("&x=")
				.append(lon).append("&y=").append(lat);
		// The boolean is appended as true or false.
		url.append("&extra=").append(getExtra);
		return new SimpleRequestOperationQueue(url.toString());

	}

	public void setGetExtra(boolean get) {
		getExtra = get;
	}

	public void setGps(double lati, double longi) {
		lat = lati;
		lon = longi;
	}

}
