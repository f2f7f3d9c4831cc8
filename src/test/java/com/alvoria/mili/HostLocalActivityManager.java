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
 * activity through the activity thread, which Robolectric lacks. As there (one activity resumed at
 * a time, as ActivityGroup and TabActivity have it), startActivity(id, intent) pauses the one
 * resumed; the one started under that id comes back for an equal intent without CLEAR_TOP, and
 * else is replaced by the intent's activity, brought up to resumed. It hands back the window for
 * the group to show; getActivity(id) finds it.
 */
@Implements(LocalActivityManager.class)
public class HostLocalActivityManager {
	private final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();
	private final Map<String, Intent> intents = new HashMap<String, Intent>();
	private ActivityController<? extends Activity> current;

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> old = started.get(id);
		if (current != null && current != old) {
			current.pause();
		}
		if (old != null && intent.filterEquals(intents.get(id)) && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
			if (old != current) {
				old.resume();
			}
		} else {
			if (old != null) {
				(old == current ? old.pause() : old).stop().destroy();
			}
			old = Robolectric.buildActivity(activityClass(intent), intent).create().start().postCreate(null).resume();
			started.put(id, old);
		}
		intents.put(id, intent);
		current = old;
		return current.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = started.get(id);
		return controller == null ? null : controller.get();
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
