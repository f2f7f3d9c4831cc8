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
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.chat.chatting.ActivityChatting;

/** What Start runs: the app from its launcher to the home, each tab, the publish page, an item and a chat, a picture of every screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTour {

	@Test
	public void tour() {
		server.MiliServer backend = AppHost.server();
		// what other users have on sale around the device's place (the home feed shows them)
		server.DiscoverSeed.item(backend, "小米粒", "九成新山地自行车", 15, 2, 116.41, 39.915, 300);
		server.DiscoverSeed.item(backend, "小米粒", "二手单反相机", 4, 3, 116.45, 39.92, 40);
		server.DiscoverSeed.item(backend, "阿花", "多肉植物一盆", 21, 3, 116.40, 39.93, 2000);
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
		final android.widget.ListView feed = ((com.handmark.pulltorefresh.library.PullToRefreshListView) AppHost.currentTab(home)
				.findViewById(R.id.list)).getRefreshableView();
		AppHost.waitUntil("the home feed", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				// the pull header, the rows, the "no more" row and the pull footer
				return feed.getAdapter() != null && feed.getAdapter().getCount() > 3;
			}
		});
		AppHost.screenshot(home, "03-home-browse");
		int[] tabs = { R.id.tab_ugclist, R.id.tab_message, R.id.tab_profile };
		String[] names = { "04-tab-categories", "05-tab-messages", "06-tab-me" };
		for (int i = 0; i < tabs.length; i++) {
			home.findViewById(tabs[i]).performClick();
			AppHost.idle();
			if (tabs[i] == R.id.tab_ugclist) {
				final android.widget.ListView types = ((com.handmark.pulltorefresh.library.PullToRefreshListView) AppHost.currentTab(home)
						.findViewById(R.id.list)).getRefreshableView();
				AppHost.waitUntil("the categories", new java.util.concurrent.Callable<Boolean>() {
					public Boolean call() {
						// more than the two headers, the loading row and the pull footer
						return types.getAdapter().getCount() > 4;
					}
				});
			}
			AppHost.screenshot(home, names[i]);
		}
		home.findViewById(R.id.tab_publish).performClick();
		final NewPublishActivity publish = AppHost.next(home, NewPublishActivity.class);
		AppHost.waitWhileTimePasses("the photo strip's add and delete cells", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				return ((android.view.ViewGroup) publish.findViewById(R.id.horizontalDraggableGridView)).getChildCount() >= 3;
			}
		});
		AppHost.screenshot(publish, "07-publish");
		publish.finish();

		// signed in, the first item of the home feed, then a chat with its seller
		AppHost.login("新用户");
		home.findViewById(R.id.tab_browse).performClick();
		AppHost.idle();
		feed.performItemClick(null, 1, 0);
		final UGCFinalActivity page = AppHost.next(AppHost.currentTab(home), UGCFinalActivity.class);
		AppHost.waitUntil("the item page", new java.util.concurrent.Callable<Boolean>() {
			public Boolean call() {
				View contact = page.findViewById(R.id.contact_saler);
				return contact != null && contact.hasOnClickListeners();
			}
		});
		AppHost.screenshot(page, "08-item");
		page.findViewById(R.id.contact_saler).performClick();
		AppHost.screenshot(AppHost.next(page, ActivityChatting.class), "09-chat");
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
