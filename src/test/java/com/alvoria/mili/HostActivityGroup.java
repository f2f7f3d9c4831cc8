package com.alvoria.mili;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/**
 * An activity group as on the device: ActivityGroup's own code runs (its current activity is its
 * LocalActivityManager's), and its result goes back parcelled, as any activity's.
 */
@Implements(ActivityGroup.class)
public class HostActivityGroup extends AppHost.SystemResult {
}
