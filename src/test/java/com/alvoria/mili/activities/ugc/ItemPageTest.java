package com.alvoria.mili.activities.ugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.mili.AppHost;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.adapters.SimpleAdapter;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.MiliServer;
import server.Seed;

/** The item page: another user's item as the app shows it, and what the viewer does on it. */
@RunWith(RobolectricTestRunner.class)
public class ItemPageTest {
	static int users;
	final MiliServer s = AppHost.server();

	/** A fresh user of the server (the nick unique in this run); the app is signed in as the last one made. */
	static long user(String nick) {
		return AppHost.login(nick + (++users));
	}

	/** The screens this test started: at its end the user leaves them (paused, stopped). */
	final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@After
	public void leave() {
		for (int i = screens.size() - 1; i >= 0; i--)
			screens.get(i).pause().stop();
	}

	<T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, AppHost.parcelled(intent)).setup();
		screens.add(c);
		AppHost.idle();
		return c.get();
	}

	/** As AppHost.next: starts, as the system would, the activity that from asked for last. */
	<T extends Activity> T next(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return start(cls, intent);
	}

	/** The item page as the app's lists open it (UGCFinalActivity.launch), loaded. */
	UGCFinalActivity open(long oid, long owner) {
		Activity from = start(Activity.class, new Intent());
		UGCFinalActivity.launch(from, oid, owner);
		final UGCFinalActivity page = next(from, UGCFinalActivity.class);
		AppHost.waitUntil("the item", loaded(page));
		return page;
	}

	/** The page's own fetch of the item done (the item's widget is shared, an open page's data comes first). */
	static Callable<Boolean> loaded(final UGCFinalActivity page) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return page.info.getData() != null && !page.info.isConnection();
			}
		};
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static void waitFor(String what, Callable<Boolean> c) {
		try {
			AppHost.waitUntil(what, c);
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + " (last toast: " + ShadowToast.getTextOfLatestToast() + ")");
		}
	}

	static Callable<Boolean> toast(final String text) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		};
	}

	/** A tap, with the toasts shown so far forgotten. */
	static void tap(View v) {
		ShadowToast.reset();
		assertTrue(v.performClick());
		AppHost.idle();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Picks an entry of the latest list dialog (AlertDialog.setItems). */
	static void pick(int which) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(d.getListView()).performItemClick(which);
		AppHost.idle();
	}

	@Test
	public void viewFromTheHomeFeed() {
		long seller = user("卖家");
		Seed.publish(s, seller, "书架", 8, 1);
		long oid = Seed.publish(s, seller, "旧台灯", 5, 1);
		long other = user("路人");
		Seed.call(s, other, "/object/comment.json", "object_id", oid, "content", "还在吗");
		user("买家");
		DashboardActivity home = start(DashboardActivity.class, new Intent());
		final ListView feed = ((PullToRefreshListView) AppHost.currentTab(home).findViewById(R.id.list)).getRefreshableView();
		final SimpleAdapter rows = (SimpleAdapter) ((android.widget.HeaderViewListAdapter) feed.getAdapter()).getWrappedAdapter();
		waitFor("the feed", new Callable<Boolean>() {
			public Boolean call() {
				return rows.getItemJson(0) != null;
			}
		});
		feed.performItemClick(null, 1, 0);
		UGCFinalActivity page = next(AppHost.currentTab(home), UGCFinalActivity.class);
		waitFor("the item", loaded(page));
		assertEquals("旧台灯", text(page.ugcTop, R.id.name));
		assertEquals("起价：5", text(page.ugcTop, R.id.start_price));
		assertEquals("5", page.top_bid_text.getText().toString());
		assertEquals(View.VISIBLE, page.findViewById(R.id.three_other).getVisibility());
		assertEquals("卖家" + (users - 2), text(page.desc_panel, R.id.name));
		assertEquals(1, ((ViewGroup) page.desc_panel.findViewById(R.id.other_item_container)).getChildCount());
		assertEquals("还在吗", text(page.table.getAdapter().getView(1, null, page.table), R.id.comment));
	}

	/** The ended item as its seller, its winner, another bidder, and an item nobody bid on. */
	@Test
	public void theItemsStateForEachViewer() {
		long seller = user("卖家");
		long oid = Seed.publish(s, seller, "茶具", 5, 1);
		long unsold = Seed.publish(s, seller, "花瓶", 5, 1);
		long loser = user("乙");
		Seed.call(s, loser, "/object/bid.json", "object_id", oid, "bid_price", 6);
		long winner = user("甲");
		Seed.call(s, winner, "/object/bid.json", "object_id", oid, "bid_price", 9);
		Seed.end(s, oid);
		Seed.end(s, unsold);

		UGCFinalActivity page = open(oid, seller);
		View deal = page.ugcTop.findViewById(R.id.bid_info_buyer);
		assertEquals(View.VISIBLE, deal.getVisibility());
		assertEquals("9", text(deal, R.id.chengjiao_price));
		assertEquals("确认收货", text(deal, R.id.command_1));

		AppHost.login("乙" + (users - 1));
		page = open(oid, seller);
		assertEquals(View.GONE, page.ugcTop.findViewById(R.id.bid_info_buyer).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.two).getVisibility());

		AppHost.login("卖家" + (users - 2));
		page = open(oid, seller);
		deal = page.ugcTop.findViewById(R.id.bid_info_buyer);
		assertEquals("甲" + users, text(deal, R.id.buyer_name));
		assertEquals(View.VISIBLE, page.findViewById(R.id.three_mine).getVisibility());

		page = open(unsold, seller);
		assertEquals(View.GONE, page.bidPreview.getVisibility());
		assertEquals(View.GONE, page.ugcTop.findViewById(R.id.bid_info_buyer).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.three_mine).getVisibility());
	}

	@Test
	public void aNewBidReachesTheOpenPageUntilItCloses() throws Exception {
		long seller = user("卖家");
		final long oid = Seed.publish(s, seller, "自行车", 10, 1);
		long rival = user("对手");
		user("买家");
		final com.alvoria.mili.util.Polling loop = model.Global.getSharedInstance().polling;
		final java.lang.reflect.Field info = loop.getClass().getDeclaredField("json");
		info.setAccessible(true);
		Activity from = start(Activity.class, new Intent());
		UGCFinalActivity.launch(from, oid, seller);
		final UGCFinalActivity page = next(from, UGCFinalActivity.class);
		// Only a push made after the loop got its polling_info (host, cookie, seq) comes to it.
		waitFor("the page watching the item", new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return loaded(page).call() && Seed.watchers(s, oid) == 1 && info.get(loop) != null;
			}
		});
		Seed.call(s, rival, "/object/bid.json", "object_id", oid, "bid_price", 12);
		waitFor("the bid on the page", new Callable<Boolean>() {
			public Boolean call() {
				return "12".equals(page.top_bid_text.getText().toString());
			}
		});
		assertEquals("目前已有1次竞拍", text(page.bidPreview, R.id.bid_total));
		Seed.call(s, seller, "/object/info_update.json", "object_id", oid, "name", "山地自行车");
		waitFor("the new name on the page", new Callable<Boolean>() {
			public Boolean call() {
				return "山地自行车".equals(text(page.ugcTop, R.id.name));
			}
		});
		screens.remove(screens.size() - 1).pause();
		waitFor("the page no longer watching", new Callable<Boolean>() {
			public Boolean call() {
				return Seed.watchers(s, oid) == 0;
			}
		});
	}

	@Test
	public void bidTakenOrRefusedWithTheServersWord() {
		long seller = user("卖家");
		long oid = Seed.publish(s, seller, "相机", 20, 1);
		long me = user("买家");
		final model.Profile mine = model.Global.getSharedInstance().getAccount().getProfile();
		mine.refresh(0);
		waitFor("the profile the login page leaves", new Callable<Boolean>() {
			public Boolean call() {
				return mine.getData() != null;
			}
		});
		UGCFinalActivity page = open(oid, seller);
		int balance = Seed.mili(s, me);
		page.command_pad.findViewById(R.id.bid).performClick();
		Dialog bid = dialog();
		assertEquals("20", text(bid.getWindow().getDecorView(), R.id.top));
		assertEquals("" + balance, text(bid.getWindow().getDecorView(), R.id.value));
		((TextView) bid.findViewById(R.id.price)).setText("30");
		tap(bid.findViewById(R.id.button_bid));
		waitFor("the bid taken", toast("提交成功！"));
		assertEquals(30, Seed.price(s, oid));
		assertEquals(balance - 30, Seed.mili(s, me));

		page.command_pad.findViewById(R.id.bid).performClick();
		bid = dialog();
		assertEquals("" + (balance - 30), text(bid.getWindow().getDecorView(), R.id.value));
		((TextView) bid.findViewById(R.id.price)).setText("25");
		tap(bid.findViewById(R.id.button_bid));
		waitFor("the refusal", toast("出价至少为 31 米粒"));
		assertTrue(bid.isShowing());
		assertEquals(30, Seed.price(s, oid));
	}

	/** The first view under root that shows this text (a String) or is of this class. */
	static View find(View root, Object what) {
		if (what instanceof Class ? ((Class<?>) what).isInstance(root) : root instanceof TextView && what.equals(((TextView) root).getText().toString()))
			return root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View v = find(((ViewGroup) root).getChildAt(i), what);
				if (v != null)
					return v;
			}
		return null;
	}

	/** The page's comment rows (after the header), as the list shows them. */
	static View commentRow(UGCFinalActivity page, int i) {
		return page.table.getAdapter().getView(i + 1, null, page.table);
	}

	@Test
	public void commentReplyMentionSmileyAndDeleteOwn() {
		long seller = user("卖家");
		final long oid = Seed.publish(s, seller, "吉他", 50, 1);
		long asker = user("提问者");
		Seed.call(s, asker, "/object/comment.json", "object_id", oid, "content", "能便宜吗");
		long friend = user("好友");
		long me = user("买家");
		Seed.call(s, me, "/user/friend_add.json", "user_id", friend);
		final UGCFinalActivity page = open(oid, seller);

		commentRow(page, 0).findViewById(R.id.reply).performClick();
		Dialog d = dialog();
		assertEquals("回复提问者" + (users - 2), ((TextView) d.findViewById(R.id.content)).getHint().toString());
		((TextView) d.findViewById(R.id.content)).setText("不能");
		tap(d.findViewById(R.id.button_comment));
		waitFor("the reply", toast("发表成功"));
		assertEquals(me + ">" + asker + ":不能", Seed.comments(s, oid).get(1));
		assertEquals("不能", text(commentRow(page, 1), R.id.comment));

		page.command_pad.findViewById(R.id.comment).performClick();
		d = dialog();
		d.findViewById(R.id.at).performClick();
		final com.alvoria.mili.activities.commons.MiliSelectUsersActivity picker = next(page,
				com.alvoria.mili.activities.commons.MiliSelectUsersActivity.class);
		final ListView friends = (ListView) picker.findViewById(R.id.list);
		waitFor("the friends", new Callable<Boolean>() {
			public Boolean call() {
				return friends.getAdapter().getCount() > 0;
			}
		});
		String nick = "好友" + (users - 1);
		for (int i = 0; i < friends.getAdapter().getCount(); i++) {
			View row = friends.getAdapter().getView(i, null, friends);
			if (nick.equals(text(row, R.id.name_textview)))
				friends.performItemClick(row, i, i);
		}
		find(picker.getWindow().getDecorView(), "确定").performClick();
		Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
		shadowOf(page).receiveResult(asked, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		TextView content = (TextView) d.findViewById(R.id.content);
		assertEquals("@" + nick + " ", content.getText().toString());

		d.findViewById(R.id.face).performClick();
		AppHost.idle();
		org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
		GridView smileys = (GridView) find(d.findViewById(R.id.face_container), GridView.class);
		smileys.performItemClick(smileys.getChildAt(0), 0, 0);
		String typed = content.getText().toString();
		assertTrue(typed, typed.length() > nick.length() + 2);
		tap(d.findViewById(R.id.button_comment));
		waitFor("the comment", toast("发表成功"));
		assertEquals(me + ":" + typed, Seed.comments(s, oid).get(2));

		page.table.setSelection(3);
		AppHost.idle();
		View last = page.table.getChildAt(page.table.getChildCount() - 1);
		assertEquals(typed, text(last, R.id.comment).replace("\ufffc", ""));
		last.performLongClick();
		ShadowToast.reset();
		pick(0);
		waitFor("the comment dropped", toast("删除成功"));
		assertEquals(2, Seed.comments(s, oid).size());
		assertEquals(2, page.table.getAdapter().getCount() - 1);
	}

	/** A seller who blocked the viewer refuses the comment: the server's word, the dialog stays. */
	@Test
	public void commentRefusedByTheSeller() {
		long seller = user("卖家");
		long oid = Seed.publish(s, seller, "吉他", 50, 1);
		long me = user("买家");
		Seed.call(s, seller, "/user/blacklist_add.json", "user_id", me);
		UGCFinalActivity page = open(oid, seller);
		tap(page.command_pad.findViewById(R.id.comment));
		Dialog d = dialog();
		((TextView) d.findViewById(R.id.content)).setText("在吗");
		tap(d.findViewById(R.id.button_comment));
		waitFor("the refusal", toast("卖家已将你加入黑名单"));
		assertTrue(d.isShowing());
		assertEquals(0, Seed.comments(s, oid).size());
	}

	@Test
	public void olderCommentsComeFromTheAccountsServer() {
		long seller = user("卖家");
		long oid = Seed.publish(s, seller, "台灯", 5, 1);
		long fan = user("路人");
		for (int i = 1; i <= 22; i++)
			Seed.call(s, fan, "/object/comment.json", "object_id", oid, "content", "第" + i + "条");
		final UGCFinalActivity page = open(oid, seller);
		assertEquals("查看较早的评论...", text(page.comment_header, R.id.text));
		assertEquals("第3条", text(commentRow(page, 0), R.id.comment));

		// The server out of reach: the page stays as it was and so does the next page to ask for.
		System.setProperty(model.Account.API_URL_PROPERTY, "http://127.0.0.1:1");
		tap(page.comment_header);
		waitFor("the failed page", new Callable<Boolean>() {
			public Boolean call() {
				return !page.alert.isShowing();
			}
		});
		System.setProperty(model.Account.API_URL_PROPERTY, s.getBaseUrl());
		assertEquals("查看较早的评论...", text(page.comment_header, R.id.text));

		tap(page.comment_header);
		waitFor("the older comments", new Callable<Boolean>() {
			public Boolean call() {
				return "22条评论".equals(text(page.comment_header, R.id.text));
			}
		});
		assertEquals("第1条", text(commentRow(page, 0), R.id.comment));
		assertEquals("第22条", text(commentRow(page, 21), R.id.comment));

		// Back on the page it reloads the item; the older comments stay.
		screens.get(screens.size() - 1).pause().resume();
		waitFor("the item again", loaded(page));
		assertEquals(22, page.table.getAdapter().getCount() - 1);
		assertEquals("第1条", text(commentRow(page, 0), R.id.comment));
	}

	@Test
	public void followThenUnfollowTheItem() {
		long seller = user("卖家");
		long oid = Seed.publish(s, seller, "球拍", 5, 1);
		long me = user("买家");
		final UGCFinalActivity page = open(oid, seller);
		View favor = page.findViewById(R.id.right_btn);
		favor.performClick();
		assertFalse(page.findViewById(R.id.right_btn_img).isEnabled());
		waitFor("the follow", toast("收藏成功，提前3分钟提醒秒杀"));
		assertTrue(Seed.follows(s, me, oid));
		assertEquals("1", text(page.findViewById(R.id.title_bar), R.id.right_btn_right_text));
		assertTrue(page.findViewById(R.id.right_btn_img).isEnabled());

		tap(favor);
		waitFor("the unfollow", new Callable<Boolean>() {
			public Boolean call() {
				return isFollowed(page) == 0;
			}
		});
		assertFalse(Seed.follows(s, me, oid));
		assertEquals("", text(page.findViewById(R.id.title_bar), R.id.right_btn_right_text));
	}

	/** The server refuses (the item was deleted meanwhile): the page undoes the follow it showed. */
	@Test
	public void followRefusedIsUndone() {
		long seller = user("卖家");
		long oid = Seed.publish(s, seller, "球拍", 5, 1);
		long me = user("买家");
		final UGCFinalActivity page = open(oid, seller);
		Seed.call(s, seller, "/object/delete.json", "object_id", oid);
		tap(page.findViewById(R.id.right_btn));
		waitFor("the refusal", toast("宝贝已删除"));
		assertTrue(page.findViewById(R.id.right_btn_img).isEnabled());
		assertEquals(0, isFollowed(page));
	}

	static int isFollowed(UGCFinalActivity page) {
		return com.alvoria.mili.util.JsonHelper.getIntForKey(page.info.getData(), "is_followed", -1);
	}

	/** The share picker of the item page, once it knows which sites the user bound. */
	GridView sharePicker(UGCFinalActivity page) {
		tap(page.command_pad.findViewById(R.id.share));
		final GridView sites = (GridView) dialog().findViewById(R.id.sns_share_selector);
		// The one list of sites the app keeps (a widget earlier tests' screens may still hold for another user), refreshed.
		final model.SnsList list = (model.SnsList) model.Global.getSharedInstance().manager.create_widget("model.SnsList", null);
		waitFor("the bound sites", new Callable<Boolean>() {
			public Boolean call() {
				return !list.is_connection(model.ObjectList.OBJECTLIST_OPERATION_ALL) && sites.getAdapter().getView(2, null, sites).getTag() != null;
			}
		});
		list.release();
		return sites;
	}

	static void pickSite(GridView sites, int position) {
		ShadowToast.reset();
		sites.performItemClick(sites.getAdapter().getView(position, null, sites), position, 0);
		AppHost.idle();
	}

	@Test
	public void shareToABoundSiteWeChatAndQQ() {
		long seller = user("卖家");
		long oid = Seed.publish(s, seller, "滑板", 5, 1);
		long me = user("买家");
		UGCFinalActivity page = open(oid, seller);
		// the app keeps its list of sites (as the me tab does) once the first picker loaded it
		model.Global.getSharedInstance().manager.create_widget("model.SnsList", null);
		GridView sites = sharePicker(page);
		Dialog picker = dialog();
		pickSite(sites, 2);
		assertFalse(picker.isShowing());
		Dialog share = dialog();
		((TextView) share.findViewById(R.id.text)).setText("好东西");
		tap(share.findViewById(R.id.button_share));
		waitFor("the share", toast("分享成功"));
		assertFalse(share.isShowing());
		assertEquals("[object:" + oid + ":1]", Seed.shares(s, me).toString());

		// opened again, with the sites known: all six show, each at its icon's size at least
		sites = sharePicker(page);
		for (int i = 0; i < 6; i++) {
			android.widget.ImageView site = (android.widget.ImageView) sites.getChildAt(i);
			assertTrue(site.getWidth() >= site.getDrawable().getIntrinsicWidth() && site.getHeight() >= site.getDrawable().getIntrinsicHeight());
		}
		pickSite(sites, 3);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		pickSite(sharePicker(page), 5);
		waitFor("QQ's answer", toast("分享成功"));
	}

	/** The bidders' list as the item page opens it (its bid preview), loaded. */
	ListView bidders(UGCFinalActivity page) {
		tap(page.bidPreview);
		BidlistActivity list = next(page, BidlistActivity.class);
		final ListView rows = ((PullToRefreshListView) list.findViewById(R.id.list)).getRefreshableView();
		waitFor("the bidders", new Callable<Boolean>() {
			public Boolean call() {
				return rows.getAdapter() != null && ((SimpleAdapter) ((android.widget.HeaderViewListAdapter) rows.getAdapter()).getWrappedAdapter()).getItemJson(0) != null;
			}
		});
		return rows;
	}

	static View row(ListView rows, int i) {
		return rows.getAdapter().getView(i + rows.getHeaderViewsCount(), null, rows);
	}

	/** Two pieces: the second winner's row, under the price, is grey; a row out of the winners is orange, whatever row its view showed before. */
	@Test
	public void eachBiddersRowHasItsOwnColour() {
		long seller = user("卖家");
		long oid = Seed.publish(s, seller, "台灯", 10, 2);
		Seed.call(s, user("丙"), "/object/bid.json", "object_id", oid, "bid_price", 12);
		Seed.call(s, user("乙"), "/object/bid.json", "object_id", oid, "bid_price", 15);
		Seed.call(s, user("甲"), "/object/bid.json", "object_id", oid, "bid_price", 16);
		ListView rows = bidders(open(oid, seller));
		View second = row(rows, 1);
		assertEquals(0xFF999999, ((TextView) second.findViewById(R.id.bidlist_mili_num_textView)).getCurrentTextColor());
		View reused = rows.getAdapter().getView(2 + rows.getHeaderViewsCount(), second, rows);
		assertEquals("出价：12", text(reused, R.id.bidlist_bid_num));
		assertEquals(0xFFFF6600, ((TextView) reused.findViewById(R.id.bidlist_mili_num_textView)).getCurrentTextColor());
	}

	/** A site not bound yet: its bind page (played as the WebView would), then the share goes there. */
	@Test
	public void shareToASiteBoundOnTheWay() throws Exception {
		long seller = user("卖家");
		long oid = Seed.publish(s, seller, "滑板", 5, 1);
		long me = user("买家");
		UGCFinalActivity page = open(oid, seller);
		pickSite(sharePicker(page), 0);
		AlertDialog ask = (AlertDialog) dialog();
		tap(ask.getButton(AlertDialog.BUTTON_POSITIVE));
		com.alvoria.mili.activities.profile.BindSnsActivity bind = next(page, com.alvoria.mili.activities.profile.BindSnsActivity.class);
		android.webkit.WebView web = (android.webkit.WebView) bind.findViewById(R.id.webview);
		java.net.HttpURLConnection form = (java.net.HttpURLConnection) new java.net.URL(shadowOf(web).getLastLoadedUrl() + "&nick=qq" + users).openConnection();
		form.setInstanceFollowRedirects(false);
		String back = form.getHeaderField("Location");
		form.disconnect();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, back);
		assertTrue(bind.isFinishing());
		Intent asked = shadowOf(page).getNextStartedActivityForResult().intent;
		shadowOf(page).receiveResult(asked, shadowOf(bind).getResultCode(), shadowOf(bind).getResultIntent());
		tap(dialog().findViewById(R.id.button_share));
		waitFor("the share", toast("分享成功"));
		assertEquals("[object:" + oid + ":4]", Seed.shares(s, me).toString());
	}

	@Test
	public void theBiddersAndTheirProfiles() {
		long seller = user("卖家");
		long oid = Seed.publish(s, seller, "吊灯", 10, 1);
		long a = user("甲");
		Seed.call(s, a, "/object/bid.json", "object_id", oid, "bid_price", 11);
		long b = user("乙");
		Seed.call(s, b, "/object/bid.json", "object_id", oid, "bid_price", 15);
		Seed.call(s, a, "/object/bid.json", "object_id", oid, "bid_price", 16);
		user("看客");
		UGCFinalActivity page = open(oid, seller);
		assertEquals("目前已有3次竞拍", text(page.bidPreview, R.id.bid_total));
		ListView rows = bidders(page);
		assertEquals("甲" + (users - 2), text(row(rows, 0), R.id.bidlist_name_textView));
		assertEquals("16", text(row(rows, 0), R.id.bidlist_mili_num_textView));
		assertEquals("第2次竞拍", text(row(rows, 0), R.id.bidlist_bid_num));
		assertEquals("15", text(row(rows, 1), R.id.bidlist_mili_num_textView));
		Activity list = (Activity) rows.getContext();
		rows.performItemClick(row(rows, 1), 1 + rows.getHeaderViewsCount(), 0);
		Intent profile = shadowOf(list).getNextStartedActivity();
		assertEquals(com.alvoria.mili.activities.profile.ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(b, profile.getLongExtra("user_id", 0));
	}

	/** A seller of several pieces sees each winner's deal, messages one and refuses his refund (the list shows it), agrees to another's refund. */
	@Test
	public void theSellersWinnersAndTheirActions() {
		long seller = user("卖家");
		long oid = Seed.publish(s, seller, "多肉", 5, 2);
		long a = user("甲");
		Seed.call(s, a, "/object/bid.json", "object_id", oid, "bid_price", 8);
		long b = user("乙");
		Seed.call(s, b, "/object/bid.json", "object_id", oid, "bid_price", 6);
		Seed.end(s, oid);
		Seed.call(s, b, "/object/retrieve.json", "object_id", oid, "retrieve_price", 6, "reason", 0);
		Seed.call(s, a, "/object/retrieve.json", "object_id", oid, "retrieve_price", 8, "reason", 0);
		AppHost.login("卖家" + (users - 2));
		UGCFinalActivity page = open(oid, seller);
		assertEquals("共有2人拍得", text(page.bidPreview, R.id.bid_total));
		ListView rows = bidders(page);
		Activity list = (Activity) rows.getContext();
		View first = row(rows, 0);
		assertEquals("竞拍赢家：甲" + (users - 1), text(first, R.id.bidlist_name_textView));
		tap(find(first, "私信"));
		assertEquals(com.alvoria.mili.chat.chatting.ActivityChatting.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		tap(find(first, "拒绝退米"));
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the refusal in the list", new Callable<Boolean>() {
			public Boolean call() {
				return row(rows, 0).findViewById(R.id.command_4).getVisibility() == View.GONE;
			}
		});

		View second = row(rows, 1);
		assertEquals("同意退米", text(second, R.id.command_4));
		int before = Seed.mili(s, b);
		tap(second.findViewById(R.id.command_4));
		ShadowToast.reset();
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the refund", toast("已同意退米申请，米粒已返还对方帐户"));
		assertEquals(before + 6, Seed.mili(s, b));
	}

	/** Sends the publish form of the edit or republish screen: next, then publish. */
	static void send(Activity form) {
		tap(form.findViewById(R.id.right_btn));
		tap(form.findViewById(R.id.right_btn));
	}

	@Test
	public void editMyItem() {
		long seller = user("卖家");
		final long oid = Seed.publish(s, seller, "旧书", 5, 1);
		final UGCFinalActivity page = open(oid, seller);
		assertEquals(View.VISIBLE, page.findViewById(R.id.three_mine).getVisibility());
		tap(page.command_pad.findViewById(R.id.edit));
		pick(0);
		com.alvoria.mili.activities.publish.NewModifyActivity form = next(page, com.alvoria.mili.activities.publish.NewModifyActivity.class);
		TextView name = (TextView) form.findViewById(R.id.name);
		assertEquals("旧书", name.getText().toString());
		name.setText("旧书一套");
		((TextView) form.findViewById(R.id.description)).setText("送书签");
		send(form);
		waitFor("the edit", toast("物品编辑成功"));
		assertTrue(form.isFinishing());
		assertEquals("旧书一套|旧书，九成新\n送书签", Seed.text(s, oid));
	}

	/** Once someone bid, edit goes straight to the form: no delete is offered. */
	@Test
	public void anItemWithBidsCannotBeDeleted() {
		long seller = user("卖家");
		long oid = Seed.publish(s, seller, "旧书", 5, 1);
		Seed.call(s, user("买家"), "/object/bid.json", "object_id", oid, "bid_price", 6);
		AppHost.login("卖家" + (users - 1));
		UGCFinalActivity page = open(oid, seller);
		tap(page.command_pad.findViewById(R.id.edit));
		next(page, com.alvoria.mili.activities.publish.NewModifyActivity.class);
	}

	@Test
	public void deleteMyItem() {
		long seller = user("卖家");
		long oid = Seed.publish(s, seller, "旧书", 5, 1);
		UGCFinalActivity page = open(oid, seller);
		tap(page.command_pad.findViewById(R.id.edit));
		pick(1);
		ShadowToast.reset();
		pick(0);
		waitFor("the deletion", toast("删除成功"));
		assertTrue(page.isFinishing());
		assertTrue(Seed.deleted(s, oid));
	}

	/** An item nobody bid on ends unsold; its owner republishes it at a lower price. */
	@Test
	public void republishMyUnsoldItem() {
		long seller = user("卖家");
		long oid = Seed.publish(s, seller, "旧书", 5, 1);
		Seed.end(s, oid);
		UGCFinalActivity page = open(oid, seller);
		assertTrue(page.command_pad.findViewById(R.id.edit).isShown());
		tap(page.command_pad.findViewById(R.id.edit));
		pick(0);
		com.alvoria.mili.activities.publish.NewRepublishActivity form = next(page, com.alvoria.mili.activities.publish.NewRepublishActivity.class);
		tap(form.findViewById(R.id.right_btn));
		((TextView) form.findViewById(R.id.start_price)).setText("3");
		tap(form.findViewById(R.id.right_btn));
		waitFor("the new item", toast("重新发布物品成功，快到发现里边看看吧！"));
		assertEquals(2, Seed.itemsOf(s, seller).size());
		long again = Seed.itemsOf(s, seller).get(1);
		assertEquals("旧书|旧书，九成新", Seed.text(s, again));
		assertEquals(3, Seed.price(s, again));
		assertEquals(1, ((com.alibaba.fastjson.JSONObject) Seed.call(s, seller, "/object/info.json", "object_id", again)).getIntValue("status"));
	}
}
