package com.alvoria.mili;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part of an ActivityGroup: on the device LocalActivityManager starts an embedded
 * activity through the activity thread, which Robolectric lacks. As there, startActivity(id,
 * intent) brings the intent's activity up to resumed (replacing the one started under that id, as
 * the app's CLEAR_TOP starts ask) and hands back its window for the group to show.
 */
@Implements(LocalActivityManager.class)
public class HostLocalActivityManager {
	private final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();
	private ActivityController<? extends Activity> current;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> old = started.remove(id);
		if (old != null) {
			old.pause().stop().destroy();
		}
		current = Robolectric.buildActivity(activityClass(intent), intent).create().start().postCreate(null).resume();
		started.put(id, current);
		return current.get().getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current == null ? null : current.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
