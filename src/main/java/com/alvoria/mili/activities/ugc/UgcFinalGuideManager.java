/*
 * Shows one-time guides on the UGCFinalActivity screen and records in shared preferences that each
 * was shown, under three boolean keys. showBidGuide puts a full-screen bid guide into the
 * activity's guide container. Tapping that guide empties the container and calls showGuideShare,
 * which shows a share guide only when the item is the user's own. guideGetMi shows a title-bar
 * float tip when the account's "basic.mili" count is at or below MIN_MILI and the tip has not yet
 * been closed.
 */
package com.alvoria.mili.activities.ugc;

import android.view.View;
import android.view.ViewGroup;

import com.alvoria.mili.R;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.PreferenceUtil;
import com.alvoria.mili.view.TitleBar;
import com.umeng.analytics.MobclickAgent;

import model.Global;

public class UgcFinalGuideManager {
	UGCFinalActivity _activity;
	ViewGroup bidLayout;
	ViewGroup shareLayout;
	/**
	 * Each key's flag starts false and is set true once its guide or tip has been handled.
	 */
	public static final String KEY_GUIDE_SHARE = "g_share";
	public static final String KEY_GUIDE_BID = "g_bid";
	public static final String KEY_GUIDE_ZHUANMI = "g_zhuanmi";
	/**
	 * A count at or below this value qualifies: 50 shows the tip and 51 does not.
	 */
	public static final int MIN_MILI = 50;
	/**
	 * Kept so the bid guide's click listener can hand the value on to showGuideShare later.
	 */
	private boolean ismine;

	public UgcFinalGuideManager(UGCFinalActivity activity) {
		this._activity = activity;
	}

	public boolean bidShared() {
		return PreferenceUtil.getPreferences().getBoolean(KEY_GUIDE_SHARE,
				false);
	}

	public boolean bidGuided() {
		return PreferenceUtil.getPreferences().getBoolean(KEY_GUIDE_BID, false);
	}

	public boolean getMiliGuide() {
		return PreferenceUtil.getPreferences().getBoolean(KEY_GUIDE_ZHUANMI,
				false);
	}

	public void guideGetMi() {
		if (isShowGetMi()) {
			_activity.getTitleBar().showFloatTip(
					R.drawable.mili_float_tip_zhuanmi);
			_activity.getTitleBar().setFloatTipClickListener(
					new TitleBar.FloatTipClickListener() {

						@Override
						public void closeCallBack() {
							_activity.getTitleBar().setFloatTipClickListener(
									null);
							_activity.getTitleBar().closeFloatTip();
							// Only closing the tip records the flag; tapping it opens
							// GuideGetMiliActivity without recording it, so the tip can appear
							// again.
							PreferenceUtil.getEditor()
									.putBoolean(KEY_GUIDE_ZHUANMI, true)
									.commit();
						}

						@Override
						public void tipClick() {
							_activity.getTitleBar().setFloatTipClickListener(
									null);
							_activity.getTitleBar().closeFloatTip();
							GuideGetMiliActivity.launch(_activity);
							MobclickAgent.onEvent(_activity, "tips_earn_touch");
						}
					});
		}
	}

	public boolean isShowGetMi() {
		Object obj = Global.getSharedInstance().getAccount().getProfile()
				.getData();
		int milicount = JsonHelper.getIntForKey(
				JsonHelper.getJsonForKey(obj, "basic"), "mili", 0);
		// A null profile gives false whatever count was read.
		return obj != null && milicount <= MIN_MILI && !getMiliGuide();
	}

	public void showBidGuide(int bid_status, boolean ismine) {
		boolean hasShow = bidGuided();
		// ismine is stored even when the guide has already been shown, so a later call to
		// showGuideShare still sees the current value.
		this.ismine = ismine;
		if (hasShow) {
			return;
		}
		// Only bid status 1 shows the bid guide, and the flag stays unset for any other status.
		if (bid_status == 1) {
			bidLayout = (ViewGroup) _activity.inflater.inflate(
					R.layout.guide_bid, null);
			bidLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					bidLayout.setOnClickListener(null);
					bidLayout.setVisibility(View.GONE);
					// The container is emptied before the share guide adds its own layout to it.
					_activity.getGuideContainer().removeAllViews();
					_activity.getGuideContainer().setVisibility(View.GONE);
					showGuideShare(UgcFinalGuideManager.this.ismine);
				}
			});
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT);
			bidLayout.setLayoutParams(lp);
			_activity.getGuideContainer().addView(bidLayout);
			_activity.getGuideContainer().setVisibility(View.VISIBLE);
			// The flag is committed when the guide is shown rather than when it is dismissed, so
			// leaving the screen still counts as seen.
			PreferenceUtil.getEditor().putBoolean(KEY_GUIDE_BID, true).commit();
		}
	}

	public void showGuideShare(boolean ismine) {
		this.ismine = ismine;
		// Nothing is shown for items that are not the user's own, and nothing if the share guide
		// was already recorded.
		if (!ismine || bidShared()) {
			return;
		}
		shareLayout = (ViewGroup) _activity.inflater.inflate(
				R.layout.guide_share, null);
		shareLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareLayout.setOnClickListener(null);
				shareLayout.setVisibility(View.GONE);
				_activity.getGuideContainer().removeAllViews();
				_activity.getGuideContainer().setVisibility(View.GONE);
			}
		});
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		shareLayout.setLayoutParams(lp);
		_activity.getGuideContainer().addView(shareLayout);
		_activity.getGuideContainer().setVisibility(View.VISIBLE);
		PreferenceUtil.getEditor().putBoolean(KEY_GUIDE_SHARE, true).commit();
	}

}
