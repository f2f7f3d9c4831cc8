package com.alvoria.mili.chat;

import com.alvoria.mili.HostMediaStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alvoria.mili.AppHost;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.activities.msgCenter.MessageCenterActivity;
import com.alvoria.mili.activities.msgCenter.MessageCenterListActivity;
import com.alvoria.mili.activities.profile.ProfileActivity;
import com.alvoria.mili.activities.ugc.GuideGetMiliActivity;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.chat.chatting.ActivityChatList;
import com.alvoria.mili.chat.chatting.ActivityChatting;
import com.alvoria.mili.chat.chatting.LocationActivity;
import com.alvoria.mili.chat.chatting.PaintActivity;
import com.alvoria.mili.chat.db.DBStorage;
import com.alvoria.mili.chat.service.RefreshNewMessageService;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import server.ChatSeed;
import server.MiliServer;

/** The message tab, the notice lists, the private-message list, the chat and its polling service. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {
	private static int run;
	private MiliServer s;
	private long me, other;
	private ServiceController<RefreshNewMessageService> service;

	@Before
	public void users() {
		s = AppHost.server();
		run++;
		other = ChatSeed.user(s, "乙" + run);
		me = AppHost.login("甲" + run);
	}

	@After
	public void stopService() {
		if (service != null)
			service.destroy();
	}

	/** The system runs the service a screen asked for (Robolectric only records the request). */
	private void hostService() {
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (i != null && service == null)
			service = Robolectric.buildService(RefreshNewMessageService.class, i).create().startCommand(0, 1);
	}

	private static void until(String what, Callable<Boolean> cond) {
		AppHost.waitUntil(what, cond);
	}

	private static MessageCenterActivity messageTab() {
		DashboardActivity home = AppHost.start(DashboardActivity.class, null);
		home.findViewById(R.id.tab_message).performClick();
		AppHost.idle();
		return (MessageCenterActivity) AppHost.currentTab(home);
	}

	private static View cell(MessageCenterActivity c, int i) {
		GridView g = ((PullToRefreshGridView) c.findViewById(R.id.message_gridView)).getRefreshableView();
		return g.getChildAt(i);
	}

	private static String badge(MessageCenterActivity c, int i) {
		TextView b = (TextView) cell(c, i).findViewById(R.id.bardge_view);
		return b.getVisibility() == View.VISIBLE ? b.getText().toString() : "";
	}

	private static ListView rows(Activity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.list)).getRefreshableView();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps row i (1 = the first under the pull header) and returns what the app asked to start. */
	private static Intent tap(Activity a, ListView l, int i) {
		l.performItemClick(l.getChildAt(i), i, 0);
		return shadowOf(a).getNextStartedActivity();
	}

	private ActivityChatList chatList() {
		MessageCenterActivity c = messageTab();
		cell(c, 2).findViewById(R.id.msg_item_imageview).performClick();
		ActivityChatList list = AppHost.next(c, ActivityChatList.class);
		hostService();
		return list;
	}

	private static ListView chatRows(ActivityChatting chat) {
		return ((PullToRefreshListView) chat.findViewById(R.id.lv_result)).getRefreshableView();
	}

	/** The texts of the shown rows that have this view, top to bottom. */
	private static List<String> texts(ListView l, int id) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < l.getChildCount(); i++)
			if (l.getChildAt(i).findViewById(id) != null)
				out.add(text(l.getChildAt(i), id));
		return out;
	}

	private static GridView firstGrid(View v) {
		if (v instanceof GridView)
			return (GridView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				GridView g = firstGrid(((ViewGroup) v).getChildAt(i));
				if (g != null)
					return g;
			}
		return null;
	}

	/** The newest message shown in the chat. */
	private static View lastMessage(ActivityChatting chat) {
		ListView l = chatRows(chat);
		for (int i = l.getChildCount() - 1; i >= 0; i--)
			if (l.getChildAt(i).findViewById(R.id.tv_chatting_content) != null)
				return l.getChildAt(i);
		return null;
	}

	private static String lastRowText(ActivityChatting chat) {
		View row = lastMessage(chat);
		return row == null ? "" : text(row, R.id.tv_chatting_content);
	}

	private void waitSent(final int count) {
		until(count + " messages on the server", new Callable<Boolean>() {
			public Boolean call() {
				return ChatSeed.sent(s, me, other).size() >= count && !ChatSeed.sent(s, me, other).get(count - 1).isEmpty();
			}
		});
	}


	@Test
	public void theMessageTabCountsEachCategoryAndAListReplyClearsItsCount() {
		long oid = ChatSeed.item(s, me, "旧台灯");
		ChatSeed.notice(s, me, "bid", "{\"object_id\":" + oid + ",\"user_id\":" + other + ",\"price\":6}");
		ChatSeed.notice(s, me, "bid", "{\"object_id\":" + oid + ",\"user_id\":" + other + ",\"price\":8}");
		long cid = ChatSeed.comment(s, other, oid, "还在吗");
		ChatSeed.notice(s, me, "comment", "{\"object_id\":" + oid + ",\"user_id\":" + other + ",\"comment_id\":" + cid + "}");
		ChatSeed.say(s, other, me, "你好");

		final MessageCenterActivity c = messageTab();
		until("the counters", new Callable<Boolean>() {
			public Boolean call() {
				return badge(c, 1).length() > 0;
			}
		});
		assertEquals("", badge(c, 0));
		assertEquals("2", badge(c, 1));
		assertEquals("1", badge(c, 2));
		assertEquals("1", badge(c, 3));

		String[] types = { "send", "bid", null, "comment", "notification", "follow" };
		for (int i = 0; i < types.length; i++) {
			cell(c, i).findViewById(R.id.msg_item_imageview).performClick();
			Intent next = shadowOf(c).getNextStartedActivity();
			if (types[i] != null)
				assertEquals(types[i], next.getStringExtra("type"));
			else
				assertEquals(ActivityChatList.class.getName(), next.getComponent().getClassName());
		}

		// Listing the bids marks them seen; the counters the list's reply carries clear the badge.
		final MessageCenterListActivity bids = AppHost.start(MessageCenterListActivity.class, new Intent().putExtra("type", "bid"));
		until("the bid badge to clear", new Callable<Boolean>() {
			public Boolean call() {
				return badge(c, 1).isEmpty();
			}
		});
		assertEquals("1", badge(c, 3));
		assertEquals(Arrays.asList("乙" + run + " 出价 8 米粒", "乙" + run + " 出价 6 米粒"), texts(rows(bids), R.id.message_product_bid_title));
	}


	@Test
	public void eachNoticeOpensWhatItTellsOfAndAFollowerIsFollowedBack() {
		long oid = ChatSeed.item(s, other, "自行车");
		ChatSeed.follow(s, other, me);
		ChatSeed.notice(s, me, "notification", "{\"type\":11,\"object_id\":" + oid + ",\"text\":\"恭喜你拍到了\"}");
		ChatSeed.notice(s, me, "notification", "{\"type\":7,\"badge_id\":1}");
		ChatSeed.notice(s, me, "notification", "{\"type\":12,\"text\":\"去赚米粒\",\"link_info\":{\"link\":\"mili:redirect://acquire\"}}");

		MessageCenterActivity c = messageTab();
		cell(c, 4).findViewById(R.id.msg_item_imageview).performClick();
		final MessageCenterListActivity notices = AppHost.next(c, MessageCenterListActivity.class);
		final ListView l = rows(notices);
		until("the notices", new Callable<Boolean>() {
			public Boolean call() {
				return texts(l, R.id.message_product_name).size() == 4;
			}
		});
		assertEquals(Arrays.asList("去赚米粒", "你获得了徽章「初次发布」", "恭喜你拍到了", "乙" + run + " 关注了你"), texts(l, R.id.message_product_name));
		assertEquals(GuideGetMiliActivity.class.getName(), tap(notices, l, 1).getComponent().getClassName());
		assertEquals("初次发布", tap(notices, l, 2).getStringExtra("name"));
		Intent item = tap(notices, l, 3);
		assertEquals(UGCFinalActivity.class.getName(), item.getComponent().getClassName());
		assertEquals(oid, item.getLongExtra("object_id", 0));
		Intent profile = tap(notices, l, 4);
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(other, profile.getLongExtra("user_id", 0));

		l.getChildAt(4).findViewById(R.id.message_right_image).performClick();
		until("the follow back", new Callable<Boolean>() {
			public Boolean call() {
				return ChatSeed.follows(s, me, other);
			}
		});
	}

	@Test
	public void theItemBidCommentAndFollowNoticesOpenTheirItem() {
		long oid = ChatSeed.item(s, me, "旧台灯");
		long theirs = ChatSeed.item(s, other, "自行车");
		long cid = ChatSeed.comment(s, other, oid, "还在吗");
		ChatSeed.notice(s, me, "send", "{\"object_id\":" + oid + "}");
		ChatSeed.notice(s, me, "bid", "{\"object_id\":" + oid + ",\"user_id\":" + other + ",\"price\":6}");
		ChatSeed.notice(s, me, "comment", "{\"object_id\":" + oid + ",\"user_id\":" + other + ",\"comment_id\":" + cid + "}");
		ChatSeed.notice(s, me, "follow", "{\"object_id\":" + theirs + ",\"user_id\":" + other + "}");
		String today = new java.text.SimpleDateFormat("MM-dd").format(new java.util.Date());
		String[][] lists = { { "send", "旧台灯" }, { "bid", "旧台灯" }, { "comment", "乙" + run }, { "follow", "自行车" } };
		int[] nameIds = { R.id.message_product_name, R.id.message_product_name, R.id.message_product_name, R.id.message_focus_name_textView };
		int[] timeIds = { R.id.message_product_bid_time, R.id.message_product_bid_time, R.id.message_product_bid_time, 0 };
		for (int i = 0; i < lists.length; i++) {
			final MessageCenterListActivity a = AppHost.start(MessageCenterListActivity.class, new Intent().putExtra("type", lists[i][0]));
			final ListView l = rows(a);
			final int nameId = nameIds[i];
			until(lists[i][0], new Callable<Boolean>() {
				public Boolean call() {
					return texts(l, nameId).size() == 1;
				}
			});
			assertEquals(lists[i][1], text(l.getChildAt(1), nameIds[i]));
			if (timeIds[i] != 0)
				assertTrue(lists[i][0], text(l.getChildAt(1), timeIds[i]).startsWith(today));
			Intent open = tap(a, l, 1);
			assertEquals(UGCFinalActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(i < 3 ? oid : theirs, open.getLongExtra("object_id", 0));
		}
	}


	@Test
	public void theChatListShowsEachConversationAndALongPressDeletesOne() throws Exception {
		long third = ChatSeed.user(s, "丙" + run);
		ChatSeed.say(s, other, me, "你好");
		Thread.sleep(1100);
		ChatSeed.say(s, third, me, "在吗");
		final ActivityChatList list = chatList();
		final ListView l = list.getListView();
		until("two conversations", new Callable<Boolean>() {
			public Boolean call() {
				return texts(l, R.id.tv_friend_name).size() == 2;
			}
		});
		assertEquals(Arrays.asList("丙" + run, "乙" + run), texts(l, R.id.tv_friend_name));
		assertEquals(Arrays.asList("在吗", "你好"), texts(l, R.id.tv_msg_content));
		// The polling service fetched them too and told the server they were delivered.
		final long from = third;
		until("the messages delivered", new Callable<Boolean>() {
			public Boolean call() {
				return ChatSeed.sent(s, from, me).get(0).startsWith("1:2:");
			}
		});

		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(1), 1, 0);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until("the row to go", new Callable<Boolean>() {
			public Boolean call() {
				return texts(l, R.id.tv_friend_name).size() == 1;
			}
		});
		assertEquals(1, DBStorage.getMessageListStorage().getCount());

		// Opened again, the list comes from the phone's store: the deleted one stays away.
		list.finish();
		final ActivityChatList again = chatList();
		until("the stored conversation", new Callable<Boolean>() {
			public Boolean call() {
				return texts(again.getListView(), R.id.tv_friend_name).equals(Arrays.asList("乙" + run));
			}
		});

		// The downloaded message is the friend's: it opens on his side of the chat.
		again.getListView().performItemClick(again.getListView().getChildAt(1), 1, 0);
		final ActivityChatting chat = AppHost.next(again, ActivityChatting.class);
		until("the message", new Callable<Boolean>() {
			public Boolean call() {
				return "你好".equals(lastRowText(chat));
			}
		});
		assertTrue(lastMessage(chat).findViewById(R.id.online) != null);
	}


	@Test
	public void theChatSendsTextHiItemPictureDoodleLocationAndVoice() throws Exception {
		long oid = ChatSeed.item(s, other, "自行车");
		final UGCFinalActivity page = AppHost.start(UGCFinalActivity.class, new Intent().putExtra("object_id", oid).putExtra("user_id", other));
		until("the item", new Callable<Boolean>() {
			public Boolean call() {
				View v = page.findViewById(R.id.contact_saler);
				return v != null && v.hasOnClickListeners();
			}
		});
		page.findViewById(R.id.contact_saler).performClick();
		final ActivityChatting chat = AppHost.next(page, ActivityChatting.class);
		hostService();

		// Text with a smiley from the panel the "+" pop-up opens.
		View more = chat.findViewById(R.id.chatting_send_other_msg);
		more.performClick();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.img_face).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		GridView smileys = firstGrid(chat.findViewById(R.id.chatting_smiley_panel));
		smileys.performItemClick(smileys.getChildAt(0), 0, 0);
		((EditText) chat.findViewById(R.id.chatting_content_et)).append("自行车还在吗");
		chat.findViewById(R.id.chatting_send_btn).performClick();
		waitSent(1);

		more.performClick();
		popup.getContentView().findViewById(R.id.img_sayhi).performClick();
		waitSent(2);

		chat.findViewById(R.id.button1).performClick();
		waitSent(3);

		// A photo: the camera writes the picture where the app asked and reports success.
		HostMediaStore.install();
		more.performClick();
		popup.getContentView().findViewById(R.id.img_photo).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		FileOutputStream photo = new FileOutputStream(new File(out.getPath()));
		Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		shot.eraseColor(0xFF3366CC);
		shot.compress(Bitmap.CompressFormat.PNG, 100, photo);
		photo.close();
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
		waitSent(4);

		more.performClick();
		popup.getContentView().findViewById(R.id.img_paint).performClick();
		ShadowActivity.IntentForResult paintAsk = shadowOf(chat).getNextStartedActivityForResult();
		PaintActivity paint = AppHost.start(PaintActivity.class, paintAsk.intent);
		AppHost.screenshot(paint, "chat-paint"); // the host draws the screen: the canvas comes with the first draw
		View canvas = paint.findViewById(R.id.paint_view);
		long t = SystemClock.uptimeMillis();
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
		canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
		paint.findViewById(R.id.right_btn).performClick();
		shadowOf(chat).receiveResult(paintAsk.intent, shadowOf(paint).getResultCode(), shadowOf(paint).getResultIntent());
		waitSent(5);

		more.performClick();
		popup.getContentView().findViewById(R.id.img_location).performClick();
		ShadowActivity.IntentForResult locAsk = shadowOf(chat).getNextStartedActivityForResult();
		LocationActivity loc = AppHost.start(LocationActivity.class, locAsk.intent);
		loc.findViewById(R.id.right_btn).performClick();
		shadowOf(chat).receiveResult(locAsk.intent, shadowOf(loc).getResultCode(), shadowOf(loc).getResultIntent());
		waitSent(6);

		// Voice: hold the record button until the recording tip shows two seconds, then let go.
		chat.findViewById(R.id.chatting_switch).performClick();
		View record = chat.findViewById(R.id.record_btn);
		t = SystemClock.uptimeMillis();
		record.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		final PopupWindow tip = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		until("two seconds recorded", new Callable<Boolean>() {
			public Boolean call() {
				return text(tip.getContentView(), R.id.duration).startsWith("00'02");
			}
		});
		record.dispatchTouchEvent(MotionEvent.obtain(t, t + 2500, MotionEvent.ACTION_UP, 5, 5, 0));
		waitSent(7);

		List<String> sent = ChatSeed.sent(s, me, other);
		for (int i = 0; i < sent.size(); i++)
			assertEquals(sent.get(i), "1672435".charAt(i), sent.get(i).charAt(0));
		assertTrue(sent.get(0), sent.get(0).contains("[微笑]自行车还在吗"));
		assertTrue(sent.get(2), sent.get(2).contains("\"object_id\":" + oid));
		assertTrue(sent.get(5), sent.get(5).contains("北京市东城区东长安街"));
		AppHost.screenshot(chat, "chat-sent");
	}

	@Test
	public void aFailedSendIsResentFromTheLongPressMenuWhichAlsoCopiesAndDeletes() {
		ChatSeed.block(s, other, me, true);
		final ActivityChatting chat = openChat();
		((TextView) chat.findViewById(R.id.chatting_content_et)).setText("在吗");
		chat.findViewById(R.id.chatting_send_btn).performClick();
		until("the failure mark", new Callable<Boolean>() {
			public Boolean call() {
				View row = lastMessage(chat);
				return row != null && row.findViewById(R.id.iv_uploading_failed).getVisibility() == View.VISIBLE;
			}
		});
		assertTrue(ChatSeed.sent(s, me, other).isEmpty());

		ChatSeed.block(s, other, me, false);
		longPressLast(chat, 2);
		waitSent(1);
		// sent: neither failed nor still uploading (a later state change would reload the list from storage)
		until("the resent row", new Callable<Boolean>() {
			public Boolean call() {
				return texts(chatRows(chat), R.id.tv_chatting_content).size() == 1
						&& lastMessage(chat).findViewById(R.id.iv_uploading_failed).getVisibility() == View.GONE
						&& lastMessage(chat).findViewById(R.id.global_progress_bar).getVisibility() == View.GONE;
			}
		});

		longPressLast(chat, 0);
		ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("在吗", clip.getPrimaryClip().getItemAt(0).getText().toString());

		longPressLast(chat, 1);
		until("the row to go", new Callable<Boolean>() {
			public Boolean call() {
				return lastMessage(chat) == null;
			}
		});
	}


	/** The host's long press on the newest message, then the menu's item. */
	private static void longPressLast(ActivityChatting chat, int item) {
		lastMessage(chat).findViewById(R.id.tv_chatting_content).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		AppHost.idle();
	}

	private ActivityChatting openChat() {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		ActivityChatting.gotoMessageFinal(from, other, "乙" + run, 1, "", null, ActivityChatting.HEADER_TYPE_NONE, false, 0);
		ActivityChatting chat = AppHost.next(from, ActivityChatting.class);
		hostService();
		return chat;
	}


	@Test
	public void aMessageFromTheOtherReachesTheListAndTheOpenChatAndIsMarkedRead() throws Exception {
		ChatSeed.signIn(s, other);
		final ActivityChatList list = chatList();
		ChatSeed.say(s, other, me, "你好");
		final ListView l = list.getListView();
		until("the new conversation", new Callable<Boolean>() {
			public Boolean call() {
				return texts(l, R.id.tv_msg_content).equals(Arrays.asList("你好"));
			}
		});

		l.performItemClick(l.getChildAt(1), 1, 0);
		final ActivityChatting chat = AppHost.next(list, ActivityChatting.class);
		until("the first message", new Callable<Boolean>() {
			public Boolean call() {
				return "你好".equals(lastRowText(chat));
			}
		});
		((TextView) chat.findViewById(R.id.chatting_content_et)).setText("在的");
		chat.findViewById(R.id.chatting_send_btn).performClick();
		waitSent(1);

		// The other reads it on his phone and answers; the answer comes over the long poll. (The
		// open chat shows what is stamped after it opened: the server stamps whole seconds.)
		Thread.sleep(1100);
		ChatSeed.read(s, other, me);
		ChatSeed.say(s, other, me, "好的");
		until("the answer", new Callable<Boolean>() {
			public Boolean call() {
				return "好的".equals(lastRowText(chat));
			}
		});
		until("the answer read on the server", new Callable<Boolean>() {
			public Boolean call() {
				return ChatSeed.sent(s, other, me).get(1).startsWith("1:3:");
			}
		});
		until("my message shown as read", new Callable<Boolean>() {
			public Boolean call() {
				return texts(chatRows(chat), R.id.tv_msg_status).contains("已读");
			}
		});
		// The other is signed in on his phone: his messages show him online.
		until("the online mark", new Callable<Boolean>() {
			public Boolean call() {
				ListView l = chatRows(chat);
				for (int i = 0; i < l.getChildCount(); i++)
					if (l.getChildAt(i).findViewById(R.id.online) != null)
						return l.getChildAt(i).findViewById(R.id.online).getVisibility() == View.VISIBLE;
				return false;
			}
		});

		// Back in the list after one more word, the conversation keeps its name and shows it.
		((TextView) chat.findViewById(R.id.chatting_content_et)).setText("回头见");
		chat.findViewById(R.id.chatting_send_btn).performClick();
		waitSent(2);
		chat.finish();
		shadowOf(list).receiveResult(chat.getIntent(), Activity.RESULT_OK, null);
		until("the list row", new Callable<Boolean>() {
			public Boolean call() {
				return texts(l, R.id.tv_friend_name).equals(Arrays.asList("乙" + run)) && texts(l, R.id.tv_msg_content).equals(Arrays.asList("回头见"));
			}
		});
	}
}
