/*
 * Fetches a user's record from /user/object_info.json, and loads and keeps a cache under
 * "profile_mili" plus the id only when that user is the signed-in account.
 */
package model;

import network.SimpleRequestOperationQueue;

public class ProfileMili extends SimpleWidget {
	
	long uid;
	
	public ProfileMili(long uid) {
		this.uid = uid;
		if (uid==super.uid.hAccount.getUid())
			loadCache();
	}

	@Override
	protected String getCacheFileKey(){
		return uid==super.uid.hAccount.getUid()?"profile_mili"+uid:null;
	}

	@Override
	protected SimpleRequestOperationQueue refresh_operation() {
		StringBuffer url = new StringBuffer();
		url.append("/user/object_info.json?user_id=");
		url.append(uid);
		url.append("&accessToken=");
		return new SimpleRequestOperationQueue(url.toString());
	}
}
