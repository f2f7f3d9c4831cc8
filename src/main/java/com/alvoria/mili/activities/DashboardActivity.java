package com.alvoria.mili.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.home.HomeGuideManager;
import com.alvoria.mili.activities.home.MiliBrowseActivity;
import com.alvoria.mili.activities.msgCenter.MessageCenterActivity;
import com.alvoria.mili.activities.profile.MyProfileActivity;
import com.alvoria.mili.activities.publish.NewPublishActivity;

import java.util.Map;

import model.Global;
import model.Widget;
import model.WidgetListener;
import ugc.BindHintDialog;

/**
 * The home screen: a bottom bar over four tab screens (home browse, categories, messages, me) and
 * a publish button that opens the publish screen instead of a tab. The message button carries the
 * unread count of the global notification widget. Other screens come back here through
 * executeAction, which brings this screen to the front with a tab and its parameters.
 */
public class DashboardActivity extends MiliTabActivityBase implements WidgetListener {

	private static final String EXTRA_TAB = "dashboard_tab";

	private static final String TAB_BROWSE = "tab_browse";
	private static final String TAB_UGCLIST = "tab_ugclist";
	private static final String TAB_MESSAGE = "tab_message";
	private static final String TAB_PROFILE = "tab_profile";

	private static final String[] TAB_TAGS = { TAB_BROWSE, TAB_UGCLIST, TAB_MESSAGE, TAB_PROFILE };
	private static final int[] TAB_BUTTONS = { R.id.tab_browse, R.id.tab_ugclist, R.id.tab_message, R.id.tab_profile };

	private TabHost mTabHost;
	private TextView mMessageBardge;
	private LinearLayout mGuideContainer;

	/**
	 * Brings the dashboard to the front (closing the screens above it), selects tabTag and hands
	 * over params: "refresh" = "1" reloads the home list, "type" = "bindhint" offers binding
	 * accounts with the item picture "url".
	 */
	public static void executeAction(Context ctx, String tabTag, Map<String, ?> params) {
		Intent intent = new Intent(ctx, DashboardActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		intent.putExtra(EXTRA_TAB, tabTag);
		if (params != null) {
			for (Map.Entry<String, ?> entry : params.entrySet()) {
				intent.putExtra(entry.getKey(), entry.getValue() == null ? null : entry.getValue().toString());
			}
		}
		ctx.startActivity(intent);
	}

	public LinearLayout getGuideContainer() {
		return mGuideContainer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);

		mTabHost = getTabHost();
		mTabHost.addTab(mTabHost.newTabSpec(TAB_BROWSE).setIndicator("首页")
				.setContent(new Intent(this, MiliBrowseActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_UGCLIST).setIndicator("浏览")
				.setContent(new Intent(this, UgcTypeListActivity.class)));
		mTabHost.addTab(mTabHost.newTabSpec(TAB_MESSAGE).setIndicator("消息")
				.setContent(new Intent(this, MessageCenterActivity.class)));
		// ProfileActivity reads user_id from its extras; MyProfileActivity renews it on resume.
		Intent profile = new Intent(this, MyProfileActivity.class);
		profile.putExtra("user_id", Global.getSharedInstance().getAccount().getUid());
		mTabHost.addTab(mTabHost.newTabSpec(TAB_PROFILE).setIndicator("我").setContent(profile));

		for (int i = 0; i < TAB_TAGS.length; i++) {
			final String tag = TAB_TAGS[i];
			findViewById(TAB_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mTabHost.setCurrentTabByTag(tag);
				}
			});
		}
		findViewById(R.id.tab_publish).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NewPublishActivity.launch(DashboardActivity.this, null);
			}
		});
		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				updateTabButtons();
			}
		});
		updateTabButtons();

		mMessageBardge = (TextView) findViewById(R.id.message_bardge);
		mGuideContainer = (LinearLayout) findViewById(R.id.home_guide_container);
		Global.getSharedInstance().notification.add_listener(this);

		handleAction(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleAction(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		updateBardge();
		HomeGuideManager.showSellGuide(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Global.getSharedInstance().notification.remove_listener(this);
	}

	/**
	 * Results of the screens the home tab started through this host go to the home tab.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Activity browse = getLocalActivityManager().getActivity(TAB_BROWSE);
		if ((requestCode == 100 || requestCode == 105) && browse instanceof MiliBrowseActivity) {
			((MiliBrowseActivity) browse).onTabActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * The dashboard picks no photo itself (publishing takes its photos in NewPublishActivity), so
	 * there is no cropped image to take.
	 */
	@Override
	protected void onValidateImageCropped(Bitmap bmp) {
	}

	@Override
	public void widgetCallback(Widget obj, int ok_cancel, int value, String returndata, Object[] data) {
		if (obj == Global.getSharedInstance().notification) {
			updateBardge();
		}
	}

	private void handleAction(Intent intent) {
		String tab = intent.getStringExtra(EXTRA_TAB);
		if (tab != null) {
			mTabHost.setCurrentTabByTag(tab);
		}
		if ("1".equals(intent.getStringExtra("refresh"))) {
			Activity browse = getLocalActivityManager().getActivity(TAB_BROWSE);
			if (browse instanceof MiliBrowseActivity) {
				((MiliBrowseActivity) browse).refreshCurrentFragment();
			}
		}
		if ("bindhint".equals(intent.getStringExtra("type"))) {
			BindHintDialog.checkAndShowDialog(this, intent.getStringExtra("url"));
		}
		// The parameters act once; a later recreation with this intent does not repeat them.
		intent.removeExtra("refresh");
		intent.removeExtra("type");
	}

	private void updateTabButtons() {
		String current = mTabHost.getCurrentTabTag();
		for (int i = 0; i < TAB_TAGS.length; i++) {
			TextView button = (TextView) findViewById(TAB_BUTTONS[i]);
			boolean selected = TAB_TAGS[i].equals(current);
			button.setSelected(selected);
			button.setTextColor(selected ? 0xFFFF6600 : 0xFF666666);
		}
	}

	private void updateBardge() {
		int count = Global.getSharedInstance().notification.totalNum();
		mMessageBardge.setText(String.valueOf(count));
		mMessageBardge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}
}
