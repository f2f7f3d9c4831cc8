package com.alvoria.mili.activities.show;

import com.alvoria.mili.HostMediaStore;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.mili.AppHost;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.activities.commons.MiliCropImageActivity;
import com.alvoria.mili.activities.msgCenter.MessageCenterActivity;
import com.alvoria.view.HorizontalDraggableGridView;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import com.alvoria.mili.util.JsonHelper;

import model.Global;
import model.Profile;
import model.SnsList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import server.MiliServer;
import server.ShowSeed;

/** The show feed, posting a show, its notifications and one show. */
@RunWith(RobolectricTestRunner.class)
public class ShowFeedTest {

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void feedLikesCommentsSharesAndDeletes() {
		MiliServer s = AppHost.server();
		ShowSeed.clear(s);
		long other = AppHost.login("晒友甲");
		long theirs = ShowSeed.show(s, other, "新拍到的台灯", 2);
		long me = AppHost.login("晒单人");
		ShowSeed.show(s, me, "我的旧书", 1);
		ShowListActivity feed = openFeed("新拍到的台灯");
		assertEquals("晒单人", text(feed, R.id.user_name));
		View row = row(feed, "新拍到的台灯");
		assertEquals("晒友甲", text(row, R.id.name));
		assertEquals(View.GONE, row.findViewById(R.id.delete).getVisibility());

		// like, then the same button undoes it
		row.findViewById(R.id.showComment).performClick();
		assertEquals(View.VISIBLE, row.findViewById(R.id.commentLayout).getVisibility());
		row.findViewById(R.id.like).performClick();
		final LinearLayout comments = (LinearLayout) row.findViewById(R.id.comments);
		waitFor("the like", comments, "晒单人 觉得很赞");
		assertEquals(Arrays.asList(me), ShowSeed.likes(s, theirs));
		row.findViewById(R.id.like).performClick();
		AppHost.waitUntil("the unlike", new Callable<Boolean>() {
			public Boolean call() {
				return comments.getChildCount() == 1;
			}
		});
		assertTrue(ShowSeed.likes(s, theirs).isEmpty());

		// a comment through the comment dialog
		row.findViewById(R.id.comment).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.content)).setText("台灯真好看");
		dialog.findViewById(R.id.button_comment).performClick();
		waitFor("the comment", comments, "晒单人：台灯真好看");
		assertEquals(Arrays.asList(me + ":台灯真好看"), ShowSeed.comments(s, theirs));

		// share to a bound site (the sign-in site); the account's sites are known by then
		final SnsList known = (SnsList) Global.getSharedInstance().manager.create_widget("model.SnsList", null);
		known.refresh(0);
		AppHost.waitUntil("the sites", new Callable<Boolean>() {
			public Boolean call() {
				return known.bindSnsCount() > 0;
			}
		});
		row.findViewById(R.id.share).performClick();
		final AdapterView<?> sites = (AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(R.id.sns_share_selector);
		AppHost.waitUntil("the share dialog", new Callable<Boolean>() {
			public Boolean call() {
				return sites.getChildAt(2) != null;
			}
		});
		assertEquals(1, JsonHelper.getIntForKey(sites.getChildAt(2).getTag(), "is_bind", 0));
		sites.performItemClick(sites.getChildAt(2), 2, 2);
		final Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.button_share).performClick();
		AppHost.waitUntil("the share", new Callable<Boolean>() {
			public Boolean call() {
				return !share.isShowing();
			}
		});
		assertEquals(Arrays.asList("show:" + theirs + ":1"), ShowSeed.shares(s, me));

		// deleting one's own show
		row(feed, "我的旧书").findViewById(R.id.delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitRow(feed, "我的旧书", false);
		assertTrue(ShowSeed.shows(s, me).isEmpty());
		assertEquals(Arrays.asList("新拍到的台灯:2"), ShowSeed.shows(s, other));
		AppHost.screenshot(feed, "show-feed");
	}

	@Test
	public void postsAShowFromTheAlbumWithReorderedPictures() throws Exception {
		MiliServer s = AppHost.server();
		ShowSeed.clear(s);
		long me = AppHost.login("晒图人");
		ShowListActivity feed = openFeed(null);
		feed.findViewById(R.id.title_bar).findViewById(R.id.right_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent asked = shadowOf(feed).getNextStartedActivity();
		ShowPublishActivity publish = AppHost.start(ShowPublishActivity.class, asked);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		// the album opens at once: it hands back the first picture
		Intent pick = shadowOf(publish).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		crop(publish);
		HorizontalDraggableGridView grid = (HorizontalDraggableGridView) publish.findViewById(R.id.horizontalDraggableGridView);
		grid.getChildAt(0).findViewById(R.id.btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		pick = shadowOf(publish).getNextStartedActivity();
		shadowOf(publish).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture())));
		crop(publish);
		String first = grid.getChildrenTagsArray().getJSONObject(0).getString("imgstr");
		String second = grid.getChildrenTagsArray().getJSONObject(1).getString("imgstr");
		drag(grid, 3, 2);
		assertEquals(second, grid.getChildrenTagsArray().getJSONObject(0).getString("imgstr"));

		((EditText) publish.findViewById(R.id.desc)).setText("刚到手的相机");
		publish.findViewById(R.id.submit).performClick();
		waitFinished(publish);
		assertEquals(110, shadowOf(publish).getResultCode());
		assertEquals(Arrays.asList("刚到手的相机:2"), ShowSeed.shows(s, me));
		assertEquals(Arrays.asList(second, first), ShowSeed.pics(s, me));

		shadowOf(feed).receiveResult(asked, 110, null);
		waitRow(feed, "刚到手的相机", true);
	}

	@Test
	public void postsFromTheCameraAndImportsAWonItem() throws Exception {
		MiliServer s = AppHost.server();
		ShowSeed.clear(s);
		long seller = AppHost.login("卖台灯的");
		long me = AppHost.login("拍到台灯的");
		long oid = ShowSeed.won(s, seller, me, "旧台灯");
		ShowListActivity feed = openFeed(null);

		// the camera writes its picture where the app asked
		HostMediaStore.install();
		feed.findViewById(R.id.title_bar).findViewById(R.id.right_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		org.robolectric.shadows.ShadowActivity.IntentForResult askedCamera = shadowOf(feed).getNextStartedActivityForResult();
		ShowPublishActivity publish = AppHost.next(feed, ShowPublishActivity.class);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		Intent camera = shadowOf(publish).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		writePicture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(publish).receiveResult(camera, Activity.RESULT_OK, null);
		crop(publish);
		publish.findViewById(R.id.submit).performClick();
		waitFinished(publish);
		assertEquals(Arrays.asList(":1"), ShowSeed.shows(s, me));
		// the feed asked for its result (110, as for the other two options), which refreshes it
		assertEquals(110, askedCamera.requestCode);
		shadowOf(feed).receiveResult(askedCamera.intent, shadowOf(publish).getResultCode(), null);
		waitRow(feed, "", true);

		// a won item: its pictures come along, and the result refreshes the feed
		feed.findViewById(R.id.title_bar).findViewById(R.id.right_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent askedWon = shadowOf(feed).getNextStartedActivity();
		ShowMyBidingActivity won = AppHost.start(ShowMyBidingActivity.class, askedWon);
		final GridView grid = ((PullToRefreshGridView) won.findViewById(R.id.grid)).getRefreshableView();
		AppHost.waitUntil("the won items", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getChildCount() > 0 && grid.getChildAt(0).findViewById(R.id.imageView1) != null;
			}
		});
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent askedPublish = shadowOf(won).getNextStartedActivity();
		publish = AppHost.start(ShowPublishActivity.class, askedPublish);
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		final HorizontalDraggableGridView pics = (HorizontalDraggableGridView) publish.findViewById(R.id.horizontalDraggableGridView);
		AppHost.waitUntil("the item's pictures", new Callable<Boolean>() {
			public Boolean call() {
				return pics.getChildrenTagsArray().size() == 1;
			}
		});
		((EditText) publish.findViewById(R.id.desc)).setText("拍到了旧台灯");
		publish.findViewById(R.id.submit).performClick();
		waitFinished(publish);
		assertEquals(ShowSeed.itemPics(s, oid), ShowSeed.pics(s, me));
		shadowOf(won).receiveResult(askedPublish, shadowOf(publish).getResultCode(), null);
		assertTrue(won.isFinishing());
		shadowOf(feed).receiveResult(askedWon, shadowOf(won).getResultCode(), null);
		waitRow(feed, "拍到了旧台灯", true);
	}

	@Test
	public void notificationsLeadToTheShowWhereAReplyGoesToItsAuthor() {
		MiliServer s = AppHost.server();
		ShowSeed.clear(s);
		long other = AppHost.login("晒友乙");
		long me = AppHost.login("被评论的人");
		long mine = ShowSeed.show(s, me, "我的新自行车", 1);
		ShowSeed.like(s, other, mine);
		server.Seed.call(s, other, "/show/comment.json", "show_id", mine, "content", "在哪拍到的？");
		ShowListActivity feed = openFeed("我的新自行车");
		assertEquals(View.VISIBLE, feed.findViewById(R.id.notification).getVisibility());
		assertEquals(" 2 ", text(feed, R.id.number));
		assertEquals("晒友乙", text(feed, R.id.nick));
		feed.findViewById(R.id.notification).performClick();
		assertEquals(View.GONE, feed.findViewById(R.id.notification).getVisibility());

		ShowNotificationListActivity notices = AppHost.next(feed, ShowNotificationListActivity.class);
		final ListView list = list(notices);
		AppHost.waitUntil("the notices", new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() > 1 && list.getChildAt(1).findViewById(R.id.subject) != null;
			}
		});
		assertEquals("晒友乙 评论了你的晒单", text(list.getChildAt(0), R.id.subject));
		assertEquals("晒友乙 赞了你的晒单", text(list.getChildAt(1), R.id.subject));
		list.performItemClick(list.getChildAt(0), list.getPositionForView(list.getChildAt(0)), 0);

		final ShowFinalActivity show = AppHost.next(notices, ShowFinalActivity.class);
		LinearLayout comments = (LinearLayout) show.findViewById(R.id.comments);
		waitFor("the show", comments, "晒友乙：在哪拍到的？");
		assertEquals("我的新自行车", text(show, R.id.desc));
		assertEquals("被评论的人", text(show, R.id.name));
		assertEquals("晒友乙 觉得很赞", text(comments.getChildAt(1), R.id.textView));
		comments.getChildAt(2).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("回复晒友乙", ((EditText) dialog.findViewById(R.id.content)).getHint().toString());
		((EditText) dialog.findViewById(R.id.content)).setText("二手市场");
		dialog.findViewById(R.id.button_comment).performClick();
		AppHost.waitUntil("the reply", new Callable<Boolean>() {
			public Boolean call() {
				return !ShadowDialog.getLatestDialog().isShowing();
			}
		});
		assertEquals(Arrays.asList(other + ":在哪拍到的？", me + ">" + other + ":二手市场"), ShowSeed.comments(s, mine));
		assertEquals("the writer is told", 1, unreadShowNotices(s, other));
		int before = unreadShowNotices(s, me);
		server.Seed.call(s, other, "/show/comment.json", "show_id", mine, "to_user_id", me, "content", "谢谢");
		assertEquals("the owner, also the addressee, is told once", before + 1, unreadShowNotices(s, me));
	}

	static int unreadShowNotices(MiliServer s, long uid) {
		return ((com.alibaba.fastjson.JSONObject) server.Seed.call(s, uid, "/notification/info.json")).getIntValue("show");
	}

	@Test
	public void olderCommentsLoadAboveTheShownOnes() {
		MiliServer s = AppHost.server();
		ShowSeed.clear(s);
		long me = AppHost.login("话多的人");
		long mine = ShowSeed.show(s, me, "我的猫", 0);
		for (int i = 1; i <= 6; i++)
			server.Seed.call(s, me, "/show/comment.json", "show_id", mine, "content", "第" + i + "条");
		Intent intent = new Intent().putExtra("show_id", mine).putExtra("user_id", me);
		ShowFinalActivity show = AppHost.start(ShowFinalActivity.class, intent);
		final LinearLayout comments = (LinearLayout) show.findViewById(R.id.comments);
		waitFor("the show", comments, "话多的人：第6条");
		assertEquals(View.GONE, show.findViewById(R.id.imageLayout).getVisibility());
		assertEquals("查看较早之前评论", text(comments.getChildAt(1), R.id.textView));
		comments.getChildAt(1).performClick();
		waitFor("the older comments", comments, "共6条评论");
		for (int i = 1; i <= 6; i++)
			assertEquals("话多的人：第" + i + "条", text(comments.getChildAt(i + 1), R.id.textView));
	}

	@Test
	public void aShowNeedsAPictureAndAnEmptyCommentIsNotSent() {
		MiliServer s = AppHost.server();
		ShowSeed.clear(s);
		long me = AppHost.login("空手晒单");
		long mine = ShowSeed.show(s, me, "只有字", 0);
		ShowListActivity feed = openFeed("只有字");
		View row = row(feed, "只有字");
		row.findViewById(R.id.comment).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.content)).setText("  \n ");
		dialog.findViewById(R.id.button_comment).performClick();
		AppHost.idle();
		assertEquals("", ((EditText) dialog.findViewById(R.id.content)).getText().toString());
		assertTrue(ShowSeed.comments(s, mine).isEmpty());

		// the user backs out of the album and sends the show without a picture
		feed.findViewById(R.id.title_bar).findViewById(R.id.right_btn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShowPublishActivity publish = AppHost.start(ShowPublishActivity.class, shadowOf(feed).getNextStartedActivity());
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		shadowOf(publish).receiveResult(shadowOf(publish).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		((EditText) publish.findViewById(R.id.desc)).setText("没有图");
		publish.findViewById(R.id.submit).performClick();
		assertEquals("无图无真相啊，亲", ShadowToast.getTextOfLatestToast());
		publish.findViewById(R.id.title_bar).findViewById(R.id.left_btn).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(publish).getResultCode());
		assertEquals(1, ShowSeed.shows(s, me).size());
	}

	// ---- the app's paths and the host's part

	/** The messages tab's show cell, as the user reaches the feed from the home. */
	static ShowListActivity openFeed(String row) {
		DashboardActivity home = AppHost.start(DashboardActivity.class, null);
		home.findViewById(R.id.tab_message).performClick();
		AppHost.idle();
		MessageCenterActivity messages = (MessageCenterActivity) AppHost.currentTab(home);
		GridView grid = ((PullToRefreshGridView) messages.findViewById(R.id.message_gridView)).getRefreshableView();
		grid.getChildAt(7).findViewById(R.id.msg_item_imageview).performClick();
		// the header shows the own profile, which the login page filled
		final Profile profile = Global.getSharedInstance().getAccount().getProfile();
		profile.refresh(0);
		AppHost.waitUntil("the profile", new Callable<Boolean>() {
			public Boolean call() {
				return profile.getData() != null;
			}
		});
		ShowListActivity feed = AppHost.next(messages, ShowListActivity.class);
		if (row != null)
			waitRow(feed, row, true);
		return feed;
	}

	static ListView list(Activity screen) {
		return ((PullToRefreshListView) screen.findViewById(R.id.list)).getRefreshableView();
	}

	/** The row of the feed that shows this text. */
	static View row(ShowListActivity feed, String text) {
		View row = find(feed, text);
		if (row == null)
			throw new AssertionError("no row " + text);
		return row;
	}

	static View find(ShowListActivity feed, String text) {
		ListView list = list(feed);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView desc = (TextView) list.getChildAt(i).findViewById(R.id.desc);
			if (desc != null && desc.getText().toString().equals(text))
				return list.getChildAt(i);
		}
		return null;
	}

	static void waitRow(final ShowListActivity feed, final String text, final boolean shown) {
		AppHost.waitUntil((shown ? "" : "no ") + "row " + text, new Callable<Boolean>() {
			public Boolean call() {
				return (find(feed, text) != null) == shown;
			}
		});
	}

	static String text(Object in, int id) {
		View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	static void waitFor(String what, final LinearLayout cells, final String text) {
		AppHost.waitUntil(what, new Callable<Boolean>() {
			public Boolean call() {
				for (int i = 0; i < cells.getChildCount(); i++) {
					View t = cells.getChildAt(i).findViewById(R.id.textView);
					if (t != null && ((TextView) t).getText().toString().equals(text))
						return true;
				}
				return false;
			}
		});
	}

	static void waitFinished(final Activity a) {
		AppHost.waitUntil("the screen to close", new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	/** A picture file as the gallery or the camera holds it. */
	static File picture() throws Exception {
		File f = File.createTempFile("album", ".png");
		writePicture(f);
		return f;
	}

	static void writePicture(File f) throws Exception {
		Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		new Canvas(b).drawColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** The crop screen the app opened: "使用", its result handed back; waits for the upload. */
	static void crop(Activity a) {
		final HorizontalDraggableGridView grid = (HorizontalDraggableGridView) a.findViewById(R.id.horizontalDraggableGridView);
		final int before = grid.getChildrenTagsArray().size();
		Intent asked = shadowOf(a).getNextStartedActivity();
		MiliCropImageActivity crop = AppHost.start(MiliCropImageActivity.class, asked);
		crop.findViewById(R.id.use).performClick();
		shadowOf(a).receiveResult(asked, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		AppHost.waitUntil("the uploaded picture", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getChildrenTagsArray().size() > before;
			}
		});
	}

	/** A finger holds the cell at one slot until it lifts, moves it to another and lets go. */
	static void drag(HorizontalDraggableGridView grid, int from, int to) {
		View a = grid.getChildAt(from), b = grid.getChildAt(to);
		float y = a.getTop() + a.getHeight() / 2f;
		float x0 = a.getLeft() + a.getWidth() / 2f - grid.getScrollX(), x1 = b.getLeft() + b.getWidth() / 2f - grid.getScrollX();
		long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y, 0));
		ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 50, TimeUnit.MILLISECONDS);
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_MOVE, x1, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 800, MotionEvent.ACTION_UP, x1, y, 0));
		AppHost.idle();
	}

}
