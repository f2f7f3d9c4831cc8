package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alvoria.mili.AppHost;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.oauth.OpenApi;
import com.alvoria.mili.util.TimerHelper;
import com.alvoria.mili.util.TimerListener;
import com.igexin.slavesdk.MessageManager;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;
import java.util.concurrent.Callable;

import model.Account;
import model.Global;
import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The replacement server's transport and sessions as the app's own
 * OpenApi, HttpQueue and RequestQueue use them.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerSessionTest {
	final MiliServer s = AppHost.server();
	static int users;

	@Before
	public void freshApp() {
		AppHost.freshProcess();
	}

	/** What a request's listener was handed. */
	static class Reply implements HttpQueueListener {
		volatile HttpResult result;

		public void http_callback(HttpQueue http, HttpResult result, HttpParameter param, int status) {
			this.result = result;
		}

		public void http_download_progress(int so_far, int total, HttpParameter param) {
		}

		public void http_upload_progress(int uploaded, int total, HttpParameter param) {
		}

		JSONObject await() {
			AppHost.waitWhileTimePasses("the reply", new Callable<Boolean>() {
				public Boolean call() {
					return result != null;
				}
			});
			return (JSONObject) result.hjson;
		}

		String awaitError() {
			await();
			return result.error;
		}
	}

	static Account account() {
		return Global.getSharedInstance().getAccount();
	}

	static Reply send(String path) {
		Reply r = new Reply();
		Global.getSharedInstance().multiRequest.send(path, r, null, 0);
		return r;
	}

	static JSONObject get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		InputStream in = c.getInputStream();
		JSONObject o = JSON.parseObject(new String(MiliServer.readAll(in), "UTF-8"));
		in.close();
		return o;
	}

	long login(String nick) {
		return AppHost.login(nick + (++users));
	}

	@Test
	public void signedRequestsPassAndTamperedOnesAreRefused() throws Exception {
		long me = login("签名");
		JSONObject good = send("/user/login_info.json?user_id=" + me + "&accessToken=").await();
		assertEquals(0, good.getIntValue("ret"));
		assertEquals("签名" + users, good.getJSONObject("data").getString("nick"));

		Account a = account();
		String url = OpenApi.getOpenApiSignature(a.getLoginUrl() + "/user/login_info.json?user_id=" + me, a.getXAuth_APP_KEY(), a.getXAuth_APP_SECRET(),
				a.getAccess_token(), a.getTokenSecret());
		assertEquals(0, get(url).getIntValue("ret"));
		assertEquals(40002, get(url.replace("user_id=" + me, "user_id=" + (me + 1))).getIntValue("ret"));

		// A signed multipart POST: the signed fields travel as text parts.
		Hashtable<String, Object> form = new Hashtable<String, Object>();
		String post = OpenApi.getOpenApiPostSignature(a.getLoginUrl() + "/user/code_invite_info.json?x=1", a.getXAuth_APP_KEY(), a.getXAuth_APP_SECRET(),
				a.getAccess_token(), a.getTokenSecret(), form);
		Reply ok = new Reply();
		Global.getSharedInstance().multiHttp.post(post, form, ok, null, null, 0, true, false);
		assertEquals(0, ok.await().getIntValue("ret"));
		form.put("x", "2");
		Reply bad = new Reply();
		Global.getSharedInstance().multiHttp.post(post, form, bad, null, null, 0, true, false);
		assertEquals(40002, bad.await().getIntValue("ret"));
	}

	@Test
	public void aGuestGetsATokenBeforeItsFirstSignedRequest() {
		Account guest = Global.getSharedInstance().getDefaultuser();
		assertEquals(null, guest.getAccess_token());
		JSONObject reply = send("/common/current_time.json?&accessToken=").await();
		assertEquals(0, reply.getIntValue("ret"));
		assertNotNull(guest.getAccess_token());
		synchronized (s.db) {
			assertTrue(s.db.sessions.get(guest.getAccess_token()).user.guest);
		}
	}

	@Test
	public void anExpiredTokenIsRefreshedAndTheRequestResent() {
		long me = login("过期");
		String old = account().getAccess_token();
		synchronized (s.db) {
			s.db.sessions.get(old).expires = System.currentTimeMillis() - 1;
		}
		JSONObject reply = send("/user/login_info.json?user_id=" + me + "&accessToken=").await();
		assertEquals(0, reply.getIntValue("ret"));
		assertNotEquals(old, account().getAccess_token());
		synchronized (s.db) {
			assertFalse(s.db.sessions.containsKey(old));
			assertEquals(me, s.db.sessions.get(account().getAccess_token()).user.id);
		}
	}

	@Test
	public void aRevokedTokenLogsTheUserOutButRenewsTheGuest() {
		long me = login("撤销");
		synchronized (s.db) {
			s.db.sessions.remove(account().getAccess_token());
		}
		Reply cancelled = send("/user/login_info.json?user_id=" + me + "&accessToken=");
		assertEquals("cancel", cancelled.awaitError());
		assertFalse(account().hasLogin());

		Account guest = Global.getSharedInstance().getDefaultuser();
		send("/common/current_time.json?&accessToken=").await();
		String old = guest.getAccess_token();
		synchronized (s.db) {
			s.db.sessions.remove(old);
		}
		assertEquals(0, send("/common/current_time.json?&accessToken=").await().getIntValue("ret"));
		assertNotEquals(old, guest.getAccess_token());
	}

	@Test
	public void theUnreadCountersRideOnEveryReplyToTheBadge() {
		long me = login("角标");
		synchronized (s.db) {
			s.db.notify(me, "comment", Shapes.obj("object_id", 1));
			s.db.notify(me, "bid", Shapes.obj("object_id", 1));
		}
		DashboardActivity home = AppHost.start(DashboardActivity.class, new Intent());
		final TextView badge = (TextView) home.findViewById(R.id.message_bardge);
		AppHost.waitWhileTimePasses("the badge", new Callable<Boolean>() {
			public Boolean call() {
				return badge.getVisibility() == View.VISIBLE;
			}
		});
		assertEquals("2", badge.getText().toString());
	}

	@Test
	public void theDeviceIsActivatedWithThePushClientIdLoggedOutThenIn() {
		synchronized (s.db) {
			s.db.devices.clear();
		}
		final MiliApplication app = MiliApplication.instance;
		// The push service's client id, broadcast at the app's start, reaches the receiver.
		AppHost.waitWhileTimePasses("the logged-out activation", new Callable<Boolean>() {
			public Boolean call() {
				return device(0) != null;
			}
		});
		String cid = app.getPushToken();
		assertEquals(32, cid.length());
		assertEquals("kxalbum_00229", device(0).getString("channel"));
		assertEquals(cid, device(0).getString("token"));

		final long me = login("激活");
		MessageManager.getInstance().initialize(app);
		AppHost.waitWhileTimePasses("the activation", new Callable<Boolean>() {
			public Boolean call() {
				return device(me) != null;
			}
		});
		assertEquals(MiliApplication.getUUIDStr(), device(me).getString("device_id"));
		assertEquals(cid, device(me).getString("token"));
	}

	JSONObject device(long uid) {
		synchronized (s.db) {
			JSONObject found = null;
			for (JSONObject d : s.db.devices)
				if (d.getLongValue("user_id") == uid)
					found = d;
			return found;
		}
	}

	@Test
	public void theTickCarriesTheServersClock() throws Exception {
		freshClock();
		Store.clockSkew = 3600;
		final long[] tick = new long[1];
		TimerListener listener = new TimerListener() {
			public void secondPass(long utc) {
				tick[0] = utc;
			}
		};
		try {
			AppHost.start(DashboardActivity.class, new Intent());
			TimerHelper.makeSureListener(listener);
			AppHost.waitWhileTimePasses("a server time sample", new Callable<Boolean>() {
				public Boolean call() {
					return TimerHelper.getTimeDiff() != 0;
				}
			});
			assertEquals(3600000, TimerHelper.getTimeDiff(), 2000);
			tick[0] = 0;
			AppHost.waitWhileTimePasses("the next tick", new Callable<Boolean>() {
				public Boolean call() {
					return tick[0] != 0;
				}
			});
			assertEquals(Store.now() * 1000, tick[0], 2000);
		} finally {
			TimerHelper.removeListener(listener);
			Store.clockSkew = 0;
			AppHost.waitWhileTimePasses("no time request out", new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return timer("task_id").getInt(null) == 0;
				}
			});
			freshClock();
		}
	}

	/** The clock samples as a new process starts with them: none (Robolectric keeps static fields from test to test). */
	static void freshClock() throws Exception {
		for (String f : new String[] { "time_start", "time_end", "task_id" })
			timer(f).setInt(null, 0);
		timer("time_diff").setDouble(null, 0);
	}

	static Field timer(String name) throws Exception {
		Field f = TimerHelper.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
