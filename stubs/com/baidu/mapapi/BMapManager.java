// Stand-in for the Baidu Map SDK's BMapManager (map engine start-up); nothing to start here.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}

	public boolean init(String key, Object listener) {
		return true;
	}

	public void destroy() {
	}
}
