package server;

import java.util.ArrayList;
import java.util.List;

/** The test side of the server's settings, feedback, blacklist, latest version and title-bar links. */
public final class SettingSeed {
	private SettingSeed() {
	}

	/** The user's stored push switches, as the JSON text the server keeps. */
	public static String push(MiliServer s, long uid) {
		synchronized (s.db) {
			return s.db.users.get(uid).settings.getJSONObject("push").toJSONString();
		}
	}

	/** What the feedback form stored, each as "user_id:content". */
	public static List<String> feedback(MiliServer s) {
		synchronized (s.db) {
			List<String> l = new ArrayList<String>();
			for (com.alibaba.fastjson.JSONObject o : s.db.feedback)
				l.add(o.getLongValue("user_id") + ":" + o.getString("content"));
			return l;
		}
	}

	/** The user puts another on the blacklist, as /user/blacklist_add.json stores it. */
	public static void block(MiliServer s, long uid, long other) {
		synchronized (s.db) {
			s.db.users.get(uid).black.add(other);
		}
	}

	/** A newer release: its version code and name, and the APK served under /download/. */
	public static void release(MiliServer s, int code, String name, byte[] apk) {
		synchronized (s.db) {
			s.db.downloads.put("mili-" + name + ".apk", apk);
			s.db.version.put("version_code", code);
			s.db.version.put("version", name);
			s.db.version.put("url", s.getBaseUrl() + "/download/mili-" + name + ".apk");
		}
	}

	/** The title-bar link of the earn page (type 1) or the invite page (type 2). */
	public static void titleSetting(MiliServer s, int type, String title, String link) {
		synchronized (s.db) {
			s.db.titleSettings.put(type, Shapes.obj("title", title, "link", link));
		}
	}
}
