package com.alvoria.mili.activities.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvoria.mili.AppHost;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.BarcodeScannerActivity;
import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.activities.Explorer_Activity;
import com.alvoria.mili.activities.UgcTypeListActivity;
import com.alvoria.mili.activities.UgcTypeListActivity2;
import com.alvoria.mili.activities.WebViewActivity;
import com.alvoria.mili.activities.commons.MiliSelectCityActivity;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.view.BannerView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.concurrent.Callable;

import location.LocationData;
import model.Global;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.DiscoverSeed;
import server.MiliServer;

/** Discover: the home feed, the region panel, the banner, categories and search, barcode, ranking. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverTest {
	/** The device's place (the location stand-in's default fix) and places around it. */
	static final double LNG = 116.404, LAT = 39.915;

	/** The region and a picked place are app-wide: back to the device's own place for the tests after. */
	@After
	public void restorePlace() throws Exception {
		Global.getSharedInstance().setRegion(0);
		String[] fields = { "useForceCoordinate", "lontitude", "latitude" };
		Object[] values = { false, LNG, LAT };
		for (int i = 0; i < fields.length; i++) {
			java.lang.reflect.Field f = model.DiscoveryList.class.getDeclaredField(fields[i]);
			f.setAccessible(true);
			f.set(null, values[i]);
		}
	}

	@Test
	public void homeFeedShowsNewestPagesRefreshesAndOpensItem() {
		MiliServer s = AppHost.server();
		long first = DiscoverSeed.item(s, "卖家甲", "feed旧吉他", 1, 0, LNG + 0.006, LAT, 300);
		for (int i = 0; i < 20; i++)
			DiscoverSeed.item(s, "卖家乙", "feed书" + i, 13, 0, LNG, LAT + 0.01, 600);
		MiliBrowseActivity browse = home();
		final AbsListView list = list(browse, 0);
		waitRows(list, "feed书19");
		// newest first: the last published leads, with its place, distance and price
		assertTrue(row(list, 1).contains("feed书19"));
		assertTrue(row(list, 1).contains("国贸") && row(list, 1).contains("1.1km") && row(list, 1).contains("10"));
		assertFalse(rows(list).contains("feed旧吉他"));

		// the "more" row loads the next page
		more(list);
		waitRows(list, "feed旧吉他");

		// pulling down reloads the first page: a newly published item shows on top
		DiscoverSeed.item(s, "卖家甲", "feed新台灯", 18, 0, LNG, LAT, 60);
		pull(list);
		waitRows(list, "feed新台灯");

		more(list);
		waitRows(list, "feed旧吉他");
		list.performItemClick(null, position(list, "feed旧吉他"), 0);
		Intent item = started(browse, UGCFinalActivity.class);
		assertEquals(first, item.getLongExtra("object_id", 0));
		assertEquals(DiscoverSeed.user(s, "卖家甲"), item.getLongExtra("user_id", 0));
	}

	@Test
	public void hotSeckillAndDealTabsSortAndFilter() {
		MiliServer s = AppHost.server();
		long hot = DiscoverSeed.item(s, "卖家丙", "tab热门耳机", 1, 0, LNG, LAT, 600);
		DiscoverSeed.bids(s, hot, 30, 40, 50, 60, 70, 80, 90, 100, 110, 120);
		DiscoverSeed.item(s, "卖家丙", "tab冷门杯子", 19, 0, LNG, LAT, 5);
		long sold = DiscoverSeed.item(s, "卖家丙", "tab成交相机", 4, 0, LNG, LAT, 600);
		DiscoverSeed.bids(s, sold, 66);
		DiscoverSeed.end(s, sold);
		MiliBrowseActivity browse = home();

		select(browse, 1);
		AbsListView grid = list(browse, 1);
		waitRows(grid, "tab热门耳机");
		waitRows(grid, "tab冷门杯子");
		assertTrue(position(grid, "tab热门耳机") < position(grid, "tab冷门杯子"));
		grid.performItemClick(null, position(grid, "tab热门耳机"), 0);
		assertEquals(hot, started(browse, UGCFinalActivity.class).getLongExtra("object_id", 0));

		select(browse, 2);
		AbsListView seckill = list(browse, 2);
		waitRows(seckill, "tab冷门杯子");
		assertTrue(position(seckill, "tab冷门杯子") < position(seckill, "tab热门耳机"));
		assertFalse(rows(seckill).contains("tab成交相机"));

		select(browse, 3);
		AbsListView deals = list(browse, 3);
		waitRows(deals, "tab成交相机");
		String row = row(deals, position(deals, "tab成交相机"));
		assertTrue(row, row.contains("bidder66") && row.contains("66"));
		assertFalse(rows(deals).contains("tab热门耳机"));
	}

	@Test
	public void regionPanelAndPickedPlaceLimitTheFeed() {
		MiliServer s = AppHost.server();
		DiscoverSeed.item(s, "卖家丁", "region楼下", 6, 0, LNG + 0.005, LAT, 600);
		DiscoverSeed.item(s, "卖家丁", "region通州", 6, 0, LNG + 0.25, LAT, 600);
		DiscoverSeed.item(s, "卖家丁", "region上海", 6, 0, 121.47, 31.23, 600);
		MiliBrowseActivity browse = home();
		AbsListView list = list(browse, 0);
		waitRows(list, "region上海");

		browse.findViewById(R.id.left_btn).performClick();
		assertTrue(browse.regionPanelIsVisible());
		tap(browse.findViewById(R.id.standby));
		assertFalse(browse.regionPanelIsVisible());
		assertEquals(MiliBrowseActivity.RegionType.STAND_BY.getValue(), Global.getSharedInstance().getCurrentRegion());
		waitGone(list, "region通州");
		assertTrue(rows(list).contains("region楼下"));

		browse.findViewById(R.id.left_btn).performClick();
		tap(browse.findViewById(R.id.city));
		waitRows(list, "region通州");
		assertFalse(rows(list).contains("region上海"));

		browse.findViewById(R.id.left_btn).performClick();
		tap(browse.findViewById(R.id.country));
		waitRows(list, "region上海");

		// a circle picked on the map (request 100, forwarded by the host) moves the feed there
		JSONObject circle = new JSONObject();
		circle.put("x", 121.47);
		circle.put("y", 31.23);
		browse.onTabActivityResult(100, Activity.RESULT_OK, new Intent().putExtra("poi", circle));
		pull(list);
		waitRows(list, "region上海 国贸 0m ");
		// the map moved without a pick (back, with use_force): its centre counts
		Intent moved = new Intent().putExtra("use_force", true).putExtra("latitude", LAT).putExtra("longitude", LNG + 0.005);
		browse.onTabActivityResult(100, Activity.RESULT_CANCELED, moved);
		pull(list);
		waitRows(list, "region楼下 国贸 0m ");

		// a failed fix shows the prompt
		LocationData failed = new LocationData();
		failed.error_code = 1;
		browse.LocationChanged(failed);
		assertEquals(View.VISIBLE, browse.findViewById(R.id.lbs_prompt).getVisibility());
	}

	@Test
	public void bannerOnHotTabOpensItemAndWebPage() {
		MiliServer s = AppHost.server();
		long oid = DiscoverSeed.item(s, "卖家戊", "banner宝贝", 2, 0, LNG, LAT, 600);
		long uid = DiscoverSeed.user(s, "卖家戊");
		DiscoverSeed.banner(s, 0, oid, uid, "");
		DiscoverSeed.banner(s, "1", 0, 0, "http://www.example.com/event");
		DiscoverSeed.banner(s, null, 0, 0, "");
		MiliBrowseActivity browse = home();
		AbsListView grid = list(browse, 1);
		waitRows(grid, "banner宝贝");
		select(browse, 1);
		View banner = fragment(browse, 1).getView().findViewById(R.id.banner_container);
		assertEquals(View.VISIBLE, banner.getVisibility());
		ViewGroup pages = (ViewGroup) banner.findViewById(R.id.banners);
		assertEquals(3, pages.getChildCount());
		((BannerView) pages).startAdvCycle();

		tap(pages);
		Intent item = started(browse, UGCFinalActivity.class);
		assertEquals(oid, item.getLongExtra("object_id", 0));
		assertEquals(uid, item.getLongExtra("user_id", 0));

		swipeLeft(pages);
		tap(pages);
		assertEquals("http://www.example.com/event", started(browse, WebViewActivity.class).getStringExtra("url"));

		swipeLeft(pages);
		tap(pages);
		assertEquals(null, shadowOf(browse).getNextStartedActivity());
		assertEquals(null, shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void categoryKeywordAndAdvancedSearchShowResults() {
		MiliServer s = AppHost.server();
		DiscoverSeed.item(s, "卖家己", "search手机甲", 2, 2, LNG, LAT, 600);
		DiscoverSeed.item(s, "卖家己", "search手机乙", 2, 3, LNG, LAT, 600);
		long dear = DiscoverSeed.item(s, "卖家己", "search手机丙", 2, 3, LNG, LAT, 600);
		DiscoverSeed.bids(s, dear, 88);
		DiscoverSeed.item(s, "卖家己", "search台灯", 18, 3, LNG, LAT, 600);
		UgcTypeListActivity types = categories();
		AbsListView list = refreshable(types);
		waitRows(list, "手机");

		list.performItemClick(null, position(list, "手机"), 0);
		Explorer_Activity byCategory = AppHost.next(types, Explorer_Activity.class);
		assertEquals("手机", ((TextView) byCategory.findViewById(R.id.center_text)).getText().toString());
		waitRows(refreshable(byCategory), "search手机丙");
		assertFalse(rows(refreshable(byCategory)).contains("search台灯"));

		((EditText) types.findViewById(R.id.edit_text)).setText("search手机");
		types.findViewById(R.id.search_button).performClick();
		AbsListView found = refreshable(AppHost.next(types, Explorer_Activity.class));
		waitRows(found, "search手机甲");
		assertTrue(rows(found).contains("search手机乙") && !rows(found).contains("search台灯"));

		// 高级: cheapest first, buyer picks up (买家自取)
		types.findViewById(R.id.right_btn).performClick();
		UgcTypeListActivity2 filter = AppHost.next(types, UgcTypeListActivity2.class);
		assertEquals("search手机", ((TextView) filter.findViewById(R.id.edit_text2)).getText().toString());
		ListView orders = (ListView) filter.findViewById(R.id.listView01);
		orders.performItemClick(null, 0, 0);
		filter.findViewById(R.id.deliveryType).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("买家自取", ((TextView) filter.findViewById(R.id.deliveryType)).getText().toString());
		filter.findViewById(R.id.gaoji_shaixuan_button).performClick();
		assertTrue(filter.isFinishing());
		shadowOf(types).receiveResult(shadowOf(types).getNextStartedActivityForResult().intent, shadowOf(filter).getResultCode(),
				shadowOf(filter).getResultIntent());
		Intent advanced = shadowOf(types).peekNextStartedActivity();
		assertEquals(7, advanced.getIntExtra("type", 0));
		assertEquals(3, advanced.getIntExtra("mail", 0));
		AbsListView sorted = refreshable(AppHost.next(types, Explorer_Activity.class));
		waitRows(sorted, "search手机丙");
		assertTrue(position(sorted, "search手机乙") < position(sorted, "search手机丙"));
		assertFalse(rows(sorted).contains("search手机甲"));
	}

	@Test
	public void emptySearchPostsTheWishAsSignature() {
		MiliServer s = AppHost.server();
		long me = AppHost.login("许愿的人");
		UgcTypeListActivity types = categories();
		((EditText) types.findViewById(R.id.edit_text)).setText("没有人卖的月球石");
		types.findViewById(R.id.search_button).performClick();
		Explorer_Activity results = AppHost.next(types, Explorer_Activity.class);
		AbsListView list = refreshable(results);
		waitRows(list, "求个宝贝");

		View empty = list.getAdapter().getView(position(list, "求个宝贝"), null, list);
		empty.findViewById(R.id.btnEditSign).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("求月球石&火星土 100%真");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertEquals("求月球石&火星土 100%真", ((TextView) empty.findViewById(R.id.btnEditSign)).getText().toString());
		empty.findViewById(R.id.btnCommitSign).performClick();
		waitFinished(results);
		assertEquals("求月球石&火星土 100%真", DiscoverSeed.sign(s, me));
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void barcodeFromCameraSearchesItsCode() {
		MiliServer s = AppHost.server();
		DiscoverSeed.item(s, "卖家庚", "条码6901234567892洗发水", 10, 0, LNG, LAT, 600);
		UgcTypeListActivity types = categories();
		types.findViewById(R.id.barcode).performClick();
		BarcodeScannerActivity scanner = AppHost.next(types, BarcodeScannerActivity.class);
		// the device makes the preview's surface: the camera opens on it
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) scanner.findViewById(R.id.preview_view)).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks())
			c.surfaceCreated(holder);
		final Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();

		// a frame with nothing in it opens nothing; the next frame is asked for
		frame(camera, new byte[size.width * size.height * 3 / 2]);
		AppHost.waitUntil("the next frame asked for", new Callable<Boolean>() {
			public Boolean call() {
				return ReflectionHelpers.getField(shadowOf(camera), "previewCallback") != null;
			}
		});
		assertEquals(null, shadowOf(scanner).getNextStartedActivity());

		// a frame carrying an EAN-13 code opens the search for it
		frame(camera, ean13("6901234567892", size.width, size.height));
		waitFinished(scanner);
		Explorer_Activity results = AppHost.next(scanner, Explorer_Activity.class);
		assertEquals("6901234567892", results.getIntent().getStringExtra("keyword"));
		waitRows(refreshable(results), "条码6901234567892洗发水");
	}

	@Test
	public void rankingBoardsCityPickerAndProfile() {
		MiliServer s = AppHost.server();
		long me = AppHost.login("排行的我");
		DiscoverSeed.place(s, me, LNG, LAT, "北京", 500);
		long rich = DiscoverSeed.user(s, "上海首富");
		DiscoverSeed.place(s, rich, 121.47, 31.23, "上海", 900000);
		UgcTypeListActivity types = categories();
		AbsListView list = refreshable(types);
		waitRows(list, "米粒排行榜");
		list.getAdapter().getView(position(list, "米粒排行榜"), null, list).performClick();
		RankingActivity ranking = AppHost.next(types, RankingActivity.class);
		final ViewPager pager = (ViewPager) ranking.findViewById(R.id.viewpage);
		AppHost.waitUntil("the boards", new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter().getCount() == 2;
			}
		});
		settle();
		AbsListView board = board(ranking, 0);
		String header = row(board, 1);
		assertTrue(header, header.contains("全国榜") && header.contains("你在北京排名: ") && header.contains("米粒数: 500"));
		assertEquals(2, position(board, "上海首富"));

		// on the city board the header opens the city list (city.plist); picking 上海 shows its board
		pager.setCurrentItem(1);
		settle();
		board = board(ranking, 1);
		assertTrue(row(board, 1).contains("北京榜"));
		board.getAdapter().getView(1, null, board).performClick();
		MiliSelectCityActivity cities = AppHost.next(ranking, MiliSelectCityActivity.class);
		ListView cityList = (ListView) cities.findViewById(R.id.list);
		int shanghai = -1;
		for (int i = 0; i < cityList.getAdapter().getCount(); i++)
			if ("上海".equals(cityList.getAdapter().getItem(i)))
				shanghai = i;
		cityList.performItemClick(null, shanghai, 0);
		shadowOf(ranking).receiveResult(shadowOf(ranking).getNextStartedActivityForResult().intent, shadowOf(cities).getResultCode(),
				shadowOf(cities).getResultIntent());
		final AbsListView shanghaiBoard = board(ranking, 1);
		waitRows(shanghaiBoard, "上海榜单");
		assertFalse(rows(shanghaiBoard).contains("排行的我"));
		shanghaiBoard.getAdapter().getView(position(shanghaiBoard, "上海首富"), null, shanghaiBoard).performClick();
		assertEquals(rich, started(ranking, ProfileActivity.class).getLongExtra("user_id", 0));
	}

	@Test
	public void searchInputsFilterDefaultsAndWishWhenLoggedOut() {
		MiliServer s = AppHost.server();
		DiscoverSeed.item(s, "卖家辛", "100%纯棉T恤&短裤", 7, 4, LNG, LAT, 600);
		Global.getSharedInstance().getAccount().logout();
		UgcTypeListActivity types = categories();
		EditText box = (EditText) types.findViewById(R.id.edit_text);

		// nothing typed, or the old placeholder text, searches nothing
		types.findViewById(R.id.search_button).performClick();
		box.setText("查找物品");
		types.findViewById(R.id.search_button).performClick();
		assertEquals(null, shadowOf(types).getNextStartedActivity());

		// the text goes as typed, signs and all
		box.setText("100%纯棉");
		types.findViewById(R.id.search_button).performClick();
		waitRows(refreshable(AppHost.next(types, Explorer_Activity.class)), "100%纯棉T恤&短裤");
		box.setText("T恤&短裤");
		types.findViewById(R.id.search_button).performClick();
		waitRows(refreshable(AppHost.next(types, Explorer_Activity.class)), "100%纯棉T恤&短裤");

		// the filter left as it is: default order, any delivery; its back button searches nothing
		types.findViewById(R.id.right_btn).performClick();
		UgcTypeListActivity2 filter = AppHost.next(types, UgcTypeListActivity2.class);
		filter.findViewById(R.id.gaoji_shaixuan_button).performClick();
		assertEquals(5, shadowOf(filter).getResultIntent().getIntExtra("search_select", 0));
		assertEquals(-1, shadowOf(filter).getResultIntent().getIntExtra("mailstyle", 0));
		types.findViewById(R.id.right_btn).performClick();
		filter = AppHost.next(types, UgcTypeListActivity2.class);
		filter.findViewById(R.id.left_btn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(filter).getResultCode());
		shadowOf(types).receiveResult(shadowOf(types).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(null, shadowOf(types).getNextStartedActivity());

		// a wish needs an account: the server's refusal is shown and the results close
		box.setText("没有人卖的火星土");
		types.findViewById(R.id.search_button).performClick();
		Explorer_Activity results = AppHost.next(types, Explorer_Activity.class);
		AbsListView list = refreshable(results);
		waitRows(list, "求个宝贝");
		View empty = list.getAdapter().getView(position(list, "求个宝贝"), null, list);
		empty.findViewById(R.id.btnCommitSign).performClick();
		assertFalse("the untouched label is no wish", results.isFinishing());
		empty.findViewById(R.id.btnEditSign).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("求火星土");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		empty.findViewById(R.id.btnCommitSign).performClick();
		waitFinished(results);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rankingLoggedOutShowsTheNationalBoardOnly() {
		AppHost.server();
		Global.getSharedInstance().getAccount().logout();
		RankingActivity ranking = AppHost.start(RankingActivity.class, new Intent());
		final ViewPager pager = (ViewPager) ranking.findViewById(R.id.viewpage);
		AppHost.waitUntil("the board", new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter().getCount() > 0;
			}
		});
		settle();
		assertEquals(1, pager.getAdapter().getCount());
		View header = board(ranking, 0).getAdapter().getView(1, null, board(ranking, 0));
		assertEquals("全国榜榜单", ((TextView) header.findViewById(R.id.dangqianpaiming)).getText().toString());
		assertEquals(View.GONE, header.findViewById(R.id.milishu).getVisibility());
	}

	// ---- helpers: the home tab, its lists, the user's touches

	static MiliBrowseActivity home() {
		DashboardActivity dashboard = AppHost.start(DashboardActivity.class, null);
		return (MiliBrowseActivity) AppHost.currentTab(dashboard);
	}

	/** The categories tab (浏览) of the dashboard. */
	static UgcTypeListActivity categories() {
		DashboardActivity dashboard = AppHost.start(DashboardActivity.class, null);
		dashboard.findViewById(R.id.tab_ugclist).performClick();
		AppHost.idle();
		return (UgcTypeListActivity) AppHost.currentTab(dashboard);
	}

	static AbsListView refreshable(Activity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.list)).getRefreshableView();
	}

	static AbsListView board(RankingActivity ranking, int page) {
		View v = RankingActivity.getActiveFragment(ranking.getSupportFragmentManager(), (ViewPager) ranking.findViewById(R.id.viewpage), page).getView();
		return ((PullToRefreshListView) v.findViewById(R.id.list)).getRefreshableView();
	}

	static void waitFinished(final Activity activity) {
		AppHost.waitUntil("closing " + activity, new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		});
	}

	/** The camera delivers one preview frame; as on the device, a one-shot callback is then spent. */
	static void frame(Camera camera, byte[] nv21) {
		shadowOf(camera).invokePreviewCallback(nv21);
		camera.setOneShotPreviewCallback(null);
	}

	/** An NV21 frame of this size, white, with the code drawn by ZXing's EAN-13 writer in its middle. */
	static byte[] ean13(String code, int width, int height) {
		BitMatrix bars = new EAN13Writer().encode(code, BarcodeFormat.EAN_13, width / 2, height / 4);
		byte[] nv21 = new byte[width * height * 3 / 2];
		java.util.Arrays.fill(nv21, 0, width * height, (byte) 255);
		int left = (width - bars.getWidth()) / 2, top = (height - bars.getHeight()) / 2;
		for (int y = 0; y < bars.getHeight(); y++)
			for (int x = 0; x < bars.getWidth(); x++)
				if (bars.get(x, y))
					nv21[(top + y) * width + left + x] = 0;
		return nv21;
	}

	static BrowseListFragment fragment(MiliBrowseActivity browse, int page) {
		return (BrowseListFragment) MiliBrowseActivity.getActiveFragment(browse.getSupportFragmentManager(),
				(ViewPager) browse.findViewById(R.id.viewpage), page);
	}

	public static AbsListView list(MiliBrowseActivity browse, int page) {
		return fragment(browse, page).table;
	}

	static void select(MiliBrowseActivity browse, int page) {
		((ViewPager) browse.findViewById(R.id.viewpage)).setCurrentItem(page);
		settle();
	}

	/** A finger pulling the list down from its top and letting go. */
	static void pull(AbsListView list) {
		View ptr = (View) list.getParent().getParent();
		long t = SystemClock.uptimeMillis();
		float x = ptr.getWidth() / 2f;
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
		for (int i = 1; i <= 10; i++)
			ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, 10 + i * 40, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, x, 410, 0));
		settle();
	}

	/** A tap on the list's "more" row. */
	static void more(AbsListView list) {
		list.getAdapter().getView(position(list, "加载更多"), null, list).findViewById(R.id.button).performClick();
	}

	static String text(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(text(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	static String row(AbsListView list, int position) {
		return text(list.getAdapter().getView(position, null, list));
	}

	static String rows(AbsListView list) {
		Adapter a = list.getAdapter();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; a != null && i < a.getCount(); i++)
			sb.append(row(list, i)).append('|');
		return sb.toString();
	}

	static int position(AbsListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (row(list, i).contains(name))
				return i;
		return -1;
	}

	public static void waitRows(final AbsListView list, final String name) {
		AppHost.waitUntil(name, new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).contains(name);
			}
		});
	}

	static void waitGone(final AbsListView list, final String name) {
		AppHost.waitUntil("no " + name, new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() > 1 && !rows(list).contains(name);
			}
		});
	}

	/** The activity the screen asked for last (as a tab child or on its own). */
	static Intent started(Activity from, Class<?> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null)
			intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(expected.getName(), intent == null ? null : intent.getComponent().getClassName());
		return intent;
	}

	static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
		settle();
	}

	static void swipeLeft(View v) {
		long t = SystemClock.uptimeMillis();
		float w = Math.max(v.getWidth(), 300), y = 10;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * 0.9f, y, 0));
		for (int i = 1; i <= 8; i++)
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (0.9f - 0.1f * i), y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, w * 0.1f, y, 0));
		settle();
		v.computeScroll(); // the next frame's draw ends the page's scroll
	}

	/** Lets a second pass on the device's clock: animations (a pull's scroll, a page change) run to their end. */
	static void settle() {
		org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
	}
}
