package server;

import java.util.ArrayList;
import java.util.List;

/** The test side of the server's shows, settings, feedback and version: what others post, and what the server stored. */
public final class ShowSeed {
	private ShowSeed() {
	}

	/** A show as /show/add stores it, with this many pictures. */
	public static long show(MiliServer s, long uid, String text, int pics) {
		synchronized (s.db) {
			Store.Show sh = new Store.Show();
			sh.id = s.db.id();
			sh.uid = uid;
			sh.description = text;
			for (int i = 0; i < pics; i++)
				sh.pics.add(s.db.savePic(Store.GREY_PNG));
			s.db.shows.put(sh.id, sh);
			return sh.id;
		}
	}

	/** A like as /show/judge.json stores it, with the notice to the show's owner. */
	public static void like(MiliServer s, long uid, long showId) {
		synchronized (s.db) {
			Store.Show sh = s.db.shows.get(showId);
			sh.likes.add(uid);
			s.db.notify(sh.uid, "show", Shapes.obj("user_id", uid, "show_id", showId, "like", 1));
		}
	}

	/** An item the buyer won from the seller (its deal waits for the seller), with one picture. */
	public static long won(MiliServer s, long seller, long buyer, String name) {
		synchronized (s.db) {
			Store.Item it = new Store.Item();
			it.id = s.db.id();
			it.owner = seller;
			it.name = name;
			it.endTime = Store.now() - 60;
			it.status = 2;
			it.pics.add(s.db.savePic(Store.GREY_PNG));
			Store.Bid b = new Store.Bid();
			b.uid = buyer;
			b.price = 5;
			b.n = 1;
			it.bids.add(b);
			Store.Deal d = new Store.Deal();
			d.buyer = buyer;
			d.price = 5;
			d.status = 2;
			it.deals.add(d);
			s.db.items.put(it.id, it);
			return it.id;
		}
	}

	public static List<String> itemPics(MiliServer s, long oid) {
		synchronized (s.db) {
			return new ArrayList<String>(s.db.items.get(oid).pics);
		}
	}

	/** Drops every show, so a test's feed holds only its own. */
	public static void clear(MiliServer s) {
		synchronized (s.db) {
			s.db.shows.clear();
		}
	}

	/** The shows of this user, oldest first, each as "description:pictures". */
	public static List<String> shows(MiliServer s, long uid) {
		synchronized (s.db) {
			List<String> l = new ArrayList<String>();
			for (Store.Show sh : s.db.shows.values())
				if (sh.uid == uid)
					l.add(sh.description + ":" + sh.pics.size());
			return l;
		}
	}

	public static List<Long> likes(MiliServer s, long showId) {
		synchronized (s.db) {
			return new ArrayList<Long>(s.db.shows.get(showId).likes);
		}
	}

	/** The show's comments, oldest first, each as "uid>to_uid:text" ("uid:text" when no reply). */
	public static List<String> comments(MiliServer s, long showId) {
		synchronized (s.db) {
			return Seed.describe(s.db.shows.get(showId).comments);
		}
	}

	/** The pictures of this user's newest show, in their order. */
	public static List<String> pics(MiliServer s, long uid) {
		synchronized (s.db) {
			List<String> l = new ArrayList<String>();
			for (Store.Show sh : s.db.shows.values())
				if (sh.uid == uid)
					l = new ArrayList<String>(sh.pics);
			return l;
		}
	}

	/** The shares recorded for this user, each as "kind:id:site_ids". */
	public static List<String> shares(MiliServer s, long uid) {
		synchronized (s.db) {
			List<String> l = new ArrayList<String>();
			for (com.alibaba.fastjson.JSONObject o : s.db.shares)
				if (o.getLongValue("user_id") == uid)
					l.add(o.getString("kind") + ":" + o.get("id") + ":" + o.getString("site_ids"));
			return l;
		}
	}
}
