/*
 * Requests the latest-version record from a fixed URL and returns null as its cache file key.
 */
package model;

import network.SimpleRequestOperationQueue;

public class UpdateInfo extends SimpleWidget{

	@Override
	protected String getCacheFileKey() {
		return null;
	}

	@Override
	protected SimpleRequestOperationQueue refresh_operation() {
		SimpleRequestOperationQueue q = new SimpleRequestOperationQueue("/common/latest_version.json?&accessToken=");
		return q;
	}

}
