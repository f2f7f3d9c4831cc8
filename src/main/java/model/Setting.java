/*
 * Fetches the user's settings from a fixed endpoint as a SimpleWidget. Because getCacheFileKey
 * returns null, loadCache and saveCache skip the disk cache.
 */
package model;

import network.SimpleRequestOperationQueue;

public class Setting extends SimpleWidget {

	@Override
	protected String getCacheFileKey() {
		
		return null;
	}

	@Override
	protected SimpleRequestOperationQueue refresh_operation() {
		SimpleRequestOperationQueue request =
				new SimpleRequestOperationQueue("/user/setting_get.json?&accessToken="); 
		return request;
	}

}
