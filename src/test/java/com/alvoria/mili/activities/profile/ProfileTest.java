package com.alvoria.mili.activities.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.alvoria.mili.AppHost;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.activities.JournalAccountActivity;
import com.alvoria.mili.activities.SettingActivity;
import com.alvoria.mili.activities.commons.MiliCropImageActivity;
import com.alvoria.mili.activities.map.PoiListActivity;
import com.alvoria.mili.activities.ugc.GuideGetMiliActivity;
import com.alvoria.mili.adapters.SimpleAdapter;
import com.alvoria.mili.login.LoginActivity;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.view.LetterListView;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.MiliServer;
import server.ProfileSeed;

/** Profiles and the social graph, from the home screen's me tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	static int users;
	final MiliServer s = AppHost.server();
	String nick;
	long me;

	@Before
	public void freshApp() {
		AppHost.freshProcess();
	}

	/** Signs in as a new user (a nickname unique in this run). */
	long login(String base) {
		nick = base + (++users);
		return me = AppHost.login(nick);
	}

	// ---- what the user sees and does

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The view showing exactly this text. */
	static View byText(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (!(v instanceof EditText) && text.equals(((TextView) v).getText().toString()))
				return v;
		return null;
	}

	static void waitText(final Activity a, final int id, final String expected) {
		AppHost.waitUntil(expected, new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(text(a.getWindow().getDecorView(), id));
			}
		});
	}

	/** Waits until a view showing this text is on the screen, and gives it. */
	static View waitShown(final Activity a, final String text) {
		AppHost.waitUntil(text, new Callable<Boolean>() {
			public Boolean call() {
				View v = byText(a.getWindow().getDecorView(), text);
				return v != null && v.isShown();
			}
		});
		return byText(a.getWindow().getDecorView(), text);
	}

	static void waitFinishing(final Activity a) {
		AppHost.waitUntil(a + " to close", new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void button(int which) {
		dialog().getButton(which).performClick();
		AppHost.idle();
	}

	static void ok() {
		button(DialogInterface.BUTTON_POSITIVE);
	}

	static void clickRow(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppHost.idle();
	}

	static void touch(View v) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	static ListView listOf(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.list)).getRefreshableView();
	}

	/** This field of each row a list holds (the app's adapter, behind the pull-to-refresh header if any). */
	static List<String> rows(android.widget.AdapterView<?> list, String key) {
		List<String> l = new ArrayList<String>();
		SimpleAdapter sa = adapter(list);
		for (int i = 0; i < sa.getCount(); i++)
			if (sa.getItemJson(i) != null)
				l.add(JsonHelper.getStrForKey(sa.getItemJson(i), key, ""));
		return l;
	}

	static SimpleAdapter adapter(android.widget.AdapterView<?> list) {
		Object a = list.getAdapter();
		return (SimpleAdapter) (a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a);
	}

	static List<String> nicks(ListView list) {
		return rows(list, "nick");
	}

	static void waitRows(final android.widget.AdapterView<?> list, final String key, final String... expected) {
		AppHost.waitUntil(Arrays.toString(expected), new Callable<Boolean>() {
			public Boolean call() {
				return rows(list, key).equals(Arrays.asList(expected));
			}
		});
	}

	/** The me tab, as a user reaches it from the home screen. */
	static MyProfileActivity meTab(DashboardActivity home) {
		home.findViewById(R.id.tab_profile).performClick();
		AppHost.idle();
		return (MyProfileActivity) AppHost.currentTab(home);
	}

	/** The me tab with the own profile loaded. */
	MyProfileActivity myProfile() {
		MyProfileActivity tab = meTab(AppHost.start(DashboardActivity.class, null));
		waitText(tab, R.id.user_name, nick);
		return tab;
	}

	/** A cell of the me tab's info page (follow, fans, search, badges...). */
	static void infoCell(final MyProfileActivity tab, final int id) {
		AppHost.waitUntil("info cell", new Callable<Boolean>() {
			public Boolean call() {
				View v = tab.findViewById(id);
				return v != null && v.isShown();
			}
		});
		tab.findViewById(id).performClick();
	}

	/** Another user's profile, opened as the app's lists open it. */
	static ProfileActivity open(Activity from, long uid) {
		ProfileActivity.launch(from, uid, 0);
		return AppHost.next(from, ProfileActivity.class);
	}

	/** A picture as the gallery holds it. */
	static File picture() throws Exception {
		Bitmap b = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
		File f = File.createTempFile("album", ".png");
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}

	// ---- the tests

	/** Logged out the me tab asks to log in; once in, the own profile, its SNS row, the same-city banner, the title-bar buttons. */
	@Test
	public void meTab() {
		DashboardActivity home = AppHost.start(DashboardActivity.class, null);
		MyProfileActivity tab = meTab(home);
		waitShown(tab, "登录后才能查看哦");
		byText(tab.getWindow().getDecorView(), "登录").performClick();
		AppHost.next(tab, LoginActivity.class);
		login("alice");
		ProfileSeed.city(s, me, "北京");
		ProfileSeed.user(s, "bob", "北京");
		home.findViewById(R.id.tab_browse).performClick();
		tab = meTab(home);
		waitText(tab, R.id.user_name, nick);
		assertNull(byText(tab.getWindow().getDecorView(), "登录后才能查看哦"));
		assertEquals("101", text(tab.getWindow().getDecorView(), R.id.user_milinumber));
		final View banner = tab.findViewById(R.id.recommend);
		AppHost.waitUntil("banner", new Callable<Boolean>() {
			public Boolean call() {
				return banner.isShown();
			}
		});
		assertEquals("共找到" + ProfileSeed.sameCity(s, me) + "个同城好友", text(banner, R.id.textView));
		assertTrue(tab.findViewById(R.id.profile_sns_bind).isShown());
		banner.performClick();
		AppHost.next(tab, FriendSuggestListActivity.class);
		tab.findViewById(R.id.left_btn).performClick();
		AppHost.next(tab, SettingActivity.class);
		tab.findViewById(R.id.right_btn).performClick();
		AppHost.next(tab, GuideGetMiliActivity.class);
		banner.findViewById(R.id.close).performClick();
		home.findViewById(R.id.tab_browse).performClick();
		meTab(home);
		AppHost.idle();
		assertFalse("closed for good", banner.isShown());
	}

	/** Another user's profile: header, counts on the item tabs, the grid, the info page with the age lock. */
	@Test
	public void otherUsersProfile() {
		login("carol");
		long dan = ProfileSeed.user(s, "dan", "");
		ProfileSeed.item(s, dan, "旧吉他", 1);
		ProfileSeed.agePrivacy(s, dan);
		ProfileSeed.work(s, dan, "建国路88号", "米粒公司");
		DashboardActivity home = AppHost.start(DashboardActivity.class, null);
		ProfileActivity p = open(home, dan);
		waitText(p, R.id.user_name, "dan");
		assertFalse(p.findViewById(R.id.loadingView).isShown());
		assertEquals("the avatar and the map", 2, ((android.support.v4.view.ViewPager) p.findViewById(R.id.vp_logo)).getAdapter().getCount());
		View tab1 = p.findViewById(R.id.layout_tab_1);
		assertEquals("1", text(tab1, R.id.tv_number));
		waitShown(p, "旧吉他");
		p.findViewById(R.id.layout_tab_4).performClick();
		AppHost.idle();
		assertEquals("保密", text(p.findViewById(R.id.age), R.id.value));
		assertEquals("建国路88号", text(p.findViewById(R.id.address), R.id.value));
		assertEquals("米粒公司", text(p.findViewById(R.id.orgnization), R.id.value));
		tab1.performClick();
		UserItemListActivity list = AppHost.next(p, UserItemListActivity.class);
		assertEquals("拍出", text(list.findViewById(R.id.title_bar), R.id.center_text));
	}

	/** A banned user's alert (cancel leaves), and the alerts of a block either way. */
	@Test
	public void profileAlerts() {
		login("eve");
		long banned = ProfileSeed.user(s, "banned", ""), blocked = ProfileSeed.user(s, "blocked", ""), blocker = ProfileSeed.user(s, "blocker", "");
		ProfileSeed.forbid(s, banned);
		ProfileSeed.block(s, me, blocked);
		ProfileSeed.block(s, blocker, me);
		DashboardActivity home = AppHost.start(DashboardActivity.class, null);
		ProfileActivity p = open(home, banned);
		waitText(p, R.id.user_name, "banned");
		assertTrue(message().startsWith("温馨提示：该用户因违反"));
		button(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(p.isFinishing());
		p = open(home, blocked);
		waitText(p, R.id.user_name, "blocked");
		assertEquals("由于你的隐私设置,你不能查看他的主页", message());
		ok();
		assertTrue(p.isFinishing());
		p = open(home, blocker);
		waitText(p, R.id.user_name, "blocker");
		assertEquals("由于对方的隐私设置,你不能查看他的主页", message());
	}

	/** Follow and unfollow on the profile's pad; following someone who blocked me fails and says why. */
	@Test
	public void followAndUnfollow() {
		login("erin");
		long fay = ProfileSeed.user(s, "fay", "");
		DashboardActivity home = AppHost.start(DashboardActivity.class, null);
		ProfileActivity p = open(home, fay);
		waitText(p, R.id.relationText, "加关注");
		p.findViewById(R.id.relationView).performClick();
		waitText(p, R.id.relationText, "取消关注");
		assertTrue(ProfileSeed.follows(s, me, fay));
		assertTrue(p.findViewById(R.id.relationView).isEnabled());
		p.findViewById(R.id.relationView).performClick();
		waitText(p, R.id.relationText, "加关注");
		assertFalse(ProfileSeed.follows(s, me, fay));
		p.finish();

		p = open(home, fay);
		waitText(p, R.id.relationText, "加关注");
		ProfileSeed.block(s, fay, me);
		p.findViewById(R.id.relationView).performClick();
		AppHost.waitUntil("the error", new Callable<Boolean>() {
			public Boolean call() {
				return "对方已将你加入黑名单".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertFalse(ProfileSeed.follows(s, me, fay));
		assertEquals("加关注", text(p.getWindow().getDecorView(), R.id.relationText));
		assertTrue(p.findViewById(R.id.relationView).isEnabled());
	}

	/** Block from the profile, then the blacklist from the settings, and unblock there. */
	@Test
	public void blockAndUnblock() {
		login("gail");
		long hal = ProfileSeed.user(s, "hal", "");
		ProfileSeed.follow(s, me, hal);
		DashboardActivity home = AppHost.start(DashboardActivity.class, null);
		ProfileActivity p = open(home, hal);
		waitText(p, R.id.user_name, "hal");
		byText(p.getWindow().getDecorView(), "拉黑").performClick();
		ok();
		waitFinishing(p);
		assertEquals(Arrays.asList(hal), ProfileSeed.blacklist(s, me));
		assertFalse("blocking ends the follow", ProfileSeed.follows(s, me, hal));

		MyProfileActivity tab = meTab(home);
		tab.findViewById(R.id.left_btn).performClick();
		SettingActivity settings = AppHost.next(tab, SettingActivity.class);
		settings.findViewById(R.id.section3).findViewById(R.id.row1).performClick();
		BlackListActivity black = AppHost.next(settings, BlackListActivity.class);
		waitShown(black, "hal");
		clickRow(listOf(black), 1);
		ok();
		waitShown(black, "没有黑名单用户");
		assertEquals("你已将hal解除黑名单", ShadowToast.getTextOfLatestToast());
		assertTrue(ProfileSeed.blacklist(s, me).isEmpty());
	}

	/** My sent items from the me tab: the one-time guide, the grid, the filter panel. */
	@Test
	public void userItemListWithFilter() {
		login("ivy");
		ProfileSeed.item(s, me, "台灯", 1);
		ProfileSeed.item(s, me, "闹钟", 0);
		ProfileSeed.item(s, me, "水杯", 2);
		MyProfileActivity tab = myProfile();
		tab.findViewById(R.id.layout_tab_1).performClick();
		UserItemListActivity list = AppHost.next(tab, UserItemListActivity.class);
		ViewGroup content = (ViewGroup) list.findViewById(android.R.id.content);
		View guide = content.getChildAt(content.getChildCount() - 2);
		guide.performClick();
		assertNull("the guide goes with a tap", guide.getParent());
		GridView grid = ((PullToRefreshGridView) list.findViewById(R.id.grid)).getRefreshableView();
		waitRows(grid, "origin_name", "台灯", "水杯", "闹钟");
		list.findViewById(R.id.right_btn).performClick();
		assertTrue(list.findViewById(R.id.failed).isShown());
		touch(list.findViewById(R.id.in_progress));
		waitRows(grid, "origin_name", "台灯");
		list.findViewById(R.id.right_btn).performClick();
		touch(list.findViewById(R.id.failed));
		waitRows(grid, "origin_name", "闹钟");

		list.finish();
		tab.findViewById(R.id.layout_tab_2).performClick();
		UserItemListActivity bids = AppHost.next(tab, UserItemListActivity.class);
		content = (ViewGroup) bids.findViewById(android.R.id.content);
		assertEquals("no guide the second time", 2, content.getChildCount());
		bids.findViewById(R.id.right_btn).performClick();
		assertFalse("a bid list has no failed filter", bids.findViewById(R.id.failed).isShown());
	}

	/** Edit nick, gender, birthday with its age lock, career, home area, signature, then save. */
	@Test
	public void editProfileFields() {
		login("jack");
		MyProfileActivity tab = myProfile();
		tab.findViewById(R.id.profile_edit).performClick();
		Profile_edit edit = AppHost.next(tab, Profile_edit.class);
		ListView list1 = (ListView) edit.findViewById(R.id.list1), list3 = (ListView) edit.findViewById(R.id.list3);
		clickRow(list1, 0);
		((EditText) shadowOf(dialog()).getView()).setText("杰克");
		ok();
		clickRow(list1, 1);
		clickRow(dialog().getListView(), 1);
		clickRow(list1, 2);
		((android.widget.DatePicker) shadowOf(dialog()).getView()).updateDate(1990, 4, 20);
		ok();
		list1.getChildAt(2).findViewById(R.id.imageArrow).performClick();
		clickRow(list3, 0);
		clickRow(dialog().getListView(), 4);
		clickRow(list3, 2);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent asked = shadowOf(edit).peekNextStartedActivity();
		PoiListActivity poi = AppHost.next(edit, PoiListActivity.class);
		waitShown(poi, "国贸");
		clickRow(listOf(poi), 1);
		shadowOf(edit).receiveResult(asked, shadowOf(poi).getResultCode(), shadowOf(poi).getResultIntent());
		clickRow((ListView) edit.findViewById(R.id.list2), 0);
		((EditText) shadowOf(dialog()).getView()).setText("爱好 摄影&旅行");
		ok();
		assertEquals("国贸", text(list3.getChildAt(2), R.id.item_content));
		edit.findViewById(R.id.savebutton).performClick();
		AppHost.waitUntil("saved", new Callable<Boolean>() {
			public Boolean call() {
				return ProfileSeed.info(s, me).startsWith("杰克");
			}
		});
		long birthday = ProfileSeed.birthday(s, me);
		assertEquals("杰克|1|学生|爱好 摄影&旅行|国贸|" + birthday + "|1", ProfileSeed.info(s, me));
		assertEquals("1990-05-20", new SimpleDateFormat("yyyy-MM-dd").format(new Date(birthday * 1000)));
	}

	/** Leaving with changes asks first; saving nothing says so. */
	@Test
	public void editProfileLeaveAndNoChange() {
		login("lily");
		MyProfileActivity tab = myProfile();
		tab.findViewById(R.id.profile_edit).performClick();
		Profile_edit edit = AppHost.next(tab, Profile_edit.class);
		edit.findViewById(R.id.savebutton).performClick();
		assertEquals("您没有做任何修改", ShadowToast.getTextOfLatestToast());
		tab.findViewById(R.id.profile_edit).performClick();
		edit = AppHost.next(tab, Profile_edit.class);
		clickRow((ListView) edit.findViewById(R.id.list1), 1);
		clickRow(dialog().getListView(), 1);
		edit.findViewById(R.id.left_btn).performClick();
		assertEquals("确定放弃所做修改？", message());
		assertFalse(edit.isFinishing());
		ok();
		assertTrue(edit.isFinishing());
		assertEquals("lily" + users + "|0||||0|0", ProfileSeed.info(s, me));
	}

	/** The avatar strip: tap a logo to put it first, delete one (never the last), upload one from the album. */
	@Test
	public void editAvatars() throws Exception {
		login("kate");
		final long first = ProfileSeed.addLogo(s, me), second = ProfileSeed.addLogo(s, me);
		MyProfileActivity tab = myProfile();
		tab.findViewById(R.id.profile_edit).performClick();
		Profile_edit edit = AppHost.next(tab, Profile_edit.class);
		final ViewGroup strip = (ViewGroup) edit.findViewById(R.id.logoListView);
		AppHost.waitUntil("logos", new Callable<Boolean>() {
			public Boolean call() {
				return strip.getChildCount() == 4;
			}
		});
		strip.getChildAt(3).findViewById(R.id.edit_profile_header).performClick();
		AppHost.waitUntil("sorted", new Callable<Boolean>() {
			public Boolean call() {
				return ProfileSeed.logos(s, me).get(0) == first;
			}
		});
		strip.getChildAt(1).findViewById(R.id.edit_profile_header_del).performClick();
		AppHost.idle();
		strip.getChildAt(3).findViewById(R.id.edit_profile_small_del).performClick();
		assertEquals("确定要删除该头像", message());
		ok();
		AppHost.waitUntil("deleted", new Callable<Boolean>() {
			public Boolean call() {
				return strip.getChildCount() == 3;
			}
		});
		assertEquals(Arrays.asList(second), ProfileSeed.logos(s, me));
		strip.getChildAt(2).findViewById(R.id.edit_profile_small_del).performClick();
		assertEquals("最后一张头像不能删除", message());
		ok();

		strip.getChildAt(0).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(edit).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		Intent asked = shadowOf(edit).peekNextStartedActivity();
		MiliCropImageActivity crop = AppHost.next(edit, MiliCropImageActivity.class);
		crop.findViewById(R.id.use).performClick();
		shadowOf(edit).receiveResult(asked, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		AppHost.waitUntil("uploaded", new Callable<Boolean>() {
			public Boolean call() {
				return strip.getChildCount() == 4;
			}
		});
		assertEquals(2, ProfileSeed.logos(s, me).size());
	}

	/** My follow list by letter, the letter index, prefix search, a row opens the profile; empty fans. */
	@Test
	public void followAndFansLists() {
		login("lena");
		for (String name : new String[] { "amy", "bob", "ben" })
			ProfileSeed.follow(s, me, ProfileSeed.user(s, name, ""));
		MyProfileActivity tab = myProfile();
		infoCell(tab, R.id.friend);
		MyProfileFriendListActivity list = AppHost.next(tab, MyProfileFriendListActivity.class);
		waitShown(list, "ben");
		ListView rows = (ListView) list.findViewById(R.id.listView);
		assertEquals(3, rows.getAdapter().getCount());
		LetterListView letters = (LetterListView) list.findViewById(R.id.letterListView);
		assertEquals(Arrays.asList("A", "B", ""), Arrays.asList(letters.index));
		letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, letters.getHeight() / 2, 0));
		assertEquals("B starts at row 1", 1, rows.getSelectedItemPosition());
		((EditText) list.findViewById(R.id.search_text)).setText("be");
		AppHost.idle();
		assertEquals(1, rows.getAdapter().getCount());
		rows.getAdapter().getView(0, null, rows).performClick();
		ProfileActivity p = AppHost.next(list, ProfileActivity.class);
		waitText(p, R.id.user_name, "ben");
		list.findViewById(R.id.right_btn).performClick();
		AppHost.next(list, MyProfileFindFriendsListActivity.class);

		infoCell(tab, R.id.fans);
		MyProfileFriendListActivity fans = AppHost.next(tab, MyProfileFriendListActivity.class);
		waitShown(fans, "还没有人关注你哟");
	}

	/** Find people by nickname from the me tab and follow one. */
	@Test
	public void findPeopleAndFollow() {
		login("mike");
		final long zoe = ProfileSeed.user(s, "zoe" + users, "");
		MyProfileActivity tab = myProfile();
		infoCell(tab, R.id.search);
		MyProfileFindFriendsListActivity find = AppHost.next(tab, MyProfileFindFriendsListActivity.class);
		final ListView results = listOf(find);
		AppHost.waitUntil("the first load", new Callable<Boolean>() {
			public Boolean call() {
				return adapter(results).getCount() == 0;
			}
		});
		((EditText) find.findViewById(R.id.search_text)).setText("zoe" + users);
		byText(find.getWindow().getDecorView(), "搜索").performClick();
		View row = waitShown(find, "zoe" + users);
		((View) row.getParent().getParent()).findViewById(R.id.find_friends_right_image).performClick();
		AppHost.waitUntil("followed", new Callable<Boolean>() {
			public Boolean call() {
				return ProfileSeed.follows(s, me, zoe);
			}
		});
	}

	/** The same-city list from the me tab's banner (only my city), following one from it. */
	@Test
	public void sameCitySuggestions() {
		login("nina");
		ProfileSeed.city(s, me, "北京");
		final long olga = ProfileSeed.user(s, "olga", "北京");
		ProfileSeed.user(s, "pete", "上海");
		final MyProfileActivity tab = myProfile();
		AppHost.waitUntil("banner", new Callable<Boolean>() {
			public Boolean call() {
				return tab.findViewById(R.id.recommend).isShown();
			}
		});
		tab.findViewById(R.id.recommend).performClick();
		FriendSuggestListActivity list = AppHost.next(tab, FriendSuggestListActivity.class);
		final ListView lv = listOf(list);
		AppHost.waitUntil("olga, asking for more at the end", new Callable<Boolean>() {
			public Boolean call() {
				View more = adapter(lv).getView(nicks(lv).size(), null, lv).findViewById(R.id.button);
				if (more != null)
					more.performClick();
				return nicks(lv).contains("olga");
			}
		});
		assertFalse(nicks(lv).contains("pete"));
		lv.setSelection(nicks(lv).lastIndexOf("olga") + 1);
		View row = waitShown(list, "olga");
		((View) row.getParent().getParent()).findViewById(R.id.find_friends_right_image).performClick();
		AppHost.waitUntil("followed", new Callable<Boolean>() {
			public Boolean call() {
				return ProfileSeed.follows(s, me, olga);
			}
		});
	}

	/** My badges from the me tab, one badge's page, sharing it to a bound site. */
	@Test
	public void badgesAndShare() {
		login("quin");
		ProfileSeed.badge(s, me, 2);
		ProfileSeed.bind(s, me, 1, nick);
		MyProfileActivity tab = myProfile();
		infoCell(tab, R.id.badge_relativelayout);
		Profile_badgelist badges = AppHost.next(tab, Profile_badgelist.class);
		waitShown(badges, "初次成交");
		GridView grid = (GridView) badges.findViewById(R.id.allbadge_gridView);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Profile_badgeitem item = AppHost.next(badges, Profile_badgeitem.class);
		assertEquals("第一次拍到宝贝", text(item.getWindow().getDecorView(), R.id.badgedescription));
		item.findViewById(R.id.right_btn).performClick();
		AppHost.idle();
		GridView sites = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.sns_share_selector);
		int kaixin = 0;
		while (((JSONObject) sites.getAdapter().getView(kaixin, null, sites).getTag()).getIntValue("site_id") != 1)
			kaixin++;
		sites.performItemClick(sites.getAdapter().getView(kaixin, null, sites), kaixin, 0);
		AppHost.idle();
		android.app.Dialog share = ShadowDialog.getLatestDialog();
		((EditText) share.findViewById(R.id.text)).setText("我的徽章");
		share.findViewById(R.id.button_share).performClick();
		AppHost.waitUntil("shared", new Callable<Boolean>() {
			public Boolean call() {
				return ProfileSeed.shares(s, me).contains("badge:2:1");
			}
		});
	}

	/** The ledger from the me tab's mili area: a bid, its refund, the rewards, the month's totals. */
	@Test
	public void miliLedger() {
		login("rosa");
		long seller = ProfileSeed.user(s, "sam", "");
		long oid = ProfileSeed.item(s, seller, "相机", 1);
		ProfileSeed.bid(s, me, oid, 30);
		ProfileSeed.bid(s, ProfileSeed.user(s, "tom", ""), oid, 40);
		MyProfileActivity tab = myProfile();
		tab.findViewById(R.id.relativeLayout2).performClick();
		JournalAccountActivity journal = AppHost.next(tab, JournalAccountActivity.class);
		waitShown(journal, "被超过，退回「相机」冻结米粒");
		View root = journal.getWindow().getDecorView();
		assertTrue(byText(root, "竞拍「相机」冻结米粒").isShown());
		assertTrue(byText(root, "-30").isShown());
		assertTrue(byText(root, "收入131").isShown());
		assertTrue(byText(root, "支出30").isShown());
	}
}
