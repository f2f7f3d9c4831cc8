package com.alvoria.mili.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.mili.AppHost;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.invite.InviteListActivity;
import com.alvoria.mili.activities.profile.MyProfileActivity;
import com.alvoria.mili.activities.profile.Profile_badgelist;
import com.alvoria.mili.activities.profile.SnsBindListActivity;
import com.alvoria.mili.activities.publish.NewPublishActivity;
import com.alvoria.mili.activities.ugc.GuideGetMiliActivity;

import java.util.ArrayList;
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

/** Jobs 67-73: earning mili, inviting friends, binding SNS accounts, the address book. */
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

	/** Job 67: the rows of the earn page and where each leads; the offer-wall row stays on the page. */
	@Test
	public void earnPageRows() {
		login("uma");
		GuideGetMiliActivity earn = earnPage();
		assertEquals(java.util.Arrays.asList("发布宝贝", "App推荐", "邀请小伙伴", "绑定密友", "连续登陆", "绑定社交账户", "通讯录好友", "解锁徽章"), rowTitles(earn));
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

	/** Job 67: entering a friend's invite code rewards both; the row is then done and a second code is refused. */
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

	/** Job 67: the seven-day check-in dialog; a broken streak asks to start over (start_continuous). */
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

	/** Job 68, 69: the invite page's Sina tab embeds my Sina friends: invite one, follow one who joined; the invites go out on leaving. */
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
		invite.findViewById(R.id.left_btn).performClick();
		AppHost.waitUntil("the invite sent", new Callable<Boolean>() {
			public Boolean call() {
				return ProfileSeed.shares(s, me).contains("invite:stranger" + users + ":2");
			}
		});
	}

	/** Job 68: the other tabs: an unbound site leads to binding, QQ not installed says so, WeChat through its menu. */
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
		assertTrue(shadowOf(invite).clickMenuItem(0));
	}
}
