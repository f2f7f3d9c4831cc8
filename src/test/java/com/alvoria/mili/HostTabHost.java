package com.alvoria.mili;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TabHost;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a tab screen: Robolectric's own TabHost keeps the tabs but starts no tab
 * content. As the device's TabHost does, this starts a tab's intent through the owning activity's
 * LocalActivityManager under the tab's tag when the tab is shown (the manager pauses the tab left
 * and resumes the tab shown) and puts its window into the tab content frame.
 */
@Implements(TabHost.class)
public class HostTabHost extends ShadowTabHost {
	@RealObject
	private TabHost tabHost;
	private View shown;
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
		View decor = manager().startActivity(spec.getTag(), intent).getDecorView();
		if (shown != null && shown != decor) {
			shown.setVisibility(View.GONE);
		}
		if (decor.getParent() == null) {
			FrameLayout content = (FrameLayout) tabHost.findViewById(android.R.id.tabcontent);
			content.addView(decor, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		decor.setVisibility(View.VISIBLE);
		shown = decor;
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
		return getCurrentTabTag() == null ? null : manager().getActivity(getCurrentTabTag());
	}

	/** The manager the owning activity handed over in setup(LocalActivityManager). */
	private LocalActivityManager manager() {
		LocalActivityManager manager = ReflectionHelpers.getField(tabHost, "mLocalActivityManager");
		if (manager == null) {
			throw new IllegalStateException("Did you forget to call 'public void setup(LocalActivityManager)'?");
		}
		return manager;
	}
}
