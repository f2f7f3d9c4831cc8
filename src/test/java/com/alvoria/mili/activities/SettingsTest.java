package com.alvoria.mili.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.mili.AppHost;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.banner.BannerActionWap;
import com.alvoria.mili.activities.banner.WapActivity;
import com.alvoria.mili.activities.msgCenter.MessageCenterActivity;
import com.alvoria.mili.activities.profile.BlackListActivity;
import com.alvoria.mili.activities.profile.SnsBindListActivity;
import com.alvoria.mili.activities.show.ShowListActivity;
import com.alvoria.mili.activities.test.TestCommonActivity;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.util.JsonHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.MiliServer;
import server.SettingSeed;

/** Settings, push switches, help, feedback, web pages, push messages, the update check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsShowEveryRowAndOpenTheirScreens() {
		MiliServer s = AppHost.server();
		long other = AppHost.login("被拉黑的人");
		long me = AppHost.login("设置的人");
		SettingSeed.block(s, me, other);
		final SettingActivity settings = openSettings();
		AppHost.waitUntil("the counts", new Callable<Boolean>() {
			public Boolean call() {
				return "1".equals(content(settings, R.id.section1, R.id.row3)) && "1".equals(content(settings, R.id.section3, R.id.row1));
			}
		});
		assertEquals("消息推送", title(settings, R.id.section1, R.id.row1));
		assertEquals("手机通讯录匹配", title(settings, R.id.section1, R.id.row2));
		assertEquals("绑定社交网络", title(settings, R.id.section1, R.id.row3));
		assertEquals("赏个5星好评", title(settings, R.id.section2, R.id.row1));
		assertEquals("帮助", title(settings, R.id.section2, R.id.row2));
		assertEquals("意见反馈", title(settings, R.id.section2, R.id.row3));
		assertEquals("版本", title(settings, R.id.section2, R.id.row4));
		assertEquals(MiliApplication.getVersionName(), content(settings, R.id.section2, R.id.row4));
		assertEquals(android.view.View.GONE, settings.findViewById(R.id.row5).getVisibility());
		assertEquals("黑名单", title(settings, R.id.section3, R.id.row1));

		assertEquals(Setting_message.class.getName(), click(settings, R.id.section1, R.id.row1).getComponent().getClassName());
		assertEquals(ContactsMatchingActivity.class.getName(), click(settings, R.id.section1, R.id.row2).getComponent().getClassName());
		assertEquals(SnsBindListActivity.class.getName(), click(settings, R.id.section1, R.id.row3).getComponent().getClassName());
		Intent market = click(settings, R.id.section2, R.id.row1);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=" + settings.getPackageName()), market.getData());
		assertEquals(Setting_help.class.getName(), click(settings, R.id.section2, R.id.row2).getComponent().getClassName());
		assertEquals(Setting_feedback.class.getName(), click(settings, R.id.section2, R.id.row3).getComponent().getClassName());
		assertEquals(BlackListActivity.class.getName(), click(settings, R.id.section3, R.id.row1).getComponent().getClassName());
	}

	@Test
	public void eachPushSwitchIsKeptByTheServer() {
		final MiliServer s = AppHost.server();
		final long me = AppHost.login("推送开关");
		SettingActivity settings = openSettings();
		settings.findViewById(R.id.section1).findViewById(R.id.row1).performClick();
		Setting_message switches = AppHost.next(settings, Setting_message.class);
		final ListView rows = (ListView) switches.findViewById(R.id.list1);
		waitChecked(rows, true, true, true, true, true, true);
		assertEquals("送出", ((TextView) rows.getChildAt(0).findViewById(R.id.item_title)).getText().toString());

		final String[] keys = { "send", "bid", "notification", "comment", "message", "timeup" };
		for (int i = 0; i < 6; i++) {
			rows.performItemClick(rows.getChildAt(i), i, i);
			final String key = keys[i];
			AppHost.waitUntil("the switch " + key, new Callable<Boolean>() {
				public Boolean call() {
					return SettingSeed.push(s, me).contains("\"" + key + "\":0");
				}
			});
		}
		waitChecked(rows, false, false, false, false, false, false);
		rows.performItemClick(rows.getChildAt(5), 5, 5);
		AppHost.waitUntil("the switch timeup on", new Callable<Boolean>() {
			public Boolean call() {
				return SettingSeed.push(s, me).contains("\"timeup\":1");
			}
		});

		// the screen opened again shows what the server kept
		switches = AppHost.start(Setting_message.class, new Intent());
		final ListView again = (ListView) switches.findViewById(R.id.list1);
		waitChecked(again, false, false, false, false, false, true);
		ShadowToast.reset();
		again.performItemClick(again.getChildAt(2), 2, 2);
		AppHost.waitUntil("the answer", new Callable<Boolean>() {
			public Boolean call() {
				return "成功设置".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(SettingSeed.push(s, me).contains("\"notification\":1"));
		waitChecked(again, false, false, true, false, false, true);
	}

	@Test
	public void helpPageAndFeedbackFormWhoseAnswerTheServerKeeps() throws Exception {
		MiliServer s = AppHost.server();
		long me = AppHost.login("提意见的人");
		SettingActivity settings = openSettings();
		settings.findViewById(R.id.section2).findViewById(R.id.row2).performClick();
		Setting_help help = AppHost.next(settings, Setting_help.class);
		assertEquals("http://www.app-host.example/mili_help.php", shadowOf((WebView) help.findViewById(R.id.webview)).getLastLoadedUrl());

		settings.findViewById(R.id.section2).findViewById(R.id.row3).performClick();
		Setting_feedback feedback = AppHost.next(settings, Setting_feedback.class);
		WebView web = (WebView) feedback.findViewById(R.id.webview);
		String page = shadowOf(web).getLastLoadedUrl();
		assertTrue(page, page.startsWith(s.getBaseUrl() + "/user/feedback.json?"));
		// the WebView loads the signed form, which knows the user
		assertTrue(fetch(page).contains("name=\"user_id\" value=\"" + me + "\""));
		// the form is sent: the WebView hands the address to the app's client, which lets it load
		String sent = s.getBaseUrl() + "/user/feedback.json?user_id=" + me + "&content=" + java.net.URLEncoder.encode("希望能按距离排序", "UTF-8");
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, sent));
		assertTrue(fetch(sent).contains("感谢你的反馈"));
		assertTrue(SettingSeed.feedback(s).contains(me + ":希望能按距离排序"));
		assertTrue(cancelsOnSslError(shadowOf(web).getWebViewClient(), web));
	}

	@Test
	public void webPagesOpenItemLinksAndApksAndRefuseBadCertificates() {
		AppHost.server();
		DashboardActivity home = AppHost.start(DashboardActivity.class, new Intent());
		new BannerActionWap(home, JsonHelper.parse("{\"httpurl\":\"http://www.app-host.example/event.html\"}")).doAction();
		WebViewActivity page = AppHost.next(home, WebViewActivity.class);
		WebView web = (WebView) page.findViewById(R.id.webview);
		assertEquals("http://www.app-host.example/event.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getUserAgentString().endsWith(" Mili/" + MiliApplication.getVersionName()));
		WebViewClient client = shadowOf(web).getWebViewClient();

		assertTrue(client.shouldOverrideUrlLoading(web, "mili:o://user_id=5&object_id=7"));
		Intent item = shadowOf(page).getNextStartedActivity();
		assertEquals(UGCFinalActivity.class.getName(), item.getComponent().getClassName());
		assertEquals(7, item.getLongExtra("object_id", 0));
		assertEquals(5, item.getLongExtra("user_id", 0));

		assertTrue(client.shouldOverrideUrlLoading(web, "http://www.app-host.example/mili.apk"));
		Intent apk = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, apk.getAction());
		assertEquals(Uri.parse("http://www.app-host.example/mili.apk"), apk.getData());
		assertFalse(client.shouldOverrideUrlLoading(web, "http://www.app-host.example/next.html"));
		assertNull(shadowOf(page).getNextStartedActivity());
		assertTrue(cancelsOnSslError(client, web));

		// the twin nothing starts, started directly
		WapActivity wap = AppHost.start(WapActivity.class, new Intent().putExtra("url", "http://www.app-host.example/wap.html"));
		WebView wapWeb = (WebView) wap.findViewById(R.id.webview);
		assertEquals("http://www.app-host.example/wap.html", shadowOf(wapWeb).getLastLoadedUrl());
		assertTrue(wapWeb.getSettings().getUserAgentString().endsWith(" Mili/" + MiliApplication.getVersionName()));
		assertFalse(shadowOf(wapWeb).getWebViewClient().shouldOverrideUrlLoading(wapWeb, "http://www.app-host.example/next.html"));
	}

	@Test
	public void pushMessagesNotifyInTheBackgroundAndOpenTheirScreen() {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		inForeground(app, true);
		push(app, "你有新消息", "5,0,0");
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

		inForeground(app, false);
		assertEquals(MessageCenterActivity.class.getName(), tap(app, "你有新消息", "5,0,0").getComponent().getClassName());
		Intent item = tap(app, "你拍到了宝贝", "8,12,34");
		assertEquals(UGCFinalActivity.class.getName(), item.getComponent().getClassName());
		assertEquals(12, item.getLongExtra("user_id", 0));
		assertEquals(34, item.getLongExtra("object_id", 0));
		assertEquals(ShowListActivity.class.getName(), tap(app, "有人评论了你的晒单", "9,0,0").getComponent().getClassName());
		for (String a : new String[] { "6,0,0", "7,0,0", "1,0,0" })
			assertEquals(DashboardActivity.class.getName(), tap(app, "米粒动态", a).getComponent().getClassName());

		// two pushes in the background stay two notifications
		nm.cancelAll();
		push(app, "你有新消息", "5,0,0");
		push(app, "你拍到了宝贝", "8,12,34");
		assertEquals(2, shadowOf(nm).getAllNotifications().size());

		nm.cancelAll();
		push(app, "", "5,0,0");
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void updateCheckAnswersUpToDateThenDownloadsAndInstallsTheNewerRelease() throws Exception {
		MiliServer s = AppHost.server();
		AppHost.login("检查更新");
		// the browse tab asks the update SDK, which answers "no update": no dialog
		DashboardActivity home = AppHost.start(DashboardActivity.class, new Intent());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		SettingActivity settings = openSettings(home);
		settings.findViewById(R.id.section2).findViewById(R.id.row4).performClick();
		assertEquals("已经是最新版", ShadowToast.getTextOfLatestToast());

		byte[] apk = "PK\u0003\u0004 newer release".getBytes("ISO-8859-1");
		SettingSeed.release(s, 99, "9.9", apk);
		final SettingActivity again = AppHost.start(SettingActivity.class, new Intent());
		final ImageView mark = (ImageView) again.findViewById(R.id.section2).findViewById(R.id.row4).findViewById(R.id.imageArrow);
		AppHost.waitUntil("the new version mark", new Callable<Boolean>() {
			public Boolean call() {
				return mark.getDrawable() != null;
			}
		});
		assertEquals(R.drawable.mili_newversion_update, shadowOf(mark.getDrawable()).getCreatedFromResId());
		again.findViewById(R.id.section2).findViewById(R.id.row4).performClick();
		assertEquals("有新版本9.9,现在更新吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Application app = RuntimeEnvironment.getApplication();
		AppHost.waitUntil("the installer", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(Arrays.equals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath())));
		assertEquals("the app's own folder", app.getFilesDir(), new File(install.getData().getPath()).getParentFile());
	}

	@Test
	public void screensNothingStartsOpenWhenStartedDirectly() {
		CreatePosition position = AppHost.start(CreatePosition.class, new Intent());
		ListView rows = (ListView) position.findViewById(R.id.list1);
		assertEquals("地点：", ((TextView) rows.getChildAt(0).findViewById(R.id.item_title)).getText().toString());
		assertEquals("必填", ((TextView) rows.getChildAt(0).findViewById(R.id.item_content)).getText().toString());
		assertEquals("地址：", ((TextView) rows.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
		assertEquals("选填", ((TextView) rows.getChildAt(1).findViewById(R.id.item_content)).getText().toString());
		position.findViewById(R.id.title_bar).findViewById(R.id.left_btn).performClick();
		assertTrue(position.isFinishing());

		TestCommonActivity.launch(position);
		AppHost.next(position, TestCommonActivity.class);
	}

	// ---- the app's paths and the host's part

	/** The me tab's settings button, as the user reaches the settings from the home. */
	static SettingActivity openSettings() {
		return openSettings(AppHost.start(DashboardActivity.class, new Intent()));
	}

	static SettingActivity openSettings(DashboardActivity home) {
		home.findViewById(R.id.tab_profile).performClick();
		AppHost.idle();
		android.app.Activity me = AppHost.currentTab(home);
		me.findViewById(R.id.title_bar).findViewById(R.id.left_btn).performClick();
		return AppHost.next(me, SettingActivity.class);
	}

	static String title(SettingActivity settings, int section, int row) {
		return ((TextView) settings.findViewById(section).findViewById(row).findViewById(R.id.item_title)).getText().toString();
	}

	static String content(SettingActivity settings, int section, int row) {
		return ((TextView) settings.findViewById(section).findViewById(row).findViewById(R.id.item_content)).getText().toString();
	}

	/** Clicks the row and returns what it asked the system to start. */
	static Intent click(SettingActivity settings, int section, int row) {
		settings.findViewById(section).findViewById(row).performClick();
		return shadowOf(settings).getNextStartedActivity();
	}

	static void waitChecked(final ListView rows, final boolean... checked) {
		AppHost.waitUntil("the switches " + Arrays.toString(checked), new Callable<Boolean>() {
			public Boolean call() {
				if (rows.getChildCount() < checked.length)
					return false;
				for (int i = 0; i < checked.length; i++)
					if (((CheckBox) rows.getChildAt(i).findViewById(R.id.checkBox1)).isChecked() != checked[i])
						return false;
				return true;
			}
		});
	}

	/** What a WebView does with a page address: GET it. */
	static String fetch(String url) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (String line; (line = in.readLine()) != null;)
			sb.append(line);
		in.close();
		return sb.toString();
	}

	/** A page whose certificate does not verify: the WebView asks the client, which must cancel. */
	static boolean cancelsOnSslError(WebViewClient client, WebView web) {
		final boolean[] cancelled = new boolean[1];
		client.onReceivedSslError(web, new SslErrorHandler() {
			@Override
			public void cancel() {
				cancelled[0] = true;
			}
		}, null);
		return cancelled[0];
	}

	/** The phone reports the app's process in the foreground or not. */
	static void inForeground(Application app, boolean foreground) {
		ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), android.os.Process.myPid(), null);
		p.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(p));
	}

	/** The push service hands the app a payload, as its broadcast does. */
	static void push(Application app, String msg, String a) {
		String json = "{\"msg\":\"" + msg + "\",\"custom_payload\":{\"a\":\"" + a + "\"}}";
		Intent intent = new Intent("com.igexin.sdk.action.PUSH_APPID").setPackage(app.getPackageName());
		intent.putExtra("action", 10001);
		intent.putExtra("payload", json.getBytes(java.nio.charset.Charset.forName("UTF-8")));
		app.sendBroadcast(intent);
		AppHost.idle();
	}

	/** A push, then the user taps its notification: returns the screen it asks for. */
	static Intent tap(Application app, String msg, String a) {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		push(app, msg, a);
		android.app.Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(msg, shadowOf(n).getContentText().toString());
		try {
			n.contentIntent.send();
		} catch (PendingIntent.CanceledException e) {
			throw new AssertionError(e);
		}
		AppHost.idle();
		return shadowOf(app).getNextStartedActivity();
	}
}
