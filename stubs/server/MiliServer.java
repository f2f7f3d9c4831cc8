// Replacement for the app's backend server (stand-in written from the app's callers): transport, signature check, envelope.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's backend on JDK's HttpServer, data in memory. One generic dispatcher: the path
 * (leading slashes and ".json" cut, "/" turned into "_") names a static method taking a Req in
 * one of the API classes; it returns the "data" of the reply, or a Req.Raw for pages, pictures
 * and long-polls, or throws Req.Fail for an error reply.
 */
public class MiliServer implements HttpHandler {

	/** The consumer key and secret model.Account must hold. */
	public static final String CONSUMER_KEY = "mili_android";
	public static final String CONSUMER_SECRET = "mili_android_secret";

	static final Class<?>[] APIS = { UserApi.class, ObjectApi.class, MoreApi.class };
	/** Paths that are reached without a signature (unsigned GET, pages, form posts of the login page). */
	static final String[] UNSIGNED = { "user_activate_no_auth", "object_comment_list", "user_login", "user_feedback" };

	final Store db = new Store();
	final ExecutorService pool = Executors.newCachedThreadPool();
	HttpServer http;
	/** The long-poll host polling_info names: a listener of its own, so a held poll takes none of the app's connections to the API host. */
	HttpServer poll;

	public static void main(String[] args) throws Exception {
		MiliServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println(s.getBaseUrl());
	}

