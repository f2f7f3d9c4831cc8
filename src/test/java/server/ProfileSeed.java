package server;

import java.util.ArrayList;
import java.util.List;

import server.Store.User;

/** Test side of the replacement server for profiles and the social graph: other users and what the server stored. */
public final class ProfileSeed {
	private ProfileSeed() {
	}

	static User u(MiliServer s, long uid) {
		return s.db.users.get(uid);
	}

	/** A new user of this nickname, living in this city ("" for none). */
	public static long user(MiliServer s, String nick, String city) {
		synchronized (s.db) {
			User u = s.db.newUser(nick);
			u.city = city;
			return u.id;
		}
	}

	public static void city(MiliServer s, long uid, String city) {
		synchronized (s.db) {
			u(s, uid).city = city;
		}
	}

	/** How many other users live in this user's city. */
	public static int sameCity(MiliServer s, long uid) {
		synchronized (s.db) {
			Req r = new Req();
			r.db = s.db;
			return UserApi.sameCity(r, u(s, uid)).size();
		}
	}

	public static void follow(MiliServer s, long uid, long other) {
		synchronized (s.db) {
			u(s, uid).follows.add(other);
		}
	}

	public static boolean follows(MiliServer s, long uid, long other) {
		synchronized (s.db) {
			return u(s, uid).follows.contains(other);
		}
	}

	public static void block(MiliServer s, long uid, long other) {
		synchronized (s.db) {
			u(s, uid).black.add(other);
		}
	}

	public static List<Long> blacklist(MiliServer s, long uid) {
		synchronized (s.db) {
			return new ArrayList<Long>(u(s, uid).black);
		}
	}

	public static void agePrivacy(MiliServer s, long uid) {
		synchronized (s.db) {
			u(s, uid).agePrivacy = 1;
		}
	}

	public static void work(MiliServer s, long uid, String address, String org) {
		synchronized (s.db) {
			u(s, uid).address = address;
			u(s, uid).org = org;
		}
	}

	public static void forbid(MiliServer s, long uid) {
		synchronized (s.db) {
			u(s, uid).forbidden = true;
		}
	}

	public static void badge(MiliServer s, long uid, int badgeId) {
		synchronized (s.db) {
			s.db.award(u(s, uid), badgeId);
		}
	}

	public static void bind(MiliServer s, long uid, int site, String siteUid) {
		synchronized (s.db) {
			u(s, uid).sns.put(site, Shapes.obj("site_user_id", siteUid, "access_token", "t", "expires_time", Store.now() + 86400));
		}
	}

	/** The user's friends on a site, as the site would hand them over. */
	public static void siteFriends(MiliServer s, long uid, int site, String... identities) {
		synchronized (s.db) {
			s.db.siteFriends.put(site + ":" + u(s, uid).sns.get(site).getString("site_user_id"), java.util.Arrays.asList(identities));
		}
	}

	public static void mobile(MiliServer s, long uid, String mobile) {
		synchronized (s.db) {
			u(s, uid).mobile = mobile;
		}
	}

	/** An item of this owner in this state (1 on sale, 0 failed: ended with no bid, 2 sold: a deal waiting for receipt); returns its id. */
	public static long item(MiliServer s, long owner, String name, int status) {
		synchronized (s.db) {
			Store.Item it = new Store.Item();
			it.id = s.db.id();
			it.owner = owner;
			it.name = name;
			it.startPrice = 10;
			it.status = status == 1 ? 1 : 2;
			it.endTime = Store.now() + (status == 1 ? 86400 : -60);
			if (status == 2) {
				Store.Deal d = new Store.Deal();
				d.status = 2;
				it.deals.add(d);
			}
			it.pics.add(s.db.savePic(Store.GREY_PNG));
			s.db.items.put(it.id, it);
			return it.id;
		}
	}

	/** A bid of this user through the server's own bid path (its mili reserved, an outbid leader refunded). */
	public static void bid(MiliServer s, long uid, long oid, int price) {
		synchronized (s.db) {
			Req r = new Req();
			r.db = s.db;
			r.host = s.getBaseUrl().substring(7);
			r.session = s.db.newSession(u(s, uid));
			r.params.put("object_id", String.valueOf(oid));
			r.params.put("bid_price", String.valueOf(price));
			ObjectApi.object_bid(r);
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

	public static String inviteCode(MiliServer s, long uid) {
		synchronized (s.db) {
			return u(s, uid).inviteCode;
		}
	}

	public static long invitedBy(MiliServer s, long uid) {
		synchronized (s.db) {
			return u(s, uid).invitedBy;
		}
	}

	/** A daily-login streak that broke yesterday (the next check-in starts over). */
	public static void breakStreak(MiliServer s, long uid) {
		synchronized (s.db) {
			u(s, uid).breaked = 1;
		}
	}

	public static int breaked(MiliServer s, long uid) {
		synchronized (s.db) {
			return u(s, uid).breaked;
		}
	}

	/** The sites bound to the user. */
	public static List<Integer> sites(MiliServer s, long uid) {
		synchronized (s.db) {
			return new ArrayList<Integer>(u(s, uid).sns.keySet());
		}
	}

	public static int contactEnabled(MiliServer s, long uid) {
		synchronized (s.db) {
			return u(s, uid).settings.getJSONObject("contact").getIntValue("enabled");
		}
	}

	/** The user's fields as "nick|gender|career|sign|resident|birthday|age_privacy". */
	public static String info(MiliServer s, long uid) {
		synchronized (s.db) {
			User u = u(s, uid);
			return u.nick + "|" + u.gender + "|" + u.career + "|" + u.sign + "|" + u.resident + "|" + u.birthday + "|" + u.agePrivacy;
		}
	}

	public static long birthday(MiliServer s, long uid) {
		synchronized (s.db) {
			return u(s, uid).birthday;
		}
	}

	public static List<Long> logos(MiliServer s, long uid) {
		synchronized (s.db) {
			List<Long> l = new ArrayList<Long>();
			for (long[] g : u(s, uid).logos)
				l.add(g[0]);
			return l;
		}
	}

	public static long addLogo(MiliServer s, long uid) {
		synchronized (s.db) {
			long id = s.db.id();
			u(s, uid).addLogo(id, s.db.savePic(Store.GREY_PNG));
			return id;
		}
	}

	/** The ledger's rows, newest first, as "mili:subject". */
	public static List<String> ledger(MiliServer s, long uid) {
		synchronized (s.db) {
			List<String> l = new ArrayList<String>();
			for (com.alibaba.fastjson.JSONObject e : u(s, uid).ledger)
				l.add(e.getIntValue("mili") + ":" + e.getString("subject"));
			return l;
		}
	}
}
