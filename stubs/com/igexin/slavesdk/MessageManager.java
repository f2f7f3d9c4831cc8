// Stand-in for the Gexin push SDK's MessageManager. initialize() does what the push service does once it
// has registered: it broadcasts the client id to the app's receiver, as action
// "com.igexin.sdk.action." + the PUSH_APPID meta-data (the name "PUSH_APPID" itself when there is none),
// with extras action = 10002 and clientid.
package com.igexin.slavesdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

import java.util.UUID;

public class MessageManager {
	private static final MessageManager instance = new MessageManager();

	public static MessageManager getInstance() {
		return instance;
	}

	public void initialize(Context context) {
		String appId = "PUSH_APPID";
		try {
			appId = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("PUSH_APPID", appId);
		} catch (Exception e) {
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		Intent intent = new Intent("com.igexin.sdk.action." + appId);
		intent.setPackage(context.getPackageName());
		intent.putExtra("action", 10002);
		intent.putExtra("clientid", UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes())
				.toString().replace("-", ""));
		context.sendBroadcast(intent);
	}
}
