package com.alvoria.mili;

import android.app.TabActivity;

import org.robolectric.annotation.Implements;

/**
 * A tab screen as on the device: TabActivity's own code runs (its TabHost is the one its layout
 * holds, set up with its LocalActivityManager), and its result goes back parcelled, as any
 * activity's.
 */
@Implements(TabActivity.class)
public class HostTabActivity extends AppHost.SystemResult {
}
