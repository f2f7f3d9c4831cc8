package com.alvoria.mili.activities.ugc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.mili.AppHost;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.activities.commons.MiliCropImageActivity;
import com.alvoria.mili.activities.commons.MiliPictureGalleryActivity;
import com.alvoria.mili.activities.profile.MyProfileActivity;
import com.alvoria.mili.activities.profile.UserItemListActivity;
import com.alvoria.mili.chat.chatting.ActivityChatting;
import com.alvoria.mili.chat.chatting.DotView;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.DownloadingImageView;
import com.baidu.mapapi.map.MapView;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.ChatSeed;
import server.DealSeed;
import server.MiliServer;
import server.Seed;

/** The item page after the deal: hiding, refunds, proof of return, receipt, rating, map, customer service, pictures. */
@RunWith(RobolectricTestRunner.class)
public class AfterDealTest {
	static int run;
	final MiliServer s = AppHost.server();
	final String sellerNick = "卖家" + (++run), buyerNick = "买家" + run;
	long seller, buyer;
	ActivityController<UGCFinalActivity> page;

	@Before
	public void users() {
		seller = AppHost.login(sellerNick);
		buyer = AppHost.login(buyerNick);
	}

	/** An item of the seller's that the buyer won at this price (its auction over). */
	long sold(String name, int price) {
		long oid = Seed.publish(s, seller, name, 5, 1);
		Seed.call(s, buyer, "/object/bid.json", "object_id", oid, "bid_price", price);
		Seed.end(s, oid);
		return oid;
	}

	/** The item page as the app's lists open it (UGCFinalActivity.launch), signed in as this user, loaded. */
	UGCFinalActivity open(String nick, long oid) {
		AppHost.login(nick);
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		UGCFinalActivity.launch(from, oid, seller);
		return show(from);
	}

	UGCFinalActivity show(Activity from) {
		page = Robolectric.buildActivity(UGCFinalActivity.class, shadowOf(from).getNextStartedActivity()).setup();
		final UGCFinalActivity p = page.get();
		AppHost.waitUntil("the item", new Callable<Boolean>() {
			public Boolean call() {
				return p.info.getData() != null;
			}
		});
		return p;
	}

	/** The screen the page asked for, the page paused under it as the system does. */
	<T extends Activity> T over(Class<T> cls) {
		page.pause();
		return AppHost.next(page.get(), cls);
	}

	/** Back on the page (it reloads on resume); waits until it shows the deal in this state. */
	void back(int status) {
		page.resume();
		waitStatus(status);
	}

	void waitStatus(final int status) {
		AppHost.waitUntil("status " + status, new Callable<Boolean>() {
			public Boolean call() {
				return JsonHelper.getIntForKey(page.get().info.getData(), "status", -1) == status;
			}
		});
	}

	/** The deal's buttons the page shows, "|"-joined. */
	String pad() {
		View pad = page.get().ugcTop.findViewById(R.id.buyer_command_pad);
		return pad.getVisibility() == View.VISIBLE ? commands(pad) : "";
	}

	/** Taps the page's deal button with this label. */
	void press(String label) {
		tap(page.get().ugcTop.findViewById(R.id.buyer_command_pad), label);
	}

	static final int[] COMMANDS = { R.id.command_1, R.id.command_2, R.id.command_3, R.id.command_4 };

	/** The labels of the command buttons under root that show, "|"-joined. */
	static String commands(View root) {
		StringBuilder sb = new StringBuilder();
		for (int id : COMMANDS) {
			TextView b = (TextView) root.findViewById(id);
			if (b.getVisibility() == View.VISIBLE)
				sb.append(sb.length() > 0 ? "|" : "").append(b.getText());
		}
		return sb.toString();
	}

	static void tap(View root, String label) {
		for (int id : COMMANDS) {
			TextView b = (TextView) root.findViewById(id);
			if (b.getVisibility() == View.VISIBLE && label.contentEquals(b.getText())) {
				ShadowToast.reset();
				b.performClick();
				AppHost.idle();
				return;
			}
		}
		throw new AssertionError("no " + label + " in " + commands(root));
	}

