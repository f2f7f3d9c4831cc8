package com.alvoria.mili.commons;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.nio.charset.Charset;
import java.util.UUID;

/**
 * A per-device id that stays the same across starts: made once from ANDROID_ID (a random one when
 * there is none, or it is the id many old devices share) and kept in the preferences file
 * "device_id".
 */
public class DeviceUuidFactory {
	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";
	// The ANDROID_ID a whole series of Android 2.2 devices report.
	private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";
	private static UUID uuid;

	public DeviceUuidFactory(Context context) {
		synchronized (DeviceUuidFactory.class) {
			if (uuid == null) {
				SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
				String id = prefs.getString(PREFS_DEVICE_ID, null);
				if (id != null) {
					uuid = UUID.fromString(id);
				} else {
					String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					if (androidId != null && !BROKEN_ANDROID_ID.equals(androidId))
						uuid = UUID.nameUUIDFromBytes(androidId.getBytes(Charset.forName("UTF-8")));
					else
						uuid = UUID.randomUUID();
					prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
				}
			}
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}
}
