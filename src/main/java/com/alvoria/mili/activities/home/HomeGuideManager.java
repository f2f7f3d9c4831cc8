/*
 * Shows the sell guide overlay at most once, and only after the bid guide flag has been set; both
 * flags live in the app preferences. The overlay is a full-size layout placed in the dashboard's
 * guide container and is removed on the first tap.
 */
package com.alvoria.mili.activities.home;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.util.PreferenceUtil;

public final class HomeGuideManager {
public final static String PREFERENCE_KEY_GUIDE_SELL = "g_sell";
	
	public static boolean sellGuided(){
		SharedPreferences prefs = PreferenceUtil.getPreferences();
		return prefs.getBoolean(PREFERENCE_KEY_GUIDE_SELL, false);
	}
	
	public static void showSellGuide(DashboardActivity activity){
		SharedPreferences prefs = PreferenceUtil.getPreferences();
		// Returns early unless g_bid is true and the sell flag is still false.
		if (!prefs.getBoolean("g_bid", false) || sellGuided())
			return;
		LinearLayout container = activity.getGuideContainer();
		container.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tap clears the container, hides it and drops the listener, so the next guide
				// starts from an empty container.
				if (v instanceof LinearLayout){
					v.setOnClickListener(null);
					((LinearLayout)v).removeAllViews();
					((LinearLayout)v).setVisibility(View.GONE);
				}
			}
		});
		ViewGroup content = (ViewGroup)activity.getLayoutInflater().inflate(R.layout.guide_sell, null);
		content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(content);
		container.setVisibility(View.VISIBLE);
		SharedPreferences.Editor edit = PreferenceUtil.getEditor();
		// The flag is committed as soon as the overlay appears, so it does not come back even if
		// it is never tapped.
		edit.putBoolean(PREFERENCE_KEY_GUIDE_SELL, true).commit();
	}
}
