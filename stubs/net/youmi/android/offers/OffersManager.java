// Stand-in for the Youmi offer wall SDK's OffersManager: does nothing; there is no offer wall to show.
package net.youmi.android.offers;

import android.content.Context;

public class OffersManager {
	public static OffersManager getInstance(Context context) {
		return new OffersManager();
	}

	public void onAppLaunch() {
	}

	public void onAppExit() {
	}

	public void setCustomUserId(String userId) {
	}

	public boolean showOffersWall() {
		return false;
	}
}
