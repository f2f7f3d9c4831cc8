package com.alvoria.mili.activities.publish;

import com.alvoria.mili.HostMediaStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alvoria.mili.AppHost;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.activities.circle.CircleListActivity;
import com.alvoria.mili.activities.home.DiscoverTest;
import com.alvoria.mili.activities.home.MiliBrowseActivity;
import com.alvoria.mili.activities.circle.CreateOrUpdateCircleActivity;
import com.alvoria.mili.activities.circle.SearchCircleActivity;
import com.alvoria.mili.activities.commons.MiliCropImageActivity;
import com.alvoria.view.CropImageView;
import com.alvoria.mili.activities.map.MyMapView;
import com.alvoria.mili.activities.map.PoiListActivity;
import com.alvoria.mili.activities.profile.SnsBindListActivity;
import com.alvoria.mili.adapters.SimpleAdapter;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.view.HorizontalDraggableGridView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import model.Global;
import model.Profile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.MiliServer;
import server.PublishSeed;

import ugc.ChooseTypeDialog;

/** Publishing an item, its photos, category, circle and price; circles and places; the share after it. */
@RunWith(RobolectricTestRunner.class)
public class PublishTest {
	/** The intent the last {@link #open} started, for handing its result back. */
	private Intent asked;

	/** The vendor flag is the app's one static: a later test class must not start as a vendor. */
	@After
	public void noVendorAfterwards() {
		Global.getSharedInstance().setIsVendor(false);
	}

