// Stand-in for the Baidu Location SDK's BDNotifyListener (distance notification); never notified here.
package com.baidu.location;

public abstract class BDNotifyListener {
	public void onNotify(BDLocation location, float distance) {
	}
}
