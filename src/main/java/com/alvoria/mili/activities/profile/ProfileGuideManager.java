/*
 * Decides whether to show a floating tip on the profile screen's title bar that leads to
 * Profile_edit, using two SharedPreferences values: a visit counter and a flag. showWriteInfoGuide
 * counts the visit on every call. It shows the tip only when the account profile is incomplete, at
 * least three earlier visits were counted, and the flag is unset.
 */
package com.alvoria.mili.activities.profile;

import android.content.Intent;
import android.content.SharedPreferences;

import com.alvoria.mili.R;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.PreferenceUtil;
import com.alvoria.mili.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

import model.Global;

public class ProfileGuideManager
{
	private ProfileActivity _activity;
		
	public static final String KEY_GUIDE_WRITE_INFO = "g_writeinfo";
	
	public static final String KEY_IN_PROFILE_TIMES = "in_profile_time";
	
	public static boolean writeGuided()
	{
		final SharedPreferences prefs = PreferenceUtil.getPreferences();
		return prefs.getBoolean(KEY_GUIDE_WRITE_INFO, false);
	}
	
	// 返回之前进入个人页的次数，并把计数加一
	public int inProfileTimes(){
		final SharedPreferences prefs = PreferenceUtil.getPreferences();
		int times = prefs.getInt(KEY_IN_PROFILE_TIMES, 0);
		PreferenceUtil.getEditor().putInt(KEY_IN_PROFILE_TIMES, times + 1).commit();
		return times;
	}
	
	public void showWriteInfoGuide(ProfileActivity activity)
	{
		if(activity != null && activity.getTitleBar() != null) {
			_activity = activity;
			Object profileObj = Global.getSharedInstance().getAccount().getProfile().getData();
			Object basicObj = JsonHelper.getJsonForKey(profileObj, "basic");
			// A missing is_info_complete defaults to -1, which counts as incomplete.
			int is_info_complete = JsonHelper.getIntForKey(basicObj, "is_info_complete", -1);
			
			// Counting happens before the completeness check, so complete profiles are counted
			// too; with a fresh counter the first call returns 0 and the fourth is the first to
			// return 3.
			int times = inProfileTimes();
			if(is_info_complete > 0){
				// 用户资料已完善
			} else {
				// 用户资料未完善
								
				if(times >= 3) {
					if(!writeGuided()) {
						_activity.getTitleBar().showFloatTip(R.drawable.mili_float_tip_ziliao);
						_activity.getTitleBar().setFloatTipClickListener(new TitleBar.FloatTipClickListener() {
							
							@Override
							public void tipClick() {
								// Tapping closes the tip and opens Profile_edit without setting
								// KEY_GUIDE_WRITE_INFO, so the tip can appear again on a later
								// visit.
								_activity.getTitleBar().setFloatTipClickListener(null);
								_activity.getTitleBar().closeFloatTip();
								
								_activity.startActivity(new Intent(_activity, Profile_edit.class));
								
												
								MobclickAgent.onEvent(_activity, "tips_editinfo_touch");
							}
							
							@Override
							public void closeCallBack() {
								_activity.getTitleBar().setFloatTipClickListener(null);
								_activity.getTitleBar().closeFloatTip();
								
								// Only closing the tip stores the flag, after which writeGuided
								// returns true and the tip is no longer shown.
								PreferenceUtil.getEditor().putBoolean(KEY_GUIDE_WRITE_INFO, true).commit();
							}
						});
					}		
				}
			}
		}
	}
	
}
