// Stand-in for the Umeng update SDK's UmengUpdateAgent: an update check always answers "no update"
// (status 1, as the SDK's UpdateStatus.No) to the listener.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	private static UmengUpdateListener listener;

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	public static void update(Context context) {
		if (listener != null) {
			listener.onUpdateReturned(1, null);
		}
	}

	public static void startDownload(Context context, UpdateResponse updateInfo) {
	}
}
