package server;

import com.alibaba.fastjson.JSONArray;

/** Test side of the replacement server for publishing: circles near the user, and what add.json stored. */
public final class PublishSeed {
	private PublishSeed() {
	}

	/** A circle at a known place, as /circle/add.json stores it; returns its id. */
	public static long circle(MiliServer s, long owner, String name, int poi) {
		synchronized (s.db) {
			Store.Poi p = s.db.pois.get(poi);
			Store.Circle c = new Store.Circle();
			c.id = s.db.id();
			c.owner = owner;
			c.name = name;
			c.labels = new JSONArray();
			c.position = Shapes.obj("location", p.address, "x", p.x, "y", p.y, "name", p.name, "poi_id", p.id);
			s.db.circles.put(c.id, c);
			return c.id;
		}
	}

	/** Marks the user a vendor (or not), as the server's user record holds it. */
	public static void vendor(MiliServer s, long uid, boolean vendor) {
		synchronized (s.db) {
			s.db.users.get(uid).vendor = vendor;
		}
	}

	/** The newest item of this user: "name|description|category|circle|start|days|mail|distance|autoRebid|stock|pics". */
	public static String lastItem(MiliServer s, long owner) {
		synchronized (s.db) {
			Store.Item last = null;
			for (Store.Item it : s.db.items.values())
				if (it.owner == owner)
					last = it;
			return last == null ? null : last.name + "|" + last.description + "|" + last.category + "|" + last.circleId + "|" + last.startPrice + "|"
					+ last.bidDays + "|" + last.mail + "|" + last.distanceLimit + "|" + last.autoRebid + "|" + last.stock + "|" + last.pics;
		}
	}

	/** An item of this owner with one picture, as /object/add.json answers it. */
	public static Object added(MiliServer s, long owner, String name) {
		synchronized (s.db) {
			Store.Item it = new Store.Item();
			it.id = s.db.id();
			it.owner = owner;
			it.name = name;
			it.description = name + "，几乎全新";
			it.endTime = Store.now() + 86400;
			it.pics.add(s.db.savePic(Store.GREY_PNG));
			s.db.items.put(it.id, it);
			Req r = new Req();
			r.db = s.db;
			r.host = s.getBaseUrl().substring(7);
			return Shapes.itemDetail(r, it);
		}
	}

	/** What this user shared last, as "kind|site_ids". */
	public static String lastShare(MiliServer s, long uid) {
		synchronized (s.db) {
			String last = null;
			for (com.alibaba.fastjson.JSONObject o : s.db.shares)
				if (o.getLongValue("user_id") == uid)
					last = o.getString("kind") + "|" + o.getString("site_ids");
			return last;
		}
	}

	/** A circle as the circle lists hand it out. */
	public static String circleJson(MiliServer s, long id) {
		synchronized (s.db) {
			Req r = new Req();
			r.db = s.db;
			return MoreApi.circle(r, s.db.circles.get(id)).toJSONString();
		}
	}

	/** The id of the circle of this name, or 0. */
	public static long circleNamed(MiliServer s, String name) {
		synchronized (s.db) {
			for (Store.Circle c : s.db.circles.values())
				if (c.name.equals(name))
					return c.id;
			return 0;
		}
	}

	/** A circle's "name|labels|position name". */
	public static String circleOf(MiliServer s, long id) {
		synchronized (s.db) {
			Store.Circle c = s.db.circles.get(id);
			return c == null ? null : c.name + "|" + c.labels + "|" + c.position.getString("name");
		}
	}
}
