package server;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * The test side of the replacement server: what another user does through it (a call of one of
 * its API paths as that user, with the server's own rules) and what it stored.
 */
public final class Seed {
	private Seed() {
	}

	/**
	 * Calls an API path (e.g. "/object/bid.json") as this user with these parameters (key, value,
	 * ...), as the server would for a signed request; returns the reply's data or throws the
	 * server's refusal (Req.Fail, its message the error text).
	 */
	public static Object call(MiliServer s, long uid, String path, Object... kv) {
		Req r = new Req();
		r.db = s.db;
		r.method = "POST";
		r.rawPath = path;
		r.host = s.getBaseUrl().substring("http://".length());
		for (int i = 0; i + 1 < kv.length; i += 2)
			r.params.put((String) kv[i], String.valueOf(kv[i + 1]));
		String name = path.substring(1, path.length() - ".json".length()).replace('/', '_');
		synchronized (s.db) {
			s.db.settle();
			r.session = s.db.newSession(s.db.user(uid));
			try {
				for (Class<?> c : MiliServer.APIS)
					for (Method m : c.getDeclaredMethods())
						if (m.getName().equals(name))
							return m.invoke(null, r);
			} catch (InvocationTargetException e) {
				throw (RuntimeException) e.getCause();
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(path);
	}

	/** Publishes an item as this user (/object/add.json with one picture, at 国贸); returns its id. */
	public static long publish(MiliServer s, long owner, String name, int startPrice, int stock) {
		String pic;
		synchronized (s.db) {
			pic = s.db.savePic(Store.GREY_PNG);
		}
		Object item = call(s, owner, "/object/add.json", "name", name, "description", name + "，九成新", "category_id", 1, "start_price", startPrice,
				"bid_days", 1, "stock", stock, "mail", 2, "pics", pic, "location", "{\"circle_id\":-1,\"name\":\"国贸\",\"x\":116.4612,\"y\":39.9093}");
		return ((com.alibaba.fastjson.JSONObject) item).getLongValue("object_id");
	}

	/** Ends the auction now (settled on the server's next request). */
	public static void end(MiliServer s, long oid) {
		synchronized (s.db) {
			s.db.items.get(oid).endTime = Store.now() - 1;
		}
	}

	public static int mili(MiliServer s, long uid) {
		synchronized (s.db) {
			return s.db.users.get(uid).mili;
		}
	}

	public static int price(MiliServer s, long oid) {
		synchronized (s.db) {
			return Shapes.price(s.db.items.get(oid));
		}
	}

	public static boolean deleted(MiliServer s, long oid) {
		synchronized (s.db) {
			return s.db.items.get(oid).deleted;
		}
	}

	/** The item's name and description as stored, "name|description". */
	public static String text(MiliServer s, long oid) {
		synchronized (s.db) {
			return s.db.items.get(oid).name + "|" + s.db.items.get(oid).description;
		}
	}

	public static boolean follows(MiliServer s, long uid, long oid) {
		synchronized (s.db) {
			return s.db.items.get(oid).followers.contains(uid);
		}
	}

	/** The item's comments, oldest first, each "uid:text" or "uid>replied uid:text". */
	public static List<String> comments(MiliServer s, long oid) {
		synchronized (s.db) {
			return describe(s.db.items.get(oid).comments);
		}
	}

	/** Comments as "uid:text", or "uid>replied uid:text" for a reply. */
	static List<String> describe(List<Store.Comment> comments) {
		List<String> l = new ArrayList<String>();
		for (Store.Comment c : comments)
			l.add(c.uid + (c.toUid > 0 ? ">" + c.toUid : "") + ":" + c.text);
		return l;
	}

	/** The ids of this user's items that are not deleted, oldest first. */
	public static List<Long> itemsOf(MiliServer s, long uid) {
		synchronized (s.db) {
			List<Long> l = new ArrayList<Long>();
			for (Store.Item it : s.db.items.values())
				if (it.owner == uid && !it.deleted)
					l.add(it.id);
			return l;
		}
	}

	/** The shares this user made, each "kind:id:site_ids". */
	public static List<String> shares(MiliServer s, long uid) {
		synchronized (s.db) {
			List<String> l = new ArrayList<String>();
			for (com.alibaba.fastjson.JSONObject o : s.db.shares)
				if (o.getLongValue("user_id") == uid)
					l.add(o.getString("kind") + ":" + o.get("id") + ":" + o.getString("site_ids"));
			return l;
		}
	}

	/** How many long-poll clients watch the item. */
	public static int watchers(MiliServer s, long oid) {
		synchronized (s.db) {
			int n = 0;
			for (Store.PollClient c : s.db.polls.values())
				if (c.watching.contains(oid))
					n++;
			return n;
		}
	}
}
