/*
 * Splash screen shown at launch, which forwards after a one-second delay. The first run goes to
 * the guide and later runs go to the dashboard. getStartBg creates a StartBg widget whose cached
 * URL decides the background. With no URL, the default screen plus a channel logo is shown. With a
 * URL whose image is not cached locally, the widget's data is cleared. The delayed runnable is
 * posted in onResume and removed in onPause, so leaving before the delay ends cancels the
 * navigation until the screen resumes.
 */
package com.alvoria.mili.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.image.util.ImageCache;
import com.alvoria.mili.util.PreferenceUtil;

import model.Global;
import model.StartBg;
import model.WIDGET_UID;

import net.youmi.android.AdManager;
import net.youmi.android.offers.OffersManager;

public class MainActivity extends MiliBaseActivity {

	static MainActivity instance;

	private Runnable mOpenNextRunnable;

	StartBg startBg;
	
	/**
	 * Returns the flag as it was before this call and sets it on the first call itself. The first
	 * call therefore answers false and later calls answer true, even if the app stops before the
	 * guide is finished.
	 */
	private boolean checkGuide() {
		SharedPreferences sp = PreferenceUtil.getPreferences();
		boolean isGuided = sp.getBoolean("init_guide", false);
		// 以后再不会展示该guide页面
		if (!isGuided) {
			PreferenceUtil.getEditor().putBoolean("init_guide", true).commit();
		}

		return isGuided;
	}

	private String getStartBg() {
		WIDGET_UID user_uid = new WIDGET_UID();
		startBg = (StartBg) Global.getSharedInstance().manager
				.create_widget("model.StartBg", user_uid);
		String bgUrl = startBg.getRecentBg(this);
		// 首次启动时，本地还没缓存开机画面数据，需要从网络上获取
		if (bgUrl == null || TextUtils.isEmpty(bgUrl))
			startBg.refresh(hashCode());
		// The URL returned is the one cached before any refresh, so a picture fetched now only
		// appears on a later launch.
		return bgUrl;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Static reference to the live splash. onDestroy clears it only when it still points at
		// this instance, so an older screen's teardown cannot wipe a newer one.
		instance = this;
		String bgUrl = getStartBg();
		// 没有自定义开机画面，现实默认画面，同时显示市场图标
		if (bgUrl == null || TextUtils.isEmpty(bgUrl)) {
			showChannelIcon();
		} else {
			// 读取本地已缓存的自定义启动画面
			Bitmap bmp = ImageCache.loadBitmapFromFile(ImageCache.getInstance()
					.getFileByUrl(bgUrl), true);
			// 展现自定义启动画面
			if (bmp != null) {
				useCustomStartBg(bmp);
			} else {// 本地没有已缓存的对应图片，获取下次自定义的启动画面（下次启动显示）
				startBg.clearData();
			}
		}

		AdManager.getInstance(this).init("YOUR_YOUMI_APP_ID",
				"YOUR_YOUMI_APP_SECRET", false);
		OffersManager.getInstance(this).onAppLaunch();
	}

	private void useCustomStartBg(Bitmap bmp) {
		ImageView curImageView = (ImageView) findViewById(R.id.custumized_bg);
		curImageView.setImageBitmap(bmp);
		curImageView.setVisibility(View.VISIBLE);
	}

	private void showChannelIcon() {
		String channel = MiliApplication.instance.getChannelName();
		ImageView channelLogo = (ImageView) findViewById(R.id.channel_logo);

		// Only four channel names get a logo; any other name leaves the view as the layout defines
		// it.
		if(channel.equals("m360")) {
			channelLogo.setImageResource(R.drawable.logo_right_360);
		}
		 
		else if(channel.equals("eoemarket")) {
				channelLogo.setImageResource(R.drawable.logo_right_eoe);
		}
		else if(channel.equals("gfan")) {
			channelLogo.setImageResource(R.drawable.logo_right_gfan);
		}
		else if(channel.equals("meizu")) {
			channelLogo.setImageResource(R.drawable.logo_right_meizu);
		}		
	}

	@Override
	public void onDestroy() {
		if (startBg != null) {
			startBg.release();
			startBg = null;
		}
		OffersManager.getInstance(this).onAppExit();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The runnable is kept in a field so onPause can remove it, and each resume posts a fresh
		// one with a 1000 ms delay.
		mHandler.postDelayed(mOpenNextRunnable = new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent();
				if (checkGuide()) {
					intent.setClass(MainActivity.this,
							DashboardActivity.class);
				} else {
					intent.setClass(MainActivity.this, GuideActivity.class);
				}
				
				startActivity(intent);

				finish();
				// The launch intent carries no transition type, so the base finish adds no
				// animation. This call sets the exit: no enter animation and a fade-out of the
				// splash.
				MainActivity.this.overridePendingTransition(0,
						R.anim.slide_fadeout);
			}
		}, 1000);
	}

	@Override
	protected void onPause() {
		if (mOpenNextRunnable != null) {
			mHandler.removeCallbacks(mOpenNextRunnable);
			mOpenNextRunnable = null;
		}
		super.onPause();
	}

	

}
