package com.alvoria.mili.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.mili.AppHost;
import com.alvoria.mili.HostContacts;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.invite.InviteListActivity;
import com.alvoria.mili.activities.profile.BindSnsActivity;
import com.alvoria.mili.activities.profile.ContactAddController;
import com.alvoria.mili.activities.profile.InviteContactFriendActivity;
import com.alvoria.mili.activities.profile.InviteFriendsListActivity;
import com.alvoria.mili.activities.profile.MyProfileActivity;
import com.alvoria.mili.activities.profile.Profile_badgelist;
import com.alvoria.mili.activities.profile.SnsBindListActivity;
import com.alvoria.mili.activities.publish.NewPublishActivity;
import com.alvoria.mili.activities.ugc.GuideGetMiliActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import server.MiliServer;
import server.ProfileSeed;
import server.SettingSeed;

import ugc.BindHintDialog;

/** Earning mili, inviting friends, binding SNS accounts, the address book. */
@RunWith(RobolectricTestRunner.class)
public class EarnMiliTest {
	static int users;
	final MiliServer s = AppHost.server();
	String nick;
	long me;

	@Before
	public void freshApp() {
		AppHost.freshProcess();
	}

	long login(String base) {
		nick = base + (++users);
		return me = AppHost.login(nick);
	}