	@Test
	public void publishesAnItemWithPhotosCategoryCircleAndAuction() throws Exception {
		final MiliServer s = AppHost.server();
		final long me = signIn("seller40", false);
		long circle = PublishSeed.circle(s, me, "国贸二手圈", 0);
		DashboardActivity home = AppHost.start(DashboardActivity.class, new Intent());
		home.findViewById(R.id.tab_publish).performClick();
		final NewPublishActivity p = open(home, NewPublishActivity.class);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertEquals(View.GONE, p.findViewById(R.id.item_num_container).getVisibility());

		addPhotoFromAlbum(p, picture(0xFFCC0000));
		addPhotoFromAlbum(p, picture(0xFF0000CC));
		HorizontalDraggableGridView grid = (HorizontalDraggableGridView) p.findViewById(R.id.horizontalDraggableGridView);
		assertEquals(4, grid.getChildCount());
		String first = grid.getChildrenTagsArray().getJSONObject(0).getString("imgstr");
		String second = grid.getChildrenTagsArray().getJSONObject(1).getString("imgstr");
		drag(grid, 3, 2);
		assertEquals(second, grid.getChildrenTagsArray().getJSONObject(0).getString("imgstr"));

		((EditText) p.findViewById(R.id.name)).setText("旧相机");
		((EditText) p.findViewById(R.id.description)).setText("九成新，带镜头");
		p.findViewById(R.id.category).performClick();
		AppHost.waitUntil("the categories", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() instanceof ChooseTypeDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		listOf(ShadowDialog.getLatestDialog().findViewById(R.id.list)).performItemClick(null, 5, 0);
		assertEquals("相机", ((Button) p.findViewById(R.id.category)).getText().toString());

		p.findViewById(R.id.location).performClick();
		CircleListActivity circles = open(p, CircleListActivity.class);
		click(rowsOf(circles, 0), "国贸二手圈", 2);
		back(circles, p);
		assertEquals("国贸二手圈", ((Button) p.findViewById(R.id.location)).getText().toString());

		titleRight(p);
		((EditText) p.findViewById(R.id.start_price)).setText("20");
		AppHost.waitUntil("the limits", new Callable<Boolean>() {
			public Boolean call() {
				return "1-3".equals(((Button) p.findViewById(R.id.bid_days)).getHint().toString());
			}
		});
		assertEquals("0-300", ((EditText) p.findViewById(R.id.start_price)).getHint().toString());
		p.findViewById(R.id.bid_days).performClick();
		assertEquals("发布3件物品，解锁更多天数", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		p.findViewById(R.id.deliveryType).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		p.findViewById(R.id.distance_limit).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		((CheckBox) p.findViewById(R.id.auto_rebid)).setChecked(true);
		// Synced to the one bound site (开心网, the third).
		p.snsSelectView.performItemClick(null, 2, 0);
		assertEquals("3天", ((Button) p.findViewById(R.id.bid_days)).getText().toString());
		assertEquals("快递到付", ((TextView) p.findViewById(R.id.textview_deliveryType)).getText().toString());
		titleRight(p);

		AppHost.waitUntil("the item on the server", new Callable<Boolean>() {
			public Boolean call() {
				return PublishSeed.lastItem(s, me) != null;
			}
		});
		assertEquals("旧相机|九成新，带镜头|4|" + circle + "|20|3|5|1|1|1|[" + second + ", " + first + "]", PublishSeed.lastItem(s, me));
		assertEquals("object|1", PublishSeed.lastShare(s, me));
		ShareActivity share = open(p, ShareActivity.class);
		assertEquals("发布成功", ((TextView) share.findViewById(R.id.center_text)).getText().toString());
		assertTrue(p.isFinishing());

		// The next publish starts from what was kept: category, circle and delivery, no name.
		home.findViewById(R.id.tab_publish).performClick();
		NewPublishActivity again = open(home, NewPublishActivity.class);
		assertEquals("", ((EditText) again.findViewById(R.id.name)).getText().toString());
		assertEquals("相机", ((Button) again.findViewById(R.id.category)).getText().toString());
		assertEquals("国贸二手圈", ((Button) again.findViewById(R.id.location)).getText().toString());
		titleRight(again);
		assertEquals("快递到付", ((TextView) again.findViewById(R.id.textview_deliveryType)).getText().toString());
	}

	@Test
	public void leavingAsksFirstAndKeepsTheDraft() {
		AppHost.server();
		signIn("seller40b", false);
		DashboardActivity home = AppHost.start(DashboardActivity.class, new Intent());
		home.findViewById(R.id.tab_publish).performClick();
		NewPublishActivity p = open(home, NewPublishActivity.class);
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue("nothing typed: it leaves at once", p.isFinishing());

		home.findViewById(R.id.tab_publish).performClick();
		p = open(home, NewPublishActivity.class);
		((EditText) p.findViewById(R.id.name)).setText("台灯");
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("你的物品还没有完成发布，确定退出吗？", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		assertFalse(p.isFinishing());
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		assertTrue(p.isFinishing());

		home.findViewById(R.id.tab_publish).performClick();
		p = open(home, NewPublishActivity.class);
		assertEquals("台灯", ((EditText) p.findViewById(R.id.name)).getText().toString());
	}

	@Test
	public void publishChecksEachFieldInTurnAndAVendorSetsTheStock() {
		final MiliServer s = AppHost.server();
		final long me = signIn("vendor40", true);
		long circle = PublishSeed.circle(s, me, "望京小区圈", 4);
		for (int i = 0; i < 3; i++) {
			PublishSeed.added(s, me, "旧物" + i);
		}
		DashboardActivity home = AppHost.start(DashboardActivity.class, new Intent());
		// A circle picked before is offered first.
		home.getSharedPreferences("circlelist", 0).edit().putString("last", PublishSeed.circleJson(s, circle)).commit();
		home.findViewById(R.id.tab_publish).performClick();
		final NewPublishActivity p = open(home, NewPublishActivity.class);

		p.findViewById(R.id.item_num).performClick();
		Dialog count = ShadowDialog.getLatestDialog();
		assertEquals("1-5", ((TextView) count.findViewById(R.id.value)).getText().toString());
		((EditText) count.findViewById(R.id.count)).setText("9");
		assertEquals("5", ((EditText) count.findViewById(R.id.count)).getText().toString());
		((EditText) count.findViewById(R.id.count)).setText("3");
		count.findViewById(R.id.item_count_confirm).performClick();
		assertEquals("团购数量：3件", ((Button) p.findViewById(R.id.item_num)).getText().toString());

		assertEquals("请输入物品名称", publishFromStep1(p));
		((EditText) p.findViewById(R.id.name)).setText("台灯");
		assertEquals("请输入物品描述", publishFromStep1(p));
		((EditText) p.findViewById(R.id.description)).setText("护眼台灯");
		assertEquals("请选择物品类别", publishFromStep1(p));
		p.setType(JSON.parseObject("{\"category_id\":18,\"name\":\"家居\"}"));
		assertEquals("请选择物品交换圈子", publishFromStep1(p));
		p.findViewById(R.id.location).performClick();
		assertEquals("查找圈子", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("望京小区圈", ((Button) p.findViewById(R.id.location)).getText().toString());
		assertEquals("请选择适当的拍卖有效期", publishFromStep1(p));
		titleRight(p);
		p.findViewById(R.id.bid_days).performClick();
		// Three items published: the longer auctions are open.
		assertEquals("时间越短，成交越快", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(7, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		titleRight(p);
		assertEquals("请选择物品的交付方式", ShadowToast.getTextOfLatestToast());
		p.findViewById(R.id.deliveryType).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);

		// Above a vendor's limit: the server's error is shown and the screen stays.
		assertEquals("0-1000", ((EditText) p.findViewById(R.id.start_price)).getHint().toString());
		((EditText) p.findViewById(R.id.start_price)).setText("1200");
		titleRight(p);
		AppHost.waitUntil("the refusal", new Callable<Boolean>() {
			public Boolean call() {
				return "起拍价不能超过1000".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(p.isFinishing());
		((EditText) p.findViewById(R.id.start_price)).setText("30");
		titleRight(p);
		AppHost.waitUntil("the item on the server", new Callable<Boolean>() {
			public Boolean call() {
				return PublishSeed.lastItem(s, me).startsWith("台灯");
			}
		});
		assertEquals("台灯|护眼台灯|18|" + circle + "|30|1|3|0|0|3|[]", PublishSeed.lastItem(s, me));
	}

	@Test
	public void theOlderPublishScreenPublishesWhenStartedDirectly() throws Exception {
		final MiliServer s = AppHost.server();
		final long me = signIn("seller41", false);
		long circle = PublishSeed.circle(s, me, "国贸旧圈", 0);
		DashboardActivity home = AppHost.start(DashboardActivity.class, new Intent());
		PublishActivity.launch(home);
		final PublishActivity p = open(home, PublishActivity.class);

		final AdapterView<?> photos = (AdapterView<?>) p.findViewById(R.id.logo_list_view);
		photos.performItemClick(null, 0, 0);
		pickFromAlbum(p, picture(0xFF00CC00));
		AppHost.waitUntil("the uploaded photo", new Callable<Boolean>() {
			public Boolean call() {
				return photos.getAdapter().getCount() == 2;
			}
		});
		((EditText) p.findViewById(R.id.name)).setText("自行车");
		((EditText) p.findViewById(R.id.description)).setText("骑了一年");

		p.findViewById(R.id.category).performClick();
		ChooseUgcTypeActivity types = open(p, ChooseUgcTypeActivity.class);
		rowsOf(types, 15).performItemClick(null, 16, 0);
		back(types, p);
		assertEquals("运动", ((Button) p.findViewById(R.id.category)).getText().toString());

		p.findViewById(R.id.price).performClick();
		PublishUGCPriceSettingActivity price = open(p, PublishUGCPriceSettingActivity.class);
		((EditText) price.findViewById(R.id.start_price)).setText("50");
		price.findViewById(R.id.bid_days).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		price.findViewById(R.id.deliveryType).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		titleRight(price);
		back(price, p);
		assertEquals("起拍50米 竞拍2天 任意范围可拍", ((Button) p.findViewById(R.id.price)).getText().toString());

		p.findViewById(R.id.location).performClick();
		CircleListActivity circles = open(p, CircleListActivity.class);
		click(rowsOf(circles, 0), "国贸旧圈", 2);
		back(circles, p);
		assertEquals("国贸旧圈", ((Button) p.findViewById(R.id.location)).getText().toString());

		p.findViewById(R.id.publish).performClick();
		DashboardActivity after = open(p, DashboardActivity.class);
		assertEquals("tab_browse", after.getTabHost().getCurrentTabTag());
		assertTrue(p.isFinishing());
		assertTrue(PublishSeed.lastItem(s, me), PublishSeed.lastItem(s, me).matches("自行车\\|骑了一年\\|15\\|" + circle + "\\|50\\|2\\|2\\|0\\|1\\|1\\|\\[p\\w+\\]"));
	}

	@Test
	public void theShareScreenSharesAndLeadsBackHome() {
		MiliServer s = AppHost.server();
		long me = signIn("sharer42", false);
		DashboardActivity home = AppHost.start(DashboardActivity.class, new Intent());
		final AbsListView latest = DiscoverTest.list((MiliBrowseActivity) AppHost.currentTab(home), 0);
		AppHost.waitUntil("the home's 最新 list", new Callable<Boolean>() {
			public Boolean call() {
				return latest.getAdapter() != null && latest.getAdapter().getCount() > 0;
			}
		});
		ShareActivity share = shareAfterPublishing(s, me, home);

		share.findViewById(R.id.wx).performClick();
		share.findViewById(R.id.wx_timeline).performClick();
		assertEquals("WeChat took both", 0, ShadowToast.shownToastCount());
		// QQ is not bound: its button is grey and leads to binding.
		share.findViewById(R.id.qq).performClick();
		open(share, SnsBindListActivity.class);

		share.findViewById(R.id.confirm).performClick();
		assertTrue(share.isFinishing());
		// The home is singleTask: the system hands the running one the new intent, and its 最新 list reloads.
		Intent back = shadowOf(share).getNextStartedActivity();
		assertEquals("", back.getStringExtra("type"));
		assertTrue(back.getStringExtra("url").startsWith(s.getBaseUrl() + "/pic/"));
		AppHost.newIntent(home, back);
		assertEquals("tab_browse", home.getTabHost().getCurrentTabTag());
		DiscoverTest.waitRows(latest, "小熊玩偶");
	}

	/** A user with no site bound (the one signed in with unbound): after publishing, 完成 brings up the bind hint on the home. */
	@Test
	public void withNoSiteBoundTheHomeOffersBindingAfterPublishing() {
		MiliServer s = AppHost.server();
		long me = signIn("binder73", false);
		server.Seed.call(s, me, "/user/sns_unbind.json", "site_ids", 1);
		final Profile profile = Global.getSharedInstance().getAccount().getProfile();
		profile.refresh(0);
		AppHost.waitUntil("my profile with no site bound", new Callable<Boolean>() {
			public Boolean call() {
				return JsonHelper.getCount(JsonHelper.getJsonForKey(profile.getData(), "bind_list")) == 0;
			}
		});
		DashboardActivity home = AppHost.start(DashboardActivity.class, new Intent());
		ShareActivity share = shareAfterPublishing(s, me, home);
		share.findViewById(R.id.confirm).performClick();
		Intent back = shadowOf(share).getNextStartedActivity();
		assertEquals("bindhint", back.getStringExtra("type"));
		AppHost.newIntent(home, back);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ugc.BindHintDialog && ShadowDialog.getLatestDialog().isShowing());
	}

	/** The share screen that publishing 小熊玩偶 from the home's 卖 button leads to. */
	ShareActivity shareAfterPublishing(MiliServer s, long me, DashboardActivity home) {
		home.findViewById(R.id.tab_publish).performClick();
		final NewPublishActivity p = open(home, NewPublishActivity.class);
		AppHost.waitUntil("the sites to share to", new Callable<Boolean>() {
			public Boolean call() {
				return p.snsSelectView.getAdapter().getCount() > 0;
			}
		});
		ShareActivity.launch(p, "发布成功", PublishSeed.added(s, me, "小熊玩偶"));
		return open(p, ShareActivity.class);
	}

	@Test
	public void theCirclePickerListsNearbyCirclesOfItsTypeAndOffersSearchAndCreate() {
		MiliServer s = AppHost.server();
		long me = signIn("circler43", false);
		PublishSeed.circle(s, me, "国贸白领圈", 0);
		PublishSeed.circle(s, me, "北大校园圈", 3);
		DashboardActivity home = AppHost.start(DashboardActivity.class, new Intent());
		home.findViewById(R.id.tab_publish).performClick();
		NewPublishActivity p = open(home, NewPublishActivity.class);
		p.findViewById(R.id.location).performClick();
		CircleListActivity circles = open(p, CircleListActivity.class);
		assertEquals("office", asked.getStringExtra("type"));
		List<String> names = names(rowsOf(circles, 0));
		assertTrue(names.contains("国贸白领圈"));
		assertFalse("only office circles", names.contains("北大校园圈"));
		assertEquals(View.VISIBLE, circles.map_circle_create_circle.getVisibility());

		circles.map_circle_create_circle.performClick();
		CreateOrUpdateCircleActivity create = open(circles, CreateOrUpdateCircleActivity.class);
		assertEquals("创建圈子", ((TextView) create.findViewById(R.id.center_text)).getText().toString());

		((EditText) circles.findViewById(R.id.map_circle_search_et)).setText("北大");
		circles.findViewById(R.id.map_circle_search_btn).performClick();
		SearchCircleActivity search = open(circles, SearchCircleActivity.class);
		assertTrue(circles.isFinishing());
		assertTrue(names(rowsOf(search, 0)).contains("北大校园圈"));

		// Back from the map: no circle, the map's centre handed back.
		circles = AppHost.start(CircleListActivity.class, new Intent(p, CircleListActivity.class).putExtra("type", "office"));
		circles.findViewById(R.id.title_bar).findViewById(R.id.left_btn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(circles).getResultCode());
		assertTrue(shadowOf(circles).getResultIntent().getBooleanExtra("use_force", false));
		assertEquals(39.915, shadowOf(circles).getResultIntent().getDoubleExtra("latitude", 0), 0.001);
	}

	@Test
	public void aCircleFoundBySearchBecomesThePlaceOfThePublishScreen() {
		MiliServer s = AppHost.server();
		long me = signIn("circler44", false);
		PublishSeed.circle(s, me, "中关村极客圈", 2);
		PublishSeed.circle(s, me, "三里屯潮人圈", 1);
		DashboardActivity home = AppHost.start(DashboardActivity.class, new Intent());
		home.findViewById(R.id.tab_publish).performClick();
		NewPublishActivity p = open(home, NewPublishActivity.class);
		p.findViewById(R.id.location).performClick();
		CircleListActivity circles = open(p, CircleListActivity.class);
		((EditText) circles.findViewById(R.id.map_circle_search_et)).setText("中关村");
		circles.findViewById(R.id.map_circle_search_btn).performClick();
		SearchCircleActivity search = open(circles, SearchCircleActivity.class);
		ListView rows = rowsOf(search, 0);
		assertFalse(names(rows).contains("三里屯潮人圈"));
		click(rows, "中关村极客圈", 2);
		assertTrue(search.isFinishing());
		assertEquals("中关村极客圈", ((Button) p.findViewById(R.id.location)).getText().toString());
		assertTrue(p.getSharedPreferences("circlelist", 0).getString("last", "").contains("中关村极客圈"));
	}

	@Test
	public void creatingACircleAtAPickedPlaceAndEditingIt() {
		final MiliServer s = AppHost.server();
		signIn("circler45", false);
		DashboardActivity home = AppHost.start(DashboardActivity.class, new Intent());
		home.findViewById(R.id.tab_publish).performClick();
		NewPublishActivity p = open(home, NewPublishActivity.class);
		p.findViewById(R.id.location).performClick();
		final CircleListActivity circles = open(p, CircleListActivity.class);
		AppHost.waitUntil("the create row", new Callable<Boolean>() {
			public Boolean call() {
				return circles.map_circle_create_circle.getVisibility() == View.VISIBLE;
			}
		});
		circles.map_circle_create_circle.performClick();
		final CreateOrUpdateCircleActivity c = open(circles, CreateOrUpdateCircleActivity.class);
		c.findViewById(R.id.create_circle_found).performClick();
		assertEquals("名字不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) c.findViewById(R.id.create_circle_name)).setText("中关村邻居圈");
		c.findViewById(R.id.create_circle_found).performClick();
		assertEquals("地址不能为空！", ShadowToast.getTextOfLatestToast());

		c.findViewById(R.id.create_circle_address).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		PoiListActivity poi = open(c, PoiListActivity.class);
		ListView places = rowsOf(poi, 1);
		assertEquals(Arrays.asList("国贸", "中关村"), names(places).subList(0, 2));
		places.performItemClick(null, 2, 0);
		back(poi, c);
		assertEquals("中关村", ((TextView) c.findViewById(R.id.create_circle_address)).getText().toString());
		((EditText) c.findViewById(R.id.create_circle_category)).setText("邻里 二手");
		c.findViewById(R.id.create_circle_found).performClick();
		AppHost.waitUntil("the circle made", new Callable<Boolean>() {
			public Boolean call() {
				return c.isFinishing();
			}
		});
		assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
		long id = PublishSeed.circleNamed(s, "中关村邻居圈");
		assertEquals("中关村邻居圈|[\"邻里\",\"二手\"]|中关村", PublishSeed.circleOf(s, id));

		// Its maker edits it from the list: the address stays.
		p.findViewById(R.id.location).performClick();
		CircleListActivity again = open(p, CircleListActivity.class);
		rowView(rowsOf(again, 0), "中关村邻居圈").findViewById(R.id.iv_profile_tab_bg).performClick();
		final CreateOrUpdateCircleActivity edit = open(again, CreateOrUpdateCircleActivity.class);
		assertEquals("中关村邻居圈", ((EditText) edit.findViewById(R.id.create_circle_name)).getText().toString());
		assertFalse(edit.findViewById(R.id.create_circle_address).isEnabled());
		((EditText) edit.findViewById(R.id.create_circle_name)).setText("中关村好邻居");
		edit.findViewById(R.id.create_circle_found).performClick();
		AppHost.waitUntil("the circle changed", new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		assertEquals("中关村好邻居|[\"邻里\",\"二手\"]|中关村", PublishSeed.circleOf(s, id));
	}

	@Test
	public void aPlaceIsPickedByTypeAndDraggingTheMapReloadsAroundItsCentre() {
		AppHost.server();
		signIn("placer46", false);
		DashboardActivity home = AppHost.start(DashboardActivity.class, new Intent());
		CreateOrUpdateCircleActivity c = AppHost.start(CreateOrUpdateCircleActivity.class, new Intent(home, CreateOrUpdateCircleActivity.class).putExtra("type", "create"));
		c.findViewById(R.id.create_circle_address_iv).performClick();
		ListView kinds = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("公共场所", kinds.getAdapter().getItem(3));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		final PoiListActivity poi = open(c, PoiListActivity.class);
		assertEquals("public", asked.getStringExtra("type"));
		assertEquals(Arrays.asList("天安门", "三里屯"), names(rowsOf(poi, 1)));

		// A dialog over the screen pauses it without stopping it.
		new android.app.Instrumentation().callActivityOnPause(poi);
		new android.app.Instrumentation().callActivityOnResume(poi);
		final model.ObjectList places = org.robolectric.util.ReflectionHelpers.getField(poi, "model_2");
		AppHost.waitUntil("the reload on resume", new Callable<Boolean>() {
			public Boolean call() {
				return !places.is_connection(model.ObjectList.OBJECTLIST_OPERATION_REFRESH);
			}
		});

		// The finger drags the map to 三里屯; the map (the SDK's part) moves its centre along.
		MyMapView map = (MyMapView) poi.findViewById(R.id.map);
		map.getController().setCenter(new GeoPoint(39937500, 116455100));
		long t = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 40, 120, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 40, 120, 0));
		AppHost.waitUntil("the places around 三里屯", new Callable<Boolean>() {
			public Boolean call() {
				return names(listOf(poi.findViewById(R.id.list))).equals(Arrays.asList("三里屯", "天安门"));
			}
		});

		// Back hands the new centre over instead of a place.
		poi.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(poi.isFinishing());
		assertEquals(0, shadowOf(poi).getResultCode());
		assertEquals(39.9375, shadowOf(poi).getResultIntent().getDoubleExtra("latitude", 0), 0.0001);
		assertEquals(116.4551, shadowOf(poi).getResultIntent().getDoubleExtra("longitude", 0), 0.0001);
	}

	/** Drawn natively, as on a device: the crop screen recycles its bitmap once its result is set. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPhotoFromTheCameraIsCroppedAndACancelLeavesNothing() throws Exception {
		AppHost.server();
		signIn("camera47", false);
		DashboardActivity home = AppHost.start(DashboardActivity.class, new Intent());
		home.findViewById(R.id.tab_publish).performClick();
		NewPublishActivity p = open(home, NewPublishActivity.class);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		HostMediaStore.install();
		final HorizontalDraggableGridView grid = (HorizontalDraggableGridView) p.findViewById(R.id.horizontalDraggableGridView);
		View add = grid.getChildAt(0).findViewById(R.id.btn);

		// The album closed without a choice, then a crop given up: nothing is added.
		add.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		add.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		takePicture(p);
		MiliCropImageActivity crop = open(p, MiliCropImageActivity.class);
		crop.cancelBtnClick(null);
		back(crop, p);
		assertEquals(0, grid.getChildrenTagsArray().size());

		add.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		takePicture(p);
		crop = open(p, MiliCropImageActivity.class);
		assertTrue(crop.findViewById(R.id.use).isEnabled());
		crop.findViewById(R.id.use).performClick();
		Bitmap cropped = shadowOf(crop).getResultIntent().getParcelableExtra(MiliCropImageActivity.RESULT_EXTRA_BMP_CROPEDIMAG);
		assertEquals(cropped.getWidth(), cropped.getHeight());
		back(crop, p);
		AppHost.waitUntil("the uploaded photo", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getChildrenTagsArray().size() == 1;
			}
		});
	}

	/** The crop screen without a picture ignores a touch; a box made horizontal once laid out crops 4:3. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void theCropBoxKeepsItsShape() {
		AppHost.server();
		MiliCropImageActivity.SOURCE_BMP = null;
		View empty = AppHost.start(MiliCropImageActivity.class, null).findViewById(R.id.crop_image);
		long t = SystemClock.uptimeMillis();
		assertFalse(empty.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0)));

		MiliCropImageActivity.SOURCE_BMP = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
		MiliCropImageActivity crop = AppHost.start(MiliCropImageActivity.class, null);
		assertTrue(crop.findViewById(R.id.crop_image).getWidth() > 0);
		((CropImageView) crop.findViewById(R.id.crop_image)).resetCropBorder(2); // the horizontal box
		AppHost.idle();
		crop.findViewById(R.id.use).performClick();
		Bitmap cropped = shadowOf(crop).getResultIntent().getParcelableExtra(MiliCropImageActivity.RESULT_EXTRA_BMP_CROPEDIMAG);
		assertEquals(400, cropped.getWidth());
		assertEquals(300, cropped.getHeight());
	}

	// ---- the host's part


	/** The camera app writes its photo where it was told and answers OK with no data. */
	static void takePicture(Activity a) throws Exception {
		Intent capture = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap b = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(0xFF336699);
		FileOutputStream file = new FileOutputStream(out.getPath());
		b.compress(Bitmap.CompressFormat.JPEG, 90, file);
		file.close();
		shadowOf(a).receiveResult(capture, Activity.RESULT_OK, null);
	}

	/** Signs in as LoginActivity does: the tokens, the vendor flag and the own profile of the login page's reply. */
	static long signIn(String nick, boolean vendor) {
		long uid = AppHost.login(nick);
		PublishSeed.vendor(AppHost.server(), uid, vendor);
		Global.getSharedInstance().setIsVendor(vendor);
		final Profile me = Global.getSharedInstance().getAccount().getProfile();
		me.refresh(0);
		AppHost.waitUntil("my profile", new Callable<Boolean>() {
			public Boolean call() {
				return me.getData() != null;
			}
		});
		return uid;
	}

	/** Starts, as the system would, the activity that from asks for next (a reply may come first). */
	<T extends Activity> T open(final Activity from, Class<T> cls) {
		AppHost.waitUntil(cls.getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(from).peekNextStartedActivity() != null;
			}
		});
		asked = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), asked.getComponent().getClassName());
		return AppHost.start(cls, asked);
	}

	/** Hands the result the finished activity set back to the one that started it. */
	void back(Activity done, Activity to) {
		assertTrue(done.isFinishing());
		shadowOf(to).receiveResult(asked, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		AppHost.idle();
	}

	/** A picture file as the gallery holds it. */
	static File picture(int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(color);
		File f = File.createTempFile("album", ".png");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	/** The add cell, then {@link #pickFromAlbum}; waits for the upload. */
	void addPhotoFromAlbum(Activity a, File file) {
		final HorizontalDraggableGridView grid = (HorizontalDraggableGridView) a.findViewById(R.id.horizontalDraggableGridView);
		final int before = grid.getChildrenTagsArray().size();
		grid.getChildAt(0).findViewById(R.id.btn).performClick();
		pickFromAlbum(a, file);
		AppHost.waitUntil("the uploaded photo", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getChildrenTagsArray().size() > before;
			}
		});
	}

	/** "选择手机中的照片", the gallery hands back the file, the crop screen's "使用". */
	void pickFromAlbum(Activity a, File file) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		MiliCropImageActivity crop = open(a, MiliCropImageActivity.class);
		crop.findViewById(R.id.use).performClick();
		back(crop, a);
	}

	/** A finger holding a cell until it lifts, then carrying it onto another cell. */
	static void drag(ViewGroup grid, int from, int to) {
		View a = grid.getChildAt(from);
		View b = grid.getChildAt(to);
		float y = a.getTop() + a.getHeight() / 2f;
		float x0 = a.getLeft() + a.getWidth() / 2f - grid.getScrollX();
		float x1 = b.getLeft() + b.getWidth() / 2f - grid.getScrollX();
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
		for (int i = 1; i <= 4; i++) {
			grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y, 0));
		}
		grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x1, y, 0));
		AppHost.idle();
	}

	static ListView listOf(View pullToRefresh) {
		return ((PullToRefreshListView) pullToRefresh).getRefreshableView();
	}

	/** The list of a list screen, once its adapter holds the item at this index. */
	static ListView rowsOf(Activity a, final int index) {
		final ListView rows = listOf(a.findViewById(R.id.list));
		AppHost.waitUntil("the rows of " + a.getClass().getSimpleName(), new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter() instanceof HeaderViewListAdapter
						&& ((SimpleAdapter) ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter()).getItemJson(index) != null;
			}
		});
		return rows;
	}

	/** "下一步" then "发布" (from step 1), back to step 1; the toast the check showed. */
	static String publishFromStep1(Activity a) {
		titleRight(a);
		titleRight(a);
		String toast = ShadowToast.getTextOfLatestToast();
		a.findViewById(R.id.title_bar).findViewById(R.id.left_btn).performClick();
		return toast;
	}

	/** The names of the list's items (other tests' circles and places may be among them). */
	static List<String> names(ListView rows) {
		SimpleAdapter adapter = (SimpleAdapter) ((HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; adapter.getItemJson(i) != null; i++) {
			names.add(JsonHelper.getStrForKey(adapter.getItemJson(i), "name", null));
		}
		return names;
	}

	/** The row the list shows for the item of this name, below its two header rows. */
	static View rowView(ListView rows, String name) {
		return rows.getAdapter().getView(names(rows).indexOf(name) + 2, null, rows);
	}

	/** A tap on the row of the item of this name. */
	static void click(ListView rows, String name, int headers) {
		assertTrue(name, names(rows).contains(name));
		rows.performItemClick(null, names(rows).indexOf(name) + headers, 0);
	}

	static void titleRight(Activity a) {
		a.findViewById(R.id.title_bar).findViewById(R.id.right_btn).performClick();
		AppHost.idle();
	}
}