	/** The signed-in user's own item list behind this tab of the me tab (拍出, 拍入), as the home reaches it; its grid loaded with n cells. */
	static AdapterView<?> myList(final int tab, int n) {
		DashboardActivity home = AppHost.start(DashboardActivity.class, null);
		home.findViewById(R.id.tab_profile).performClick();
		AppHost.idle();
		final MyProfileActivity me = (MyProfileActivity) AppHost.currentTab(home);
		AppHost.waitUntil("my tabs", new Callable<Boolean>() {
			public Boolean call() {
				return me.findViewById(R.id.profile_tab).findViewById(tab).hasOnClickListeners();
			}
		});
		me.findViewById(R.id.profile_tab).findViewById(tab).performClick();
		UserItemListActivity list = AppHost.next(me, UserItemListActivity.class);
		AdapterView<?> grid = ((PullToRefreshGridView) list.findViewById(R.id.grid)).getRefreshableView();
		waitCount(grid, n);
		AppHost.idle();
		return grid;
	}

	/** Answers the dialog that asks (its button that acts). */
	static void answer(int which) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		d.getButton(which).performClick();
		AppHost.idle();
	}

	static void waitToast(final String text) {
		AppHost.waitUntil(text, new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** "选择手机中的照片": the album hands back a picture file, then the crop screen's "使用". */
	static void fromAlbum(Activity a) throws Exception {
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		Intent album = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, album.getAction());
		File f = File.createTempFile("album", ".png");
		Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(0xFF996633);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(a).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		Intent asked = shadowOf(a).getNextStartedActivity();
		MiliCropImageActivity crop = AppHost.start(MiliCropImageActivity.class, asked);
		crop.findViewById(R.id.use).performClick();
		shadowOf(a).receiveResult(asked, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	static void waitCount(final AdapterView<?> list, final int n) {
		AppHost.waitUntil(n + " cells", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == n;
			}
		});
	}

	/** The buyer asks from the won list for part of the mili back, with a photo; the seller agrees. */
	@Test
	public void buyerAsksARefundWithAPhotoAndTheSellerAgrees() throws Exception {
		long oid = sold("旧台灯", 30);
		AppHost.login(buyerNick);
		AdapterView<?> won = myList(R.id.layout_tab_2, 1);
		won.performItemClick(null, 0, 0);
		show((Activity) won.getContext());
		waitStatus(2);
		assertEquals("确认收货|私信|申请退米", pad());

		press("申请退米");
		RetrieveActivity form = over(RetrieveActivity.class);
		((TextView) form.findViewById(R.id.mili_num)).setText("20");
		((TextView) form.findViewById(R.id.editText2)).setText("灯罩有裂缝");
		form.findViewById(R.id.button).performClick();
		assertEquals("请选择退米原因", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		form.findViewById(R.id.reason2_btn).performClick();
		assertEquals(View.VISIBLE, form.findViewById(R.id.reason2_selected).getVisibility());

		AdapterView<?> photos = (AdapterView<?>) form.findViewById(R.id.image_list_view);
		photos.performItemClick(null, 0, 0);
		fromAlbum(form);
		waitCount(photos, 2);

		ShadowToast.reset();
		form.findViewById(R.id.button).performClick();
		waitToast("已提交退米申请！");
		assertTrue(form.isFinishing());
		assertEquals("6 20/1/0 pics:1 returned:null,0", DealSeed.deal(s, oid, buyer));
		back(6);
		assertEquals("评星|私信|取消退米申请", pad());

		int sellerMili = Seed.mili(s, seller), buyerMili = Seed.mili(s, buyer);
		open(sellerNick, oid);
		waitStatus(6);
		assertEquals("评星|拒绝退米|私信|同意退米", pad());
		press("同意退米");
		answer(AlertDialog.BUTTON_POSITIVE);
		waitToast("已同意退米申请，米粒已返还对方帐户");
		waitStatus(8);
		assertEquals(buyerMili + 20, Seed.mili(s, buyer));
		assertEquals(sellerMili + 10, Seed.mili(s, seller));
	}

	/**
	 * A request dropped moves no mili, receipt pays the seller, the buyer asks
	 * again (the server's amount rule); the seller, paid already, cannot give back mili he spent.
	 */
	@Test
	public void aDroppedRequestIsAskedAgainAfterReceipt() {
		long oid = sold("自行车", 40);
		Seed.call(s, buyer, "/object/retrieve.json", "object_id", oid, "retrieve_price", 40, "reason", 0, "description", "不想要了");
		int sellerMili = Seed.mili(s, seller), buyerMili = Seed.mili(s, buyer);
		open(buyerNick, oid);
		waitStatus(6);
		press("取消退米申请");
		answer(AlertDialog.BUTTON_NEGATIVE);
		waitToast("已撤销退米申请");
		waitStatus(7);
		assertEquals("确认收货|评星|私信", pad());
		assertEquals(sellerMili, Seed.mili(s, seller));
		press("确认收货");
		answer(AlertDialog.BUTTON_POSITIVE);
		waitToast("已确认收到物品！");
		waitStatus(3);
		assertEquals(sellerMili + 40, Seed.mili(s, seller));
		assertEquals("评星|私信|申请退米", pad());

		press("申请退米");
		RetrieveActivity form = over(RetrieveActivity.class);
		((TextView) form.findViewById(R.id.mili_num)).setText("99");
		((TextView) form.findViewById(R.id.editText2)).setText("车胎漏气");
		form.findViewById(R.id.reason3_btn).performClick();
		form.findViewById(R.id.button).performClick();
		waitToast("退米数量不正确");
		((TextView) form.findViewById(R.id.mili_num)).setText("30");
		ShadowToast.reset();
		form.findViewById(R.id.button).performClick();
		waitToast("已提交退米申请！");
		back(4);
		assertEquals("4 30/2/0 pics:0 returned:null,0", DealSeed.deal(s, oid, buyer));

		long guitar = Seed.publish(s, AppHost.login("路人" + run), "吉他", 5, 1);
		Seed.call(s, seller, "/object/bid.json", "object_id", guitar, "bid_price", sellerMili + 40 - 10);
		open(sellerNick, oid);
		waitStatus(4);
		assertEquals("评星|拒绝退米|私信|同意退米", pad());
		press("同意退米");
		answer(AlertDialog.BUTTON_POSITIVE);
		waitToast("米粒不足，无法退米");
		assertEquals(buyerMili, Seed.mili(s, buyer));
		assertEquals("4 30/2/0 pics:0 returned:null,0", DealSeed.deal(s, oid, buyer));
		Seed.end(s, guitar);
	}

	/** The seller refuses, the buyer turns to customer service (the FAQ chat) and then drops the request. */
	@Test
	public void aRefusedBuyerWritesToCustomerServiceThenDropsTheRequest() {
		long oid = sold("耳机", 40);
		int sellerMili = Seed.mili(s, seller);
		open(sellerNick, oid);
		waitStatus(2);
		assertEquals("评星|私信", pad());
		page.pause();
		Seed.call(s, buyer, "/object/retrieve.json", "object_id", oid, "retrieve_price", 40, "reason", 1, "description", "有杂音");
		back(6);
		assertEquals("评星|拒绝退米|私信|同意退米", pad());
		press("拒绝退米");
		answer(AlertDialog.BUTTON_POSITIVE);
		waitToast("已拒绝对方的退米申请");
		waitStatus(9);
		assertEquals("评星|私信", pad());
		assertEquals(sellerMili, Seed.mili(s, seller));

		open(buyerNick, oid);
		waitStatus(9);
		assertEquals("评星|私信|取消退米申请|联系客服", pad());
		press("联系客服");
		ActivityChatting chat = over(ActivityChatting.class);
		assertTrue(chat.findViewById(R.id.lv_result).findViewById(R.id.content) != null);
		((TextView) chat.findViewById(R.id.chatting_content_et)).setText("卖家拒绝退米");
		chat.findViewById(R.id.chatting_send_btn).performClick();
		AppHost.waitUntil("the message to customer service", new Callable<Boolean>() {
			public Boolean call() {
				return ChatSeed.sent(s, buyer, 1879055199L).size() == 1;
			}
		});
		assertTrue(ChatSeed.sent(s, buyer, 1879055199L).get(0).contains("卖家拒绝退米"));
		back(9);
		page.get().findViewById(R.id.service).performClick();
		AppHost.next(page.get(), ActivityChatting.class);

		press("取消退米申请");
		answer(AlertDialog.BUTTON_NEGATIVE);
		waitStatus(7);
		press("确认收货");
		answer(AlertDialog.BUTTON_POSITIVE);
		waitStatus(3);
		assertEquals(sellerMili + 40, Seed.mili(s, seller));
		assertEquals("评星|私信", pad());
	}

	/** A refund with return after receipt: the seller agrees, the buyer proves the return with a photo, the seller pays back. */
	@Test
	public void theGoodsGoBackWithProofAndTheSellerPaysBack() throws Exception {
		long oid = sold("电饭煲", 50);
		Seed.call(s, buyer, "/object/confirm_receive.json", "object_id", oid);
		Seed.call(s, buyer, "/object/retrieve.json", "object_id", oid, "retrieve_price", 45, "reason", 1, "description", "不加热", "with_returned", 1);
		int sellerMili = Seed.mili(s, seller), buyerMili = Seed.mili(s, buyer);
		open(sellerNick, oid);
		waitStatus(4);
		assertEquals("评星|拒绝退米|私信|退货后退米", pad());
		press("退货后退米");
		answer(AlertDialog.BUTTON_POSITIVE);
		waitToast("已同意退米申请，等待买家退货");
		waitStatus(8);
		assertEquals(sellerMili, Seed.mili(s, seller));

		open(buyerNick, oid);
		waitStatus(8);
		assertEquals("评星|私信|退货凭证", pad());
		press("退货凭证");
		PinzhengAcitvity proof = over(PinzhengAcitvity.class);
		proof.findViewById(R.id.pinzheng_button).performClick();
		assertEquals("请提交凭证图片", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		AdapterView<?> photos = (AdapterView<?>) proof.findViewById(R.id.pinzheng_piclayout);
		photos.performItemClick(null, 0, 0);
		fromAlbum(proof);
		waitCount(photos, 2);
		((TextView) proof.findViewById(R.id.pinzheng_et)).setText("顺丰 SF1234");
		ShadowToast.reset();
		proof.findViewById(R.id.pinzheng_button).performClick();
		waitToast("已提交成功！");
		assertTrue(proof.isFinishing());
		shadowOf(page.get()).receiveResult(shadowOf(page.get()).getNextStartedActivityForResult().intent, shadowOf(proof).getResultCode(), null);
		back(6);
		assertEquals("6 45/1/0 pics:0 returned:顺丰 SF1234,1", DealSeed.deal(s, oid, buyer));

		open(sellerNick, oid);
		waitStatus(6);
		assertEquals("评星|拒绝退米|私信|同意退米", pad());
		press("同意退米");
		answer(AlertDialog.BUTTON_POSITIVE);
		waitStatus(8);
		assertEquals(sellerMili - 45, Seed.mili(s, seller));
		assertEquals(buyerMili + 45, Seed.mili(s, buyer));
		assertEquals("评星|私信", pad());
	}

	/** Receipt confirmed, the seller rated on the page, the rating changed once, not twice. */
	@Test
	public void confirmReceiptThenRateAndChangeTheRatingOnce() {
		long oid = sold("台球杆", 25);
		int sellerMili = Seed.mili(s, seller);
		open(buyerNick, oid);
		waitStatus(2);
		press("确认收货");
		// The page is left before the server answers.
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		page.pause().stop().destroy();
		waitToast("已确认收到物品！");
		open(buyerNick, oid);
		waitStatus(3);
		assertEquals(sellerMili + 25, Seed.mili(s, seller));
		assertEquals("评星|私信|申请退米", pad());

		press("评星");
		Dialog rate = ShadowDialog.getLatestDialog();
		rate.findViewById(R.id.button_send).performClick();
		assertEquals(rate, ShadowDialog.getLatestDialog());
		rate.findViewById(R.id.imageView4).performClick();
		((TextView) rate.findViewById(R.id.editText)).setText("很好");
		rate.findViewById(R.id.button_send).performClick();
		waitToast("评星成功！");
		assertEquals("[" + buyer + ">" + seller + ":4:很好]", DealSeed.judges(s, oid).toString());
		View row = page.get().ugcTop.findViewById(R.id.evaluate1);
		assertEquals(View.VISIBLE, row.getVisibility());
		assertEquals(buyerNick + "给" + sellerNick + "评星", text(row, R.id.title));
		assertEquals(View.VISIBLE, row.findViewById(R.id.star4).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.star5).getVisibility());
		assertEquals("修改评星|私信|申请退米", pad());

		press("修改评星");
		rate = ShadowDialog.getLatestDialog();
		assertEquals("很好", text(rate.getWindow().getDecorView(), R.id.editText));
		rate.findViewById(R.id.imageView5).performClick();
		rate.findViewById(R.id.button_send).performClick();
		waitToast("评星成功！");
		assertEquals("[" + buyer + ">" + seller + ":5:很好]", DealSeed.judges(s, oid).toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.star5).getVisibility());
		assertEquals("私信|申请退米", pad());
		try {
			Seed.call(s, buyer, "/object/judge.json", "object_id", oid, "to_user_id", seller, "star", 1);
			throw new AssertionError("a second change was taken");
		} catch (RuntimeException e) {
			assertEquals("评星只能修改一次", e.getMessage());
		}
	}

	/** The seller hides his ended item from his sent list by a long press and shows it again; a running one offers nothing. */
	@Test
	public void hideAndShowAgainAnEndedItemFromMySentList() {
		long running = Seed.publish(s, seller, "书桌", 5, 1);
		long oid = sold("旧沙发", 20);
		AppHost.login(sellerNick);
		AdapterView<?> grid = myList(R.id.layout_tab_1, 2);

		ShadowDialog.reset();
		longPress(grid, 0);
		assertEquals(null, ShadowDialog.getLatestDialog());
		longPress(grid, 1);
		assertEquals("隐藏物品", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()[0].toString());
		ShadowToast.reset();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		waitToast("操作成功");
		assertTrue(DealSeed.hidden(s, oid));
		View cell = grid.getChildAt(1);
		assertEquals(View.VISIBLE, cell.findViewById(R.id.extra).getVisibility());
		assertEquals(View.GONE, cell.findViewById(R.id.price_container).getVisibility());

		longPress(grid, 1);
		assertEquals("取消隐藏", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getItems()[0].toString());
		ShadowToast.reset();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		waitToast("操作成功");
		assertEquals(false, DealSeed.hidden(s, oid));
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.price_container).getVisibility());
		assertEquals(false, DealSeed.hidden(s, running));
	}

	/** A long press on a cell, as the grid reports it. */
	static void longPress(AdapterView<?> grid, int i) {
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, i);
		AppHost.idle();
	}

	/** The seller of two pieces answers each winner from the bidders list: a refund agreed, a rating. */
	@Test
	public void theSellerOfTwoPiecesAgreesARefundAndRatesFromTheBiddersList() {
		long oid = Seed.publish(s, seller, "口罩", 5, 2);
		long second = AppHost.login("二号买家" + run);
		Seed.call(s, buyer, "/object/bid.json", "object_id", oid, "bid_price", 12);
		Seed.call(s, second, "/object/bid.json", "object_id", oid, "bid_price", 10);
		Seed.end(s, oid);
		Seed.call(s, buyer, "/object/retrieve.json", "object_id", oid, "retrieve_price", 12, "reason", 0, "description", "少了一只");
		int sellerMili = Seed.mili(s, seller), buyerMili = Seed.mili(s, buyer);
		UGCFinalActivity p = open(sellerNick, oid);
		assertEquals("共有2人拍得", text(p.bidPreview, R.id.bid_total));
		p.bidPreview.performClick();
		BidlistActivity list = over(BidlistActivity.class);
		final ListView rows = ((PullToRefreshListView) list.findViewById(R.id.list)).getRefreshableView();
		final String first = "竞拍赢家：" + buyerNick, other = "竞拍赢家：二号买家" + run;
		AppHost.waitUntil("the winners", new Callable<Boolean>() {
			public Boolean call() {
				return row(rows, first) != null && row(rows, other) != null;
			}
		});
		assertEquals("评星|拒绝退米|私信|同意退米", commands(row(rows, first)));
		assertEquals("评星|私信", commands(row(rows, other)));
		tap(row(rows, first), "同意退米");
		answer(AlertDialog.BUTTON_POSITIVE);
		waitToast("已同意退米申请，米粒已返还对方帐户");
		assertEquals("8 12/0/0 pics:0 returned:null,0", DealSeed.deal(s, oid, buyer));
		assertEquals(buyerMili + 12, Seed.mili(s, buyer));
		assertEquals(sellerMili, Seed.mili(s, seller));
		AppHost.waitUntil("the list again", new Callable<Boolean>() {
			public Boolean call() {
				return row(rows, first) != null && "评星|私信".equals(commands(row(rows, first)));
			}
		});

		tap(row(rows, other), "评星");
		Dialog rate = ShadowDialog.getLatestDialog();
		rate.findViewById(R.id.imageView3).performClick();
		rate.findViewById(R.id.button_send).performClick();
		waitToast("评星成功！");
		assertEquals("[" + seller + ">" + second + ":3:]", DealSeed.judges(s, oid).toString());
		AppHost.waitUntil("the rating in the list", new Callable<Boolean>() {
			public Boolean call() {
				View r = row(rows, other);
				return r != null && "修改评星|私信".equals(commands(r)) && r.findViewById(R.id.evaluate1).getVisibility() == View.VISIBLE;
			}
		});

		// Changed meanwhile elsewhere: the server's refusal is shown and the dialog stays.
		Seed.call(s, seller, "/object/judge.json", "object_id", oid, "to_user_id", second, "star", 2);
		tap(row(rows, other), "修改评星");
		rate = ShadowDialog.getLatestDialog();
		rate.findViewById(R.id.button_send).performClick();
		waitToast("评星只能修改一次");
		assertTrue(rate.isShowing());
	}

	/** The bidders-list row that shows this name. */
	static View row(ListView rows, String name) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView t = (TextView) rows.getChildAt(i).findViewById(R.id.bidlist_name_textView);
			if (t != null && name.equals(t.getText().toString()))
				return rows.getChildAt(i);
		}
		return null;
	}

	/** The item's hand-over place, tapped on the page, on the map. */
	@Test
	public void theHandOverPlaceOnTheMap() {
		long oid = sold("雨伞", 6);
		UGCFinalActivity p = open(buyerNick, oid);
		p.ugcTop.findViewById(R.id.location_container).performClick();
		SellerLocationActivity map = over(SellerLocationActivity.class);
		assertEquals("国贸", text(map.findViewById(R.id.title_bar), R.id.center_text));
		MapView view = (MapView) map.findViewById(R.id.bmapView);
		assertEquals(39909300, view.getMapCenter().getLatitudeE6());
		assertEquals(116461200, view.getMapCenter().getLongitudeE6());
		assertEquals(1, view.getOverlays().size());
	}

	/** The item's pictures full-screen, paged by a swipe, the second saved to the phone's pictures. */
	@Test
	public void picturesPageAndOneIsSaved() {
		long oid = sold("花瓶", 8);
		DealSeed.addPicture(s, oid);
		UGCFinalActivity p = open(buyerNick, oid);
		ViewGroup pics = (ViewGroup) p.ugcTop.findViewById(R.id.pic_container);
		assertEquals(2, pics.getChildCount());
		pics.getChildAt(1).performClick();
		Intent asked = shadowOf(p).getNextStartedActivity();
		// A device tells of a selection after the layout, not within setSelection as Robolectric's spinner does by default.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		MiliPictureGalleryActivity gallery;
		try {
			gallery = AppHost.start(MiliPictureGalleryActivity.class, asked);
		} finally {
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}
		final Gallery pages = (Gallery) gallery.findViewById(R.id.view_photo_gallery);
		assertEquals(2, pages.getCount());
		assertEquals(0, pages.getSelectedItemPosition());
		DotView dots = (DotView) gallery.findViewById(R.id.page_indicator);
		assertEquals(View.VISIBLE, dots.getVisibility());

		long t = SystemClock.uptimeMillis();
		float y = pages.getHeight() / 2f, from = pages.getWidth() * 0.8f, to = pages.getWidth() * 0.2f;
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
		pages.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, to, y, 0));
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(1, pages.getSelectedItemPosition());

		AppHost.waitUntil("the picture", new Callable<Boolean>() {
			public Boolean call() {
				return ((DownloadingImageView) pages.getSelectedView().findViewById(R.id.view_photo_gallery_item_image)).getImageBitmap() != null;
			}
		});
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowToast.reset();
		java.util.ArrayList<View> save = new java.util.ArrayList<View>();
		gallery.getWindow().getDecorView().findViewsWithText(save, "保存", View.FIND_VIEWS_WITH_TEXT);
		save.get(0).performClick();
		File[] saved = new File(Environment.getExternalStorageDirectory(), "mili").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].length() > 0);
		java.util.List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent scan = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(saved[0]), scan.getData());
		assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
	}
}