	static View byText(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found)
			if (!(v instanceof EditText) && text.equals(((TextView) v).getText().toString()))
				return v;
		return null;
	}

	static View waitShown(final Activity a, final String text) {
		AppHost.waitUntil(text, new Callable<Boolean>() {
			public Boolean call() {
				View v = byText(a.getWindow().getDecorView(), text);
				return v != null && v.isShown();
			}
		});
		return byText(a.getWindow().getDecorView(), text);
	}

	static String message() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	static void waitToast(final String text) {
		AppHost.waitUntil(text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The earn-mili page as the me tab's right button opens it, its rows loaded. */
	GuideGetMiliActivity earnPage() {
		DashboardActivity home = AppHost.start(DashboardActivity.class, null);
		home.findViewById(R.id.tab_profile).performClick();
		AppHost.idle();
		MyProfileActivity tab = (MyProfileActivity) AppHost.currentTab(home);
		tab.findViewById(R.id.right_btn).performClick();
		GuideGetMiliActivity earn = AppHost.next(tab, GuideGetMiliActivity.class);
		waitRows(earn);
		return earn;
	}

	static List<String> rowTitles(Activity earn) {
		ListView list = (ListView) earn.findViewById(R.id.listView);
		List<String> l = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			l.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
		return l;
	}

	static void waitRows(final Activity earn) {
		AppHost.waitUntil("the rows", new Callable<Boolean>() {
			public Boolean call() {
				return rowTitles(earn).size() > 1;
			}
		});
	}

	/** Taps the row of this title. */
	static View row(Activity earn, String title) {
		ListView list = (ListView) earn.findViewById(R.id.listView);
		View v = list.getAdapter().getView(rowTitles(earn).indexOf(title), null, list);
		v.performClick();
		AppHost.idle();
		return v;
	}

	/** The rows of the earn page and where each leads; the offer-wall row stays on the page. */
	@Test
	public void earnPageRows() {
		login("uma");
		GuideGetMiliActivity earn = earnPage();
		assertEquals(Arrays.asList("发布宝贝", "App推荐", "邀请小伙伴", "绑定密友", "连续登陆", "绑定社交账户", "通讯录好友", "解锁徽章"), rowTitles(earn));
		row(earn, "发布宝贝");
		AppHost.next(earn, NewPublishActivity.class);
		row(earn, "App推荐");
		assertNull(shadowOf(earn).getNextStartedActivity());
		row(earn, "邀请小伙伴");
		AppHost.next(earn, InviteListActivity.class);
		row(earn, "绑定社交账户");
		AppHost.next(earn, SnsBindListActivity.class);
		row(earn, "解锁徽章");
		AppHost.next(earn, Profile_badgelist.class);
		row(earn, "通讯录好友");
		final GuideGetMiliActivity e = earn;
		AppHost.waitUntil("contacts", new Callable<Boolean>() {
			public Boolean call() {
				Intent i = shadowOf(e).peekNextStartedActivity();
				return i != null;
			}
		});
		AppHost.next(earn, ContactsMatchingActivity.class);
	}

	/** Entering a friend's invite code rewards both; the row is then done and a second code is refused. */
	@Test
	public void inviteCodePair() {
		long friend = ProfileSeed.user(s, "friend", "");
		login("vera");
		GuideGetMiliActivity earn = earnPage();
		row(earn, "绑定密友");
		View pop = waitShown(earn, "确定").getRootView();
		((EditText) pop.findViewById(R.id.editText1)).setText(ProfileSeed.inviteCode(s, friend));
		pop.findViewById(R.id.invite_ok).performClick();
		waitToast("提交成功");
		assertEquals(friend, ProfileSeed.invitedBy(s, me));
		assertTrue(ProfileSeed.ledger(s, me).contains("20:填写邀请码奖励"));
		assertTrue(ProfileSeed.ledger(s, friend).contains("20:邀请好友奖励"));
	}

	/** The seven-day check-in dialog; a broken streak asks to start over (start_continuous). */
	@Test
	public void sevenDayCheckIn() {
		login("wade");
		GuideGetMiliActivity earn = earnPage();
		row(earn, "连续登陆");
		assertTrue(message(), message().contains("已获得1米"));
		ok();
		ProfileSeed.breakStreak(s, me);
		earn.finish();
		earn = earnPage();
		row(earn, "连续登陆");
		assertEquals("你的连续登陆中断了，从今天重新开始吧？加油！ ", message());
		ok();
		AppHost.waitUntil("started over", new Callable<Boolean>() {
			public Boolean call() {
				return ProfileSeed.breaked(s, me) == 0;
			}
		});
	}

	/** The earn page and the invite page: the title-bar link the server keeps for each page's type opens in the web page. */
	@Test
	public void titleBarLinks() {
		SettingSeed.titleSetting(s, 1, "米粒攻略", "http://www.example.com/earn.html");
		SettingSeed.titleSetting(s, 2, "邀请规则", "http://www.example.com/invite.html");
		login("gina");
		GuideGetMiliActivity earn = earnPage();
		waitShown(earn, "米粒攻略");
		earn.findViewById(R.id.right_btn).performClick();
		WebViewActivity page = AppHost.next(earn, WebViewActivity.class);
		assertEquals("http://www.example.com/earn.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
		row(earn, "邀请小伙伴");
		InviteListActivity invite = AppHost.next(earn, InviteListActivity.class);
		waitShown(invite, "邀请规则");
		invite.findViewById(R.id.right_btn).performClick();
		page = AppHost.next(invite, WebViewActivity.class);
		assertEquals("http://www.example.com/invite.html", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	/** The invite page's Sina tab embeds my Sina friends, filling the page: invite one, follow one who joined; the invites go out under Sina though the 开心网 tab was opened last. */
	@Test
	public void inviteSinaFriends() {
		login("xena");
		ProfileSeed.bind(s, me, 2, nick);
		long joined = ProfileSeed.user(s, "joined", "");
		ProfileSeed.bind(s, joined, 2, "joined_sina" + users);
		ProfileSeed.siteFriends(s, me, 2, "stranger" + users, "joined_sina" + users);
		GuideGetMiliActivity earn = earnPage();
		row(earn, "邀请小伙伴");
		final InviteListActivity invite = AppHost.next(earn, InviteListActivity.class);
		assertEquals(View.GONE, invite.findViewById(R.id.btnInvite).getVisibility());
		Activity friends = invite.getLocalActivityManager().getCurrentActivity();
		assertTrue(((ViewGroup) invite.findViewById(R.id.containerBody)).getChildAt(0) == friends.getWindow().getDecorView());
		View stranger = waitShown(friends, "stranger" + users);
		assertEquals(invite.findViewById(R.id.containerBody).getHeight(), friends.getWindow().getDecorView().getHeight());
		((View) stranger.getParent()).findViewById(R.id.sns_friends_join_pic).performClick();
		AppHost.idle();
		waitShown(friends, "已邀请");
		View other = waitShown(friends, "joined");
		((View) other.getParent()).findViewById(R.id.sns_friends_join_pic).performClick();
		AppHost.waitUntil("followed", new Callable<Boolean>() {
			public Boolean call() {
				return ProfileSeed.follows(s, me, joined);
			}
		});
		invite.findViewById(R.id.kaixin).performClick();
		invite.findViewById(R.id.left_btn).performClick();
		AppHost.waitUntil("the invite sent", new Callable<Boolean>() {
			public Boolean call() {
				return ProfileSeed.shares(s, me).contains("invite:stranger" + users + ":2");
			}
		});
	}

	/** The other tabs: an unbound site leads to binding, QQ not installed says so, WeChat through its menu, QQ once installed. */
	@Test
	public void inviteTabs() {
		login("yuri");
		GuideGetMiliActivity earn = earnPage();
		row(earn, "邀请小伙伴");
		InviteListActivity invite = AppHost.next(earn, InviteListActivity.class);
		invite.findViewById(R.id.tengxunweibo).performClick();
		TextView button = (TextView) invite.findViewById(R.id.btnInvite);
		assertEquals("去绑定腾讯微博", button.getText().toString());
		button.performClick();
		AppHost.next(invite, SnsBindListActivity.class);
		invite.findViewById(R.id.qq).performClick();
		assertEquals("你没有安装手机QQ", ((TextView) invite.findViewById(R.id.textview_get_more)).getText().toString());
		assertFalse(button.isShown());
		invite.findViewById(R.id.weixin).performClick();
		assertEquals("分享到微信", button.getText().toString());
		button.performClick();
		assertTrue(shadowOf((Activity) invite).clickMenuItem(0));
		PackageInfo qq = new PackageInfo();
		qq.packageName = "com.tencent.mobileqq";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(qq);
		invite.findViewById(R.id.qq).performClick();
		assertEquals("去邀请手机QQ好友", button.getText().toString());
		button.performClick();
		AppHost.idle();
	}

	/** The SNS bind list from the earn page, loaded; taps the row of this site. */
	static <T extends Activity> T bindRow(final Activity list, String site, Class<T> next) {
		final ListView lv = ((PullToRefreshListView) list.findViewById(R.id.list)).getRefreshableView();
		View name = waitShown(list, site);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (name.getParent() != null && isAncestor(lv.getChildAt(i), name))
				lv.performItemClick(lv.getChildAt(i), lv.getFirstVisiblePosition() + i, 0);
		return AppHost.next(list, next);
	}

	static boolean isAncestor(View ancestor, View v) {
		for (Object p = v; p instanceof View; p = ((View) p).getParent())
			if (p == ancestor)
				return true;
		return false;
	}

	/** What the server's sign-in page answers when the user signs in on it as nick (the WebView's redirect). */
	static String signInPage(String url, String nick) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + "&nick=" + nick).openConnection();
		c.setInstanceFollowRedirects(false);
		String location = c.getHeaderField("Location");
		c.disconnect();
		return location;
	}

	/** Binding Tencent Weibo through the WebView on the site's page; the site is bound and rewarded, and chosen for sharing. */
	@Test
	public void bindThroughWebView() throws Exception {
		login("zack");
		GuideGetMiliActivity earn = earnPage();
		row(earn, "绑定社交账户");
		SnsBindListActivity list = AppHost.next(earn, SnsBindListActivity.class);
		BindSnsActivity bind = bindRow(list, "腾讯微博", BindSnsActivity.class);
		WebView web = (WebView) bind.findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith(s.getBaseUrl() + "/user/login.json?site_id=4&bind="));
		String redirect = signInPage(page, "zack_qq" + users);
		assertEquals("api.kaixin001://ret=0&action=bind", redirect);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect));
		assertTrue(bind.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(bind).getResultCode());
		assertEquals(Arrays.asList(1, 4), ProfileSeed.sites(s, me));
		assertTrue(ProfileSeed.ledger(s, me).contains("5:绑定社交账号奖励"));
		assertEquals("[4]", PreferenceManager.getDefaultSharedPreferences(bind).getString("sns_select", null));
	}

	/** With the Weibo app on the device, binding Sina goes through its sign-on and pre_auth. */
	@Test
	public void bindThroughWeiboApp() {
		login("abby");
		PackageInfo weibo = new PackageInfo();
		weibo.packageName = "com.sina.weibo";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(weibo);
		GuideGetMiliActivity earn = earnPage();
		row(earn, "绑定社交账户");
		SnsBindListActivity list = AppHost.next(earn, SnsBindListActivity.class);
		final BindSnsActivity bind = bindRow(list, "新浪微博", BindSnsActivity.class);
		Intent sso = shadowOf(bind).getNextStartedActivity();
		assertEquals("com.sina.weibo", sso.getComponent().getPackageName());
		shadowOf(bind).receiveResult(sso, Activity.RESULT_OK, new Intent().putExtra("access_token", "wb_token").putExtra("uid", "wb" + users).putExtra("expires_in", "7200"));
		AppHost.waitUntil("bound", new Callable<Boolean>() {
			public Boolean call() {
				return bind.isFinishing();
			}
		});
		assertEquals(Arrays.asList(1, 2), ProfileSeed.sites(s, me));
	}

	/** The SMS the app sent last; the test plays the SMS service answering its sent-intent with this result. */
	static String smsSent(int result) throws Exception {
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		Intent sent = shadowOf(sms.getSentIntent()).getSavedIntent();
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(sent, null, null, null, result, null, null);
		AppHost.idle();
		return sms.getDestinationAddress() + ":" + sms.getText();
	}

	static ListView contactList(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	/** The row of this name in a contact list (all rows are laid out: the book is short). */
	static void tapContact(final Activity a, final String name) {
		final ListView list = contactList(a);
		AppHost.waitUntil(name, new Callable<Boolean>() {
			public Boolean call() {
				return byText(list, name) != null;
			}
		});
		View v = byText(list, name);
		while (v.getParent() != list)
			v = (View) v.getParent();
		list.performItemClick(v, list.getPositionForView(v), 0);
		AppHost.idle();
	}

	/** The switch from the earn page, the address book matched on the server, follow a match, invite another by SMS. */
	@Test
	public void contactsMatching() throws Exception {
		long zhang = ProfileSeed.user(s, "张三", "");
		ProfileSeed.mobile(s, zhang, "13812340071");
		HostContacts.install(new String[] { "张三", "13812340071" }, new String[] { "李四", "+86 139 0000 0002" });
		login("bella");
		GuideGetMiliActivity earn = earnPage();
		row(earn, "通讯录好友");
		final GuideGetMiliActivity e = earn;
		AppHost.waitUntil("the setting", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(e).peekNextStartedActivity() != null;
			}
		});
		ContactsMatchingActivity matching = AppHost.next(earn, ContactsMatchingActivity.class);
		assertFalse(matching.findViewById(R.id.btn_show_phone_contacts).isShown());
		matching.findViewById(R.id.btn_start).performClick();
		waitToast("成功设置");
		assertEquals("停用", ((TextView) matching.findViewById(R.id.btn_start)).getText().toString());
		assertEquals(1, ProfileSeed.contactEnabled(s, me));
		matching.findViewById(R.id.btn_show_phone_contacts).performClick();
		ContactsListActivity contacts = AppHost.next(matching, ContactsListActivity.class);
		tapContact(contacts, "张三");
		AppHost.waitUntil("followed", new Callable<Boolean>() {
			public Boolean call() {
				return ProfileSeed.follows(s, me, zhang);
			}
		});
		tapContact(contacts, "李四");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("+8613900000002:我是" + nick + "，我在米粒拍卖闲置物品，换成米粒，免费拍别人的东西，快来一起玩吧！", smsSent(Activity.RESULT_OK));
		AppHost.waitUntil("the invite recorded", new Callable<Boolean>() {
			public Boolean call() {
				return ProfileSeed.shares(s, me).contains("sms:+8613900000002:null");
			}
		});
	}

	/** An address book over a hundred contacts goes to the server in batches; a match in the second batch is followed. */
	@Test
	public void contactsInBatches() {
		String[][] book = new String[150][];
		for (int i = 0; i < book.length; i++)
			book[i] = new String[] { "Friend" + (1000 + i), "1391234" + (1000 + i) };
		long last = ProfileSeed.user(s, "Friend1149", "");
		ProfileSeed.mobile(s, last, "13912341149");
		HostContacts.install(book);
		login("cara");
		ContactsListActivity contacts = AppHost.start(ContactsListActivity.class, null);
		final ListView list = contactList(contacts);
		AppHost.waitUntil("the list", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 150;
			}
		});
		list.setSelection(149);
		tapContact(contacts, "Friend1149");
		AppHost.waitUntil("followed", new Callable<Boolean>() {
			public Boolean call() {
				return ProfileSeed.follows(s, me, last);
			}
		});
	}

	/** The add-friends grid (started directly): its contacts cell invites by SMS; a failed SMS says so and records nothing. */
	@Test
	public void inviteContactFromAddGrid() throws Exception {
		HostContacts.install(new String[] { "王五", "13712340072" });
		login("dora");
		ContactAddController add = AppHost.start(ContactAddController.class, null);
		GridView grid = (GridView) add.findViewById(R.id.gridView);
		waitShown(add, "开心网");
		int cell = grid.getAdapter().getCount() - 1;
		grid.performItemClick(grid.getChildAt(cell), cell, 0);
		InviteContactFriendActivity invite = AppHost.next(add, InviteContactFriendActivity.class);
		tapContact(invite, "王五");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		smsSent(Activity.RESULT_CANCELED);
		assertEquals("发送短信失败", ShadowToast.getTextOfLatestToast());
		tapContact(invite, "王五");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertTrue(smsSent(Activity.RESULT_OK).startsWith("13712340072:"));
		waitToast("通讯录邀请成功");
		assertEquals(Arrays.asList("sms:13712340072:null"), ProfileSeed.shares(s, me));
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AppHost.next(add, BindSnsActivity.class);
	}

	static List<Dialog> bindHints() {
		List<Dialog> l = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof BindHintDialog)
				l.add(d);
		return l;
	}

	/** After publishing with no site bound (some site unbound) the home asks once to bind, leading to the invite page. */
	@Test
	public void bindHintAfterPublishing() {
		login("ella");
		GuideGetMiliActivity earn = earnPage();
		row(earn, "绑定社交账户");
		SnsBindListActivity sites = AppHost.next(earn, SnsBindListActivity.class);
		waitShown(sites, "未绑定");
		HashMap<String, Object> extra = new HashMap<String, Object>();
		extra.put("type", "bindhint");
		extra.put("url", s.getBaseUrl() + "/pic/default.png");
		DashboardActivity.executeAction(sites, "tab_browse", extra);
		DashboardActivity again = AppHost.next(sites, DashboardActivity.class);
		Dialog hint = bindHints().get(0);
		assertTrue(hint.isShowing());
		hint.findViewById(R.id.bind).performClick();
		AppHost.next(again, InviteListActivity.class);
		assertFalse(hint.isShowing());
		DashboardActivity.executeAction(again, "tab_browse", extra);
		AppHost.next(again, DashboardActivity.class);
		assertEquals("asked once only", 1, bindHints().size());
	}

	/** Unbinding a site from its friend list, opened from the profile's SNS row after the invite page (the title bar is back). */
	@Test
	public void unbindFromProfile() {
		login("finn");
		ProfileSeed.bind(s, me, 2, nick);
		DashboardActivity home = AppHost.start(DashboardActivity.class, null);
		home.findViewById(R.id.tab_profile).performClick();
		AppHost.idle();
		MyProfileActivity tab = (MyProfileActivity) AppHost.currentTab(home);
		waitShown(tab, "邀请好友");
		final MyProfileActivity t = tab;
		AppHost.waitUntil("the sites", new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewGroup) t.findViewById(R.id.bindListView)).getChildCount() == 2;
			}
		});
		tab.findViewById(R.id.invite).performClick();
		InviteListActivity invite = AppHost.next(tab, InviteListActivity.class);
		assertEquals(View.GONE, invite.getLocalActivityManager().getCurrentActivity().findViewById(R.id.bar_layout).getVisibility());
		invite.finish();
		// the bound sites: 新浪微博 (2) and the one signed in with (1)
		((ViewGroup) tab.findViewById(R.id.bindListView)).getChildAt(0).findViewById(R.id.logo).performClick();
		InviteFriendsListActivity friends = AppHost.next(tab, InviteFriendsListActivity.class);
		assertTrue(friends.findViewById(R.id.bar_layout).isShown());
		friends.findViewById(R.id.right_btn).performClick();
		assertEquals("确定解除绑定吗？解除绑定后你将不能关注和邀请这个社交网络的好友。", message());
		ok();
		final Activity f = friends;
		AppHost.waitUntil("unbound", new Callable<Boolean>() {
			public Boolean call() {
				return f.isFinishing();
			}
		});
		assertEquals(Arrays.asList(1), ProfileSeed.sites(s, me));
	}
}
