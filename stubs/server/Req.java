// Replacement for the app's backend server (stand-in written from the app's callers): one request and its reply kinds.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/** A request: query and multipart text parts in one parameter map, file parts apart. */
class Req {
	Store db;
	String method, rawPath, name, host, cookie;
	Map<String, String> params = new HashMap<String, String>();
	Map<String, byte[]> files = new HashMap<String, byte[]>();
	Store.Session session;

	String str(String k) {
		String v = params.get(k);
		return v == null ? "" : v;
	}

	long num(String k, long def) {
		try {
			return Long.parseLong(str(k).trim());
		} catch (NumberFormatException e) {
			try {
				return (long) Double.parseDouble(str(k).trim());
			} catch (NumberFormatException e2) {
				return def;
			}
		}
	}

	int i(String k, int def) {
		return (int) num(k, def);
	}

	double dbl(String k) {
		try {
			return Double.parseDouble(str(k).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	boolean has(String k) {
		return params.containsKey(k) && params.get(k).length() > 0;
	}

	JSONObject json(String k) {
		try {
			return JSON.parseObject(str(k));
		} catch (Exception e) {
			return null;
		}
	}

	/** The caller, guest or not; null without a token. */
	Store.User viewer() {
		return session == null ? null : session.user;
	}

	/** The signed-in caller; a guest or anonymous caller gets 200904 (must log in). */
	Store.User me() {
		if (session == null || session.user.guest)
			throw new Fail(200904, "请先登录");
		return session.user;
	}

	/** The base of absolute URLs handed out (pictures, long-poll host), as the client reached us. */
	String base() {
		return "http://" + host;
	}

	int pageSize(int def) {
		int n = i("num", def);
		return n <= 0 ? def : n;
	}

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	/** A reply sent as it is: a page, a picture, a redirect, a long-poll answer. */
	static class Raw {
		int status = 200;
		String type, location;
		byte[] body;

		static Raw status(int s) {
			Raw r = new Raw();
			r.status = s;
			return r;
		}

		static Raw json(Object o) {
			return bytes("application/json; charset=utf-8", MiliServer.toJson(o).getBytes(Charset.forName("UTF-8")));
		}

		static Raw html(String s) {
			return bytes("text/html; charset=utf-8", s.getBytes(Charset.forName("UTF-8")));
		}

		static Raw bytes(String type, byte[] b) {
			Raw r = new Raw();
			r.type = type;
			r.body = b;
			return r;
		}

		static Raw redirect(String url) {
			Raw r = html("<a href=\"" + url + "\">continue</a>");
			r.status = 302;
			r.location = url;
			return r;
		}
	}
}
