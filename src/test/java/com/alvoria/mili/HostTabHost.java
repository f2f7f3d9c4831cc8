package com.alvoria.mili;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

/**
 * The host's part of a tab screen: Robolectric's own TabHost keeps the tabs but starts no tab
 * content. As the device's LocalActivityManager does, this starts the activity of a tab's intent
 * when the tab is first shown, puts its window into the tab content frame, and pauses the tab
 * left and resumes the tab shown.
 */
@Implements(TabHost.class)
public class HostTabHost extends ShadowTabHost {
	@RealObject
	private TabHost tabHost;
	private final Map<String, ActivityController<? extends Activity>> started = new HashMap<String, ActivityController<? extends Activity>>();
	private ActivityController<? extends Activity> shown;
	private final List<String> tags = new ArrayList<String>();

	@Override
	@Implementation
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		tags.add(spec.getTag());
		if (shown == null) {
			setCurrentTab(0);
		}
	}

	@Override
	@Implementation
	protected void setCurrentTab(int index) {
		super.setCurrentTab(index);
		TabHost.TabSpec spec = getCurrentTabSpec();
		Intent intent = spec == null ? null : ((ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
		if (intent == null) {
			return;
		}
		ActivityController<? extends Activity> controller = started.get(spec.getTag());
		if (controller == shown && controller != null) {
			return;
		}
		if (shown != null) {
			shown.pause();
			shown.get().getWindow().getDecorView().setVisibility(View.GONE);
		}
		FrameLayout content = (FrameLayout) tabHost.findViewById(android.R.id.tabcontent);
		if (controller == null) {
			controller = Robolectric.buildActivity(activityClass(intent), intent).create().start().postCreate(null);
			started.put(spec.getTag(), controller);
			View decor = controller.get().getWindow().getDecorView();
			if (decor.getParent() != null) {
				((ViewGroup) decor.getParent()).removeView(decor);
			}
			content.addView(decor, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		controller.get().getWindow().getDecorView().setVisibility(View.VISIBLE);
		controller.resume();
		shown = controller;
	}

	@Override
	@Implementation
	protected void setCurrentTabByTag(String tag) {
		if (tags.contains(tag)) {
			setCurrentTab(tags.indexOf(tag));
		}
	}

	/** The activity shown in the current tab. */
	public Activity getCurrentTabActivity() {
		return shown == null ? null : shown.get();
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
