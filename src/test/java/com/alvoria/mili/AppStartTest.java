package com.alvoria.mili;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.time.Duration;

import location.LocationData;
import location.LocationListener;
import model.Global;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.activities.GuideActivity;
import com.alvoria.mili.activities.MainActivity;
import com.alvoria.mili.activities.UgcTypeListActivity;
import com.alvoria.mili.activities.home.MiliBrowseActivity;
import com.alvoria.mili.activities.msgCenter.MessageCenterActivity;
import com.alvoria.mili.activities.profile.MyProfileActivity;
import com.alvoria.mili.util.LocalDisplay;

/** The splash, the guide, the tab home and the application's start. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Before
	public void server() {
		AppHost.server();
	}

	private static MainActivity launch() {
		MainActivity splash = AppHost.start(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return splash;
	}

	/** With an SD card mounted, as on a phone: the poster the server lists is fetched on the first run and shown on the next. */
	@Test
	public void splashOpensTheGuideOnTheFirstRunAndThePosterAndTheHomeAfterIt() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory())));
		MainActivity first = launch();
		AppHost.next(first, GuideActivity.class);
		assertTrue(first.isFinishing());
		final File images = new File(Environment.getExternalStorageDirectory(), ".mili/.cache_image");
		AppHost.waitWhileTimePasses("the poster saved", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return images.list().length == 1;
			}
		});

		MainActivity next = launch();
		assertEquals(View.VISIBLE, next.findViewById(R.id.custumized_bg).getVisibility());
		AppHost.next(next, DashboardActivity.class);
	}

	@Test
	public void guideSwipesItsPagesSwallowsBackAndItsButtonOpensTheHome() {
		GuideActivity guide = AppHost.start(GuideActivity.class, null);
		View slider = guide.findViewById(R.id.slider_layout);
		StartTour.swipeLeft(slider);
		assertEquals(slider.getWidth(), slider.getScrollX());
		assertTrue(guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(!guide.isFinishing());

		guide.findViewById(R.id.guide_start_btn).performClick();
		AppHost.next(guide, DashboardActivity.class);
		assertTrue(guide.isFinishing());
	}

	@Test
	public void swipingPastTheLastGuidePageOpensTheHome() {
		GuideActivity guide = AppHost.start(GuideActivity.class, null);
		View slider = guide.findViewById(R.id.slider_layout);
		for (int i = 0; i < 3; i++) {
			StartTour.swipeLeft(slider);
		}
		AppHost.next(guide, DashboardActivity.class);
	}

	@Test
	public void homeOpensOnBrowseSwitchesTabsAndTakesActions() {
		ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
		DashboardActivity home = controller.get();
		assertTrue(AppHost.currentTab(home) instanceof MiliBrowseActivity);
		home.findViewById(R.id.tab_ugclist).performClick();
		assertTrue(AppHost.currentTab(home) instanceof UgcTypeListActivity);
		home.findViewById(R.id.tab_message).performClick();
		assertTrue(AppHost.currentTab(home) instanceof MessageCenterActivity);
		home.findViewById(R.id.tab_profile).performClick();
		assertTrue(AppHost.currentTab(home) instanceof MyProfileActivity);

		// Another screen asks for the browse tab: the system hands the running home the new intent.
		DashboardActivity.executeAction(home, "tab_browse", null);
		controller.newIntent(shadowOf((Activity) home).getNextStartedActivity());
		assertTrue(AppHost.currentTab(home) instanceof MiliBrowseActivity);
		assertEquals(View.GONE, home.findViewById(R.id.message_bardge).getVisibility());
	}

	@Test
	public void applicationStartsItsServices() {
		assertSame(MiliApplication.instance, Thread.getDefaultUncaughtExceptionHandler());
		assertTrue(LocalDisplay.SCREEN_WIDTH_PIXELS > 0);
		final LocationData[] fix = new LocationData[1];
		Global.getSharedInstance().locationService.addListener(new LocationListener() {
			public void LocationChanged(LocationData location) {
				fix[0] = location;
			}
		});
		AppHost.waitUntil("a location fix", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return fix[0] != null;
			}
		});
		assertEquals(39.915, fix[0].latitude, 1e-6);
		assertEquals(116.404, fix[0].longitude, 1e-6);
	}
}