	public static MiliServer start(int port) throws Exception {
		MiliServer s = new MiliServer();
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s);
		s.http.setExecutor(s.pool);
		s.http.start();
		s.poll = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		s.poll.createContext("/", s);
		s.poll.setExecutor(s.pool);
		s.poll.start();
		s.db.pollHost = "127.0.0.1:" + s.poll.getAddress().getPort();
		return s;
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		poll.stop(0);
		pool.shutdownNow();
	}

	public void handle(HttpExchange ex) {
		try {
			Req r = parse(ex);
			Req.Raw raw;
			synchronized (db) {
				db.settle();
				raw = render(r, dispatch(r));
			}
			send(ex, raw);
		} catch (InterruptedException e) {
			// the server stopped while a long-poll was held
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				ex.sendResponseHeaders(500, -1);
			} catch (Exception e) {
			}
		} finally {
			ex.close();
		}
	}

	Req parse(HttpExchange ex) throws Exception {
		Req r = new Req();
		r.db = db;
		r.method = ex.getRequestMethod();
		java.net.URI uri = ex.getRequestURI();
		// A path starting with "//" (the chat engines' paths) parses as an authority: put it back.
		r.rawPath = (uri.getScheme() == null && uri.getRawAuthority() != null ? "//" + uri.getRawAuthority() : "") + uri.getRawPath();
		r.host = ex.getRequestHeaders().getFirst("Host");
		r.cookie = ex.getRequestHeaders().getFirst("Cookie");
		String q = uri.getRawQuery();
		if (q != null)
			for (String pair : q.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					r.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		if ("POST".equals(r.method)) {
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/form-data"))
				multipart(r, body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim());
			else if (body.length > 0)
				for (String pair : new String(body, "UTF-8").split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0)
						r.params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
		}
		return r;
	}

	/** Text parts go into the parameters; parts with a filename (the ufile picture, chat attachments) into files. */
	static void multipart(Req r, byte[] body, String boundary) throws Exception {
		byte[] delim = ("--" + boundary).getBytes("ISO-8859-1");
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
			int next = indexOf(body, delim, headEnd);
			if (headEnd < 0 || next < 0)
				break;
			String head = new String(body, start, headEnd - start, "UTF-8");
			byte[] content = new byte[next - 2 - (headEnd + 4)];
			System.arraycopy(body, headEnd + 4, content, 0, content.length);
			String name = attr(head, "name");
			if (name != null) {
				if (attr(head, "filename") != null)
					r.files.put(name, content);
				else
					r.params.put(name, new String(content, "UTF-8"));
			}
			pos = next;
		}
	}

	static String attr(String head, String key) {
		int i = head.indexOf("; " + key + "=\"");
		if (i < 0)
			return null;
		i += key.length() + 4;
		return head.substring(i, head.indexOf('"', i));
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	Object dispatch(Req r) throws Exception {
		String p = r.rawPath;
		while (p.startsWith("/"))
			p = p.substring(1);
		if (p.startsWith("k/"))
			return MoreApi.poll(r, p.split("/"));
		if (p.startsWith("pic/"))
			return db.picture(p.substring(4));
		if (p.startsWith("download/"))
			return db.downloads.containsKey(p.substring(9)) ? Req.Raw.bytes("application/vnd.android.package-archive", db.downloads.get(p.substring(9)))
					: Req.Raw.status(404);
		if (p.endsWith(".json"))
			p = p.substring(0, p.length() - 5);
		r.name = p.replace('/', '_');
		Method m = null;
		for (Class<?> c : APIS)
			try {
				m = c.getDeclaredMethod(r.name, Req.class);
				break;
			} catch (NoSuchMethodException e) {
			}
		if (m == null || !r.name.contains("_") || m.getReturnType() != Object.class)
			return Req.Raw.status(404);
		try {
			boolean unsigned = false;
			for (String u : UNSIGNED)
				unsigned |= u.equals(r.name);
			if (!unsigned)
				checkSignature(r);
			else if (r.params.containsKey("oauth_signature"))
				try {
					checkSignature(r);
				} catch (Req.Fail f) {
					r.session = null;
				}
			return m.invoke(null, r);
		} catch (InvocationTargetException e) {
			if (e.getCause() instanceof Req.Fail)
				return e.getCause();
			throw e;
		} catch (Req.Fail f) {
			return f;
		}
	}

	/**
	 * The check the app's OpenApi implies: HMAC-SHA1 over METHOD&enc(url)&enc(sorted enc(k)=enc(v)),
	 * keyed by enc(consumer secret)&token secret. The URL is the one the client typed (Host header
	 * and raw path). A POST carries in its form the signed set plus the caller's own fields (not
	 * signed): the whole text form is tried first, then only the protocol fields.
	 */
	void checkSignature(Req r) {
		String token = r.params.get("oauth_token");
		if (token != null) {
			r.session = db.sessions.get(token);
			if (r.session == null)
				throw new Req.Fail(1004, "登录已失效，请重新登录");
			if (r.session.expires < System.currentTimeMillis() && !"xauth2_refresh_token".equals(r.name))
				throw new Req.Fail(100115, "token expired");
		}
		if (!CONSUMER_KEY.equals(r.params.get("oauth_consumer_key")))
			throw new Req.Fail(40001, "无效的应用");
		String sig = r.params.get("oauth_signature");
		String key = enc(CONSUMER_SECRET) + "&" + (r.session != null ? r.session.secret : "");
		String url = "http://" + r.host + r.rawPath;
		Map<String, String> set = new TreeMap<String, String>(r.params);
		set.remove("oauth_signature");
		if (sig != null && sig.equals(sign(r.method, url, set, key)))
			return;
		if ("POST".equals(r.method)) {
			set.keySet().retainAll(java.util.Arrays.asList("oauth_consumer_key", "oauth_token", "oauth_signature_method", "oauth_timestamp",
					"oauth_nonce", "oauth_version", "cplat", "csystem", "device_id", "current_ver", "api_ver"));
			if (sig != null && sig.equals(sign(r.method, url, set, key)))
				return;
		}
		throw new Req.Fail(40002, "签名错误");
	}

	static String sign(String method, String url, Map<String, String> sorted, String key) {
		StringBuilder norm = new StringBuilder();
		for (Map.Entry<String, String> e : sorted.entrySet()) {
			if (norm.length() > 0)
				norm.append('&');
			norm.append(enc(e.getKey())).append('=').append(enc(e.getValue()));
		}
		String base = method + "&" + enc(url) + "&" + enc(norm.toString());
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
			return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** RFC 3986 encoding as the app's utils.URLEncode does it. */
	static String enc(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8").replace("*", "%2A").replace("+", "%20").replace("%7E", "~");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The envelope {ret, data, error, notification}; Raw replies go out as they are. */
	Req.Raw render(Req r, Object out) {
		if (out instanceof Req.Raw)
			return (Req.Raw) out;
		JSONObject env = new JSONObject(true);
		if (out instanceof Req.Fail) {
			env.put("ret", ((Req.Fail) out).code);
			env.put("error", ((Req.Fail) out).getMessage());
		} else {
			env.put("ret", 0);
			if (out != null)
				env.put("data", out);
		}
		if ("1".equals(r.params.get("notice")) && r.session != null && !r.session.user.guest)
			env.put("notification", db.counters(r.session.user));
		return Req.Raw.json(env);
	}

	static void send(HttpExchange ex, Req.Raw raw) throws Exception {
		if (raw.location != null)
			ex.getResponseHeaders().set("Location", raw.location);
		if (raw.type != null)
			ex.getResponseHeaders().set("Content-Type", raw.type);
		ex.sendResponseHeaders(raw.status, raw.body == null ? -1 : raw.body.length);
		if (raw.body != null) {
			OutputStream os = ex.getResponseBody();
			os.write(raw.body);
			os.close();
		}
	}

	static String toJson(Object o) {
		return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect);
	}
}
