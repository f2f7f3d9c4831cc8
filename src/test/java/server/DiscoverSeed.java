package server;

import com.alibaba.fastjson.JSONObject;

import server.Store.Bid;
import server.Store.Item;
import server.Store.User;

/**
 * The test's side of the replacement server: what other users and the operator would have put
 * there (items on sale, bids, banners, places), written into the server's store, which runs in
 * the same process.
 */
public final class DiscoverSeed {
	private DiscoverSeed() {
	}

	/** The user of this nickname, made when new. */
	public static long user(MiliServer s, String nick) {
		synchronized (s.db) {
			for (User u : s.db.users.values())
				if (nick.equals(u.nick))
					return u.id;
			return s.db.newUser(nick).id;
		}
	}

	/** Where the user is (as their app reported it: the place and its city) and their mili. */
	public static void place(MiliServer s, long uid, double lng, double lat, String city, int mili) {
		synchronized (s.db) {
			User u = s.db.users.get(uid);
			u.x = lng;
			u.y = lat;
			u.city = city;
			u.mili = mili;
		}
	}

	/** An item of seller on sale at (lng, lat) for the given minutes; returns its id. */
	public static long item(MiliServer s, String seller, String name, int category, int mail, double lng, double lat, int minutes) {
		synchronized (s.db) {
			Item it = new Item();
			it.id = s.db.id();
			it.owner = user(s, seller);
			it.name = name;
			it.description = name;
			it.category = category;
			it.mail = mail;
			it.x = lng;
			it.y = lat;
			it.location.put("name", "国贸");
			it.location.put("x", lng);
			it.location.put("y", lat);
			it.startPrice = 10;
			it.endTime = Store.now() + minutes * 60L;
			it.pics.add(s.db.savePic(Store.GREY_PNG));
			s.db.items.put(it.id, it);
			return it.id;
		}
	}

	/** Bids on the item, one new bidder for each price. */
	public static void bids(MiliServer s, long oid, int... prices) {
		synchronized (s.db) {
			Item it = s.db.items.get(oid);
			for (int p : prices) {
				Bid b = new Bid();
				b.uid = s.db.newUser("bidder" + p).id;
				b.price = p;
				b.n = 1;
				it.bids.add(b);
			}
		}
	}

	/** Time is up for the item: the server settles it (its top bidders win). */
	public static void end(MiliServer s, long oid) {
		synchronized (s.db) {
			s.db.items.get(oid).endTime = Store.now() - 1;
			s.db.settle();
		}
	}

	/** A banner of the hot tab: type 0 opens the item, type 1 the web page url, null leaves the type out. */
	public static void banner(MiliServer s, Object type, long oid, long uid, String url) {
		synchronized (s.db) {
			JSONObject b = new JSONObject(true);
			b.put("type", type);
			b.put("pic", s.db.savePic(Store.GREY_PNG));
			b.put("url", url);
			b.put("object_id", oid);
			b.put("user_id", uid);
			s.db.banners.add(b);
		}
	}

	/** The user's signature (the wish posted from an empty search). */
	public static String sign(MiliServer s, long uid) {
		synchronized (s.db) {
			return s.db.users.get(uid).sign;
		}
	}
}
