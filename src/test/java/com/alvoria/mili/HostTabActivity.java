package com.alvoria.mili;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTabActivity;

/** As on the device, a tab screen's TabHost is the one its layout holds (@android:id/tabhost). */
@Implements(TabActivity.class)
public class HostTabActivity extends ShadowTabActivity {
	@RealObject
	private TabActivity activity;

	@Override
	@Implementation
	protected TabHost getTabHost() {
		TabHost tabHost = (TabHost) activity.findViewById(android.R.id.tabhost);
		return tabHost != null ? tabHost : super.getTabHost();
	}
}
