package com.alvoria.mili;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.activities.GuideActivity;
import com.alvoria.mili.activities.MainActivity;
import com.alvoria.mili.activities.publish.NewPublishActivity;

/** What Start runs: the app from its launcher to the home and each tab, a picture of every screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTour {

	@Test
	public void tour() {
		AppHost.server();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity splash = AppHost.start(MainActivity.class, launcher);
		AppHost.screenshot(splash, "01-splash");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		GuideActivity guide = AppHost.next(splash, GuideActivity.class);
		View slider = guide.findViewById(R.id.slider_layout);
		for (int page = 1; page <= 3; page++) {
			AppHost.screenshot(guide, "02-guide-" + page);
			if (page < 3) {
				swipeLeft(slider);
			}
		}
		guide.findViewById(R.id.guide_start_btn).performClick();

		DashboardActivity home = AppHost.next(guide, DashboardActivity.class);
		AppHost.waitUntil("the home feed", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return true;
			}
		});
		AppHost.screenshot(home, "03-home-browse");
		int[] tabs = { R.id.tab_ugclist, R.id.tab_message, R.id.tab_profile };
		String[] names = { "04-tab-categories", "05-tab-messages", "06-tab-me" };
		for (int i = 0; i < tabs.length; i++) {
			home.findViewById(tabs[i]).performClick();
			AppHost.idle();
			AppHost.screenshot(home, names[i]);
		}
		home.findViewById(R.id.tab_publish).performClick();
		NewPublishActivity publish = AppHost.next(home, NewPublishActivity.class);
		AppHost.screenshot(publish, "07-publish");
	}

	/** A finger moving from the right edge to the left, as on the device. */
	static void swipeLeft(View view) {
		long t = SystemClock.uptimeMillis();
		float y = view.getHeight() / 2f;
		float w = view.getWidth();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		// the frames of the next second, each of which lets the view scroll on
		for (int frame = 0; frame < 60; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
			view.computeScroll();
		}
	}
}
