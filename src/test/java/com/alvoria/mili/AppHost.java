package com.alvoria.mili;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Parcel;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import model.Account;
import model.Global;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import server.MiliServer;

/**
 * What the device and the network would do around the app in a run or a test: the replacement
 * server on loopback (its address is the setting model.Account reads), starting the activity that
 * the app asked for, waiting for replies, and pictures of the screens.
 */
public final class AppHost {
	private static MiliServer server;
	private static MiliApplication testApplication;

	private AppHost() {
	}

	/**
	 * Starts the replacement server once, on a free port, and points the app at it. The first call
	 * of each test (each test has its own application) also gives the app a fresh process state.
	 */
	public static synchronized MiliServer server() {
		if (testApplication != MiliApplication.instance) {
			testApplication = MiliApplication.instance;
			freshProcess();
		}
		if (server == null) {
			try {
				server = MiliServer.start(0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			System.setProperty(Account.API_URL_PROPERTY, server.getBaseUrl());
		}
		return server;
	}

	/**
	 * The app's process-wide model and request queues as a new process has them. Robolectric keeps
	 * static fields from test to test and drops the replies still queued on the main looper when a
	 * test ends, so a queue could wait for them for ever (Global.http runs one request at a time).
	 * The location service MiliApplication.onCreate made for this test is kept.
	 */
	public static void freshProcess() {
		location.LocationService service = Global.getSharedInstance().locationService;
		try {
			java.lang.reflect.Field f = Global.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
			for (String name : new String[] { "__queue_list", "tokenJson" }) {
				f = network.RequestQueue.class.getDeclaredField(name);
				f.setAccessible(true);
				f.set(null, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		Global.getSharedInstance().locationService = service;
	}

	/** Starts the activity as the system does, its intent parcelled on the way. */
	public static <T extends Activity> T start(Class<T> cls, Intent intent) {
		T activity = Robolectric.buildActivity(cls, intent == null ? null : parcelled(intent)).setup().get();
		idle();
		return activity;
	}

	/** Starts, as the system would, the activity that {@code from} asked for last. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> expected) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			intent = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getName() + " to start, got " + intent);
		}
		return start(expected, intent);
	}

	/**
	 * The system parcels an intent on its way to another activity: a JSON map or list in an extra
	 * arrives as a HashMap or ArrayList, a bitmap as a copy.
	 */
	public static Intent parcelled(Intent in) {
		Parcel p = Parcel.obtain();
		in.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent out = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return out;
	}

	/**
	 * The system takes a finishing activity's result at once and parcels it on its way back, so
	 * what the activity does to the objects after finish() does not reach the caller.
	 */
	@Implements(Activity.class)
	public static class SystemResult extends ShadowActivity {
		@Implementation
		protected void finish() {
			if (getResultIntent() != null) {
				setResult(getResultCode(), parcelled(getResultIntent()));
			}
			super.finish();
		}
	}

	/** Hands a running activity (singleTask, as the home is) the intent started for it, as the system does. */
	public static void newIntent(Activity running, Intent intent) {
		((ActivityThread) org.robolectric.RuntimeEnvironment.getActivityThread()).getInstrumentation().callActivityOnNewIntent(running, parcelled(intent));
		idle();
	}

	/** The activity shown in the current tab of a tab screen. */
	public static Activity currentTab(android.app.TabActivity host) {
		return ((HostTabHost) Shadow.extract(host.getTabHost())).getCurrentTabActivity();
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Runs the main looper until the condition holds (replies come on other threads), at most 15 s;
	 * the device's clock goes on as the real one does.
	 */
	public static void waitUntil(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * waitUntil with the device's clock going on meanwhile, so messages posted with a delay run
	 * (HttpQueue starts a queued request 1 s after the one before it ends).
	 */
	public static void waitWhileTimePasses(String what, final Callable<Boolean> condition) {
		waitUntil(what, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
				return condition.call();
			}
		});
	}

	/**
	 * Signs in on the server's login page with this nickname and hands the app the tokens of the
	 * page's redirect, as LoginActivity does; returns the user id.
	 */
	public static long login(String nick) {
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server().getBaseUrl()
					+ "/user/login.json?site_id=1&nick=" + java.net.URLEncoder.encode(nick, "UTF-8")).openConnection();
			c.setInstanceFollowRedirects(false);
			String location = c.getHeaderField("Location");
			c.disconnect();
			java.util.Map<String, String> p = new java.util.HashMap<String, String>();
			for (String pair : location.substring(location.indexOf("://") + 3).split("&")) {
				String[] kv = pair.split("=", 2);
				p.put(kv[0], kv.length > 1 ? java.net.URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			long uid = Long.parseLong(p.get("user_id"));
			Global.getSharedInstance().getAccount().loginAs(uid, p.get("oauth_token"), p.get("oauth_token_secret"), p.get("refresh_token"));
			return uid;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Draws the activity's window into target/screens/<name>.png. */
	public static File screenshot(Activity activity, String name) {
		View root = activity.getWindow().getDecorView();
		idle();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return file;
	}
}
