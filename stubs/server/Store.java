// Replacement for the app's backend server (stand-in written from the app's callers): the data, kept in memory.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Everything the server keeps; every access runs under this object's lock. */
class Store {
	/** Lifetime of an access token; a call with an older one gets 100115 and the app refreshes. */
	static long tokenLifeMs = 30L * 24 * 3600 * 1000;
	static final long SERVICE_UID = 1879055199L;
	static final byte[] GREY_PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAEAAAABACAIAAAAlC+aJAAAATElEQVR42u3PMQ0AAAwDoPr3WC+VsHsJOCB9LgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgIClwHG2HJobrTcqgAAAABJRU5ErkJggg==");
	static final String[] CATEGORIES = { "其他", "数码", "手机", "电脑", "相机", "家电", "女装", "男装", "鞋包", "配饰", "美妆", "母婴", "玩具", "图书",
			"音像", "运动", "户外", "乐器", "家居", "厨具", "食品", "宠物", "收藏", "票券", "交通工具", "办公", "服务" };

	final SecureRandom random = new SecureRandom();
	long nextId = 10001;
	final Map<Long, User> users = new LinkedHashMap<Long, User>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final Map<String, byte[]> pics = new HashMap<String, byte[]>();
	final Map<Long, Item> items = new LinkedHashMap<Long, Item>();
	final List<Notice> notices = new ArrayList<Notice>();
	final List<Message> messages = new ArrayList<Message>();
	final Map<Long, Show> shows = new LinkedHashMap<Long, Show>();
	final Map<Long, Circle> circles = new LinkedHashMap<Long, Circle>();
	final List<Poi> pois = new ArrayList<Poi>();
	final List<JSONObject> badges = new ArrayList<JSONObject>();
	final List<JSONObject> posters = new ArrayList<JSONObject>();
	/** The hot tab's banners: {type 0 item | 1 web, pic, url, object_id, user_id}. */
	final List<JSONObject> banners = new ArrayList<JSONObject>();
	final Map<String, PollClient> polls = new HashMap<String, PollClient>();
	final List<JSONObject> devices = new ArrayList<JSONObject>();
	final List<JSONObject> shares = new ArrayList<JSONObject>();
	/** Friend lists on the SNS sites, "site:site_user_id" to the friends' site_user_ids. */
	final Map<String, List<String>> siteFriends = new HashMap<String, List<String>>();
	final List<JSONObject> feedback = new ArrayList<JSONObject>();
	final JSONObject version = new JSONObject();
	/** The title-bar link of the earn page (type 1) and the invite page (type 2): type to {title, link}. */
	final Map<Integer, JSONObject> titleSettings = new HashMap<Integer, JSONObject>();
	/** host:port of the long-poll listener (MiliServer.poll). */
	String pollHost;
	/** Files served under /download/ (the update's APK). */
	final Map<String, byte[]> downloads = new HashMap<String, byte[]>();

	Store() {
		pics.put("default.png", GREY_PNG);
		for (int i = 0; i < CATEGORIES.length; i++)
			pics.put("cat_" + i + ".png", GREY_PNG);
		User service = new User(SERVICE_UID, "米粒客服");
		service.step = 0;
		users.put(SERVICE_UID, service);
		String[][] poi = { { "国贸", "office", "116.4612", "39.9093", "朝阳区建国门外大街1号" }, { "三里屯", "public", "116.4551", "39.9375", "朝阳区三里屯路" },
				{ "中关村", "office", "116.3160", "39.9837", "海淀区中关村大街" }, { "北京大学", "school", "116.3105", "39.9929", "海淀区颐和园路5号" },
				{ "望京西园", "subdistrict", "116.4693", "39.9971", "朝阳区望京" }, { "天安门", "public", "116.3975", "39.9087", "东城区长安街" } };
		for (String[] p : poi) {
			Poi o = new Poi();
			o.id = "poi" + id();
			o.name = p[0];
			o.type = p[1];
			o.x = Double.parseDouble(p[2]);
			o.y = Double.parseDouble(p[3]);
			o.address = p[4];
			pois.add(o);
		}
		String[][] badge = { { "初次发布", "发布第一件宝贝" }, { "初次成交", "第一次拍到宝贝" }, { "晒单达人", "第一次晒单" } };
		for (int i = 0; i < badge.length; i++) {
			JSONObject b = new JSONObject(true);
			b.put("badge_id", i + 1);
			b.put("name", badge[i][0]);
			b.put("description", badge[i][1]);
			badges.add(b);
		}
		JSONObject poster = new JSONObject(true);
		poster.put("poster_id", 1);
		poster.put("start_time", now() - 86400);
		poster.put("end_time", now() + 365 * 86400);
		poster.put("src", "default.png");
		posters.add(poster);
		version.put("version_code", 0);
		version.put("version", "1.0.0");
		version.put("url", "");
	}

	/** Seconds added to the server's clock (tests move time forward to end auctions). */
	static long clockSkew;

	static long now() {
		return System.currentTimeMillis() / 1000 + clockSkew;
	}

	synchronized long id() {
		return nextId++;
	}

	String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x));
		return sb.toString();
	}

	User user(long uid) {
		User u = users.get(uid);
		if (u == null || u.guest)
			throw new Req.Fail(200903, "用户不存在");
		return u;
	}

	Item item(long oid) {
		Item it = items.get(oid);
		if (it == null || it.deleted)
			throw new Req.Fail(200106, "宝贝已删除");
		return it;
	}

	Session newSession(User u) {
		Session s = new Session();
		s.token = token(16);
		s.secret = token(16);
		s.refresh = token(16);
		s.user = u;
		s.expires = System.currentTimeMillis() + tokenLifeMs;
		sessions.put(s.token, s);
		return s;
	}

	User newUser(String nick) {
		User u = new User(id(), nick);
		users.put(u.id, u);
		u.inviteCode = "M" + u.id;
		ledger(u, 100, "注册奖励", null);
		return u;
	}

	/** Stores an uploaded picture; the token goes back in later requests, the file is served under /pic/. */
	String savePic(byte[] data) {
		String s = "p" + id() + token(4);
		pics.put(s + picType(data), data);
		return s;
	}

	/** A picture's file type, as its first bytes tell: ".jpg" for JPEG, else ".png". */
	static String picType(byte[] data) {
		return data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 ? ".jpg" : ".png";
	}

	/** The file name of a picture token, with its type. */
	String picName(String token) {
		return pics.containsKey(token + ".jpg") ? token + ".jpg" : token + ".png";
	}

	/** /pic/<name>, with the list's width variants <stem>_w<N>.<ext> served from the original. */
	Req.Raw picture(String name) {
		byte[] b = pics.get(name.replaceAll("_w\\d+(\\.[^.]*)$", "$1"));
		return b == null ? Req.Raw.status(404) : Req.Raw.bytes(name.endsWith(".jpg") ? "image/jpeg" : "image/png", b);
	}

	/** The city of the nearest known place within 50 km, else "". */
	String cityAt(double x, double y) {
		for (Poi p : pois)
			if (Shapes.metres(new double[] { x, y }, p.x, p.y) >= 0 && Shapes.metres(new double[] { x, y }, p.x, p.y) < 50000)
				return p.city;
		return "";
	}

	/** A user's place, from the app's location fix. */
	void place(User u, double x, double y) {
		if (x == 0 && y == 0)
			return;
		u.x = x;
		u.y = y;
		u.city = cityAt(x, y);
	}

	void ledger(User u, int delta, String subject, JSONObject meta) {
		u.mili += delta;
		JSONObject e = new JSONObject(true);
		e.put("mili", delta);
		e.put("subject", subject);
		e.put("created_at", now());
		e.put("meta", meta == null ? new JSONObject() : meta);
		u.ledger.add(0, e);
	}

	/** A notice for one user in one category of the message centre. */
	void notify(long uid, String cat, JSONObject payload) {
		Notice n = new Notice();
		n.id = id();
		n.uid = uid;
		n.cat = cat;
		n.payload = payload;
		payload.put("created_at", now());
		notices.add(n);
	}

	JSONObject counters(User u) {
		JSONObject c = new JSONObject(true);
		for (String k : new String[] { "notification", "send", "bid", "follow", "comment", "show" })
			c.put(k, 0);
		for (Notice n : notices)
			if (n.uid == u.id && !n.read)
				c.put(n.cat, c.getIntValue(n.cat) + 1);
		int unread = 0;
		for (Message m : messages)
			if (m.to == u.id && m.status < 3)
				unread++;
		c.put("message", unread);
		return c;
	}

	void award(User u, int badgeId) {
		if (u.badges.containsKey(badgeId))
			return;
		u.badges.put(badgeId, now());
		JSONObject n = new JSONObject(true);
		n.put("type", 7);
		n.put("badge_id", badgeId);
		notify(u.id, "notification", n);
	}

	/**
	 * Ends the auctions whose time is up: the top bidders (one per stock) win, their mili stays
	 * reserved. One that nobody bid on ends too (status 2, no winner), for its owner to republish.
	 */
	void settle() {
		long now = now();
		for (Item it : items.values()) {
			if (it.deleted || it.status != 1 || it.endTime > now)
				continue;
			List<Bid> top = it.leaders();
			if (top.isEmpty() && it.autoRebid == 1) {
				it.endTime = now + it.bidDays * 86400L;
				continue;
			}
			it.status = 2;
			for (Bid b : top) {
				Deal d = new Deal();
				d.buyer = b.uid;
				d.price = b.price;
				d.status = 2;
				it.deals.add(d);
				award(users.get(b.uid), 2);
				JSONObject won = new JSONObject(true);
				won.put("type", 11);
				won.put("object_id", it.id);
				won.put("text", "恭喜你拍到了「" + it.name + "」，成交价 " + b.price + " 米粒");
				notify(b.uid, "notification", won);
			}
			JSONObject n = new JSONObject(true);
			n.put("object_id", it.id);
			n.put("ended", 1);
			notify(it.owner, "send", n);
			event(it.id, statusEvent(it));
		}
	}

	JSONObject statusEvent(Item it) {
		JSONObject o = new JSONObject(true);
		o.put("object_id", it.id);
		JSONObject st = new JSONObject();
		st.put("status", it.status);
		o.put("status", st);
		return o;
	}

	/** Queues an object-channel event for every poll client watching the item. */
	void event(long oid, JSONObject o) {
		for (PollClient c : polls.values())
			if (c.watching.contains(oid)) {
				JSONObject info = new JSONObject(true);
				info.put("c", "mo.mili.object");
				info.put("o", o);
				c.events.add(info);
			}
		notifyAll();
	}

	/** Queues a chat message for the recipient's message-channel clients. */
	void chatEvent(long uid, JSONObject chatMessage) {
		for (PollClient c : polls.values())
			if (c.uid == uid && c.chat)
				c.events.add(chatMessage);
		notifyAll();
	}

	static class User {
		final long id;
		String nick, sign = "", resident = "", address = "", org = "", career = "", mobile, pendingMobile, code, inviteCode, bindKey, city = "";
		int gender, agePrivacy, mili, step = 1, streak, breaked;
		long birthday, joinTime = now(), invitedBy, lastDay;
		boolean guest, vendor, forbidden;
		double x, y;
		List<long[]> logos = new ArrayList<long[]>();
		Map<Long, String> logoPics = new HashMap<Long, String>();
		Set<Long> follows = new LinkedHashSet<Long>(), black = new LinkedHashSet<Long>(), favs = new LinkedHashSet<Long>();
		Map<Integer, JSONObject> sns = new LinkedHashMap<Integer, JSONObject>();
		Map<Integer, Long> badges = new LinkedHashMap<Integer, Long>();
		JSONObject settings = JSONObject.parseObject(
				"{\"push\":{\"send\":1,\"bid\":1,\"notification\":1,\"comment\":1,\"message\":1,\"timeup\":1},\"contact\":{\"enabled\":0}}");
		List<JSONObject> ledger = new ArrayList<JSONObject>();

		User(long id, String nick) {
			this.id = id;
			this.nick = nick;
		}

		/** The current avatar's picture token (first of the sorted logos). */
		String logo() {
			return logos.isEmpty() ? "default" : logoPics.get(logos.get(0)[0]);
		}

		void addLogo(long logoId, String pic) {
			logoPics.put(logoId, pic);
			logos.add(0, new long[] { logoId });
		}
	}

	static class Session {
		String token, secret, refresh;
		User user;
		long expires;
	}

	static class Item {
		long id, owner, circleId = -1, createdAt = now(), endTime;
		String name = "", description = "", mailRemark = "";
		int category, startPrice, expectedPrice, price, bidDays = 1, autoRebid, mail, distanceLimit, stock = 1, status = 1, privately = -1;
		boolean deleted;
		JSONObject location = new JSONObject();
		double x, y;
		List<String> pics = new ArrayList<String>();
		List<Bid> bids = new ArrayList<Bid>();
		List<Comment> comments = new ArrayList<Comment>();
		Set<Long> followers = new LinkedHashSet<Long>();
		List<Deal> deals = new ArrayList<Deal>();
		List<JSONObject> judges = new ArrayList<JSONObject>();

		/** Each bidder's highest bid, highest first; the first `stock` of them lead. */
		List<Bid> ranking() {
			Map<Long, Bid> best = new LinkedHashMap<Long, Bid>();
			for (Bid b : bids)
				if (!best.containsKey(b.uid) || best.get(b.uid).price < b.price)
					best.put(b.uid, b);
			List<Bid> l = new ArrayList<Bid>(best.values());
			Collections.sort(l, new Comparator<Bid>() {
				public int compare(Bid a, Bid b) {
					return a.price != b.price ? b.price - a.price : Long.compare(a.at, b.at);
				}
			});
			return l;
		}

		List<Bid> leaders() {
			List<Bid> l = ranking();
			return l.size() > stock ? new ArrayList<Bid>(l.subList(0, stock)) : l;
		}

		Deal deal(long uid) {
			for (Deal d : deals)
				if (d.buyer == uid)
					return d;
			return null;
		}
	}

	static class Bid {
		long uid, at = now();
		int price, n;
	}

	/** One winner's deal: status 2-9 as the item page names them, the refund request and the return proof. */
	static class Deal {
		long buyer;
		int price, status, retrievePrice, reason, withReturned, retrieveEnded;
		/** The reserved price went to the seller (on receipt, or what an agreed refund leaves). */
		boolean paid;
		String description = "", returnDescription;
		List<String> pics = new ArrayList<String>(), returnPics = new ArrayList<String>();
	}

	static class Comment {
		long id, uid, toUid, at = now();
		String text;
	}

	static class Show {
		long id, uid, at = now();
		String description;
		List<String> pics = new ArrayList<String>();
		List<Comment> comments = new ArrayList<Comment>();
		Set<Long> likes = new LinkedHashSet<Long>();
	}

	static class Notice {
		long id, uid;
		String cat;
		JSONObject payload;
		boolean read;
	}

	static class Message {
		long id, from, to, at = now();
		int status = 1;
		JSONObject content;
	}

	static class Circle {
		long id, owner;
		String name;
		JSONArray labels = new JSONArray();
		JSONObject position;
	}

	static class Poi {
		String id, name, type, address, city = "北京";
		double x, y;
	}

	/** One long-poll client (a cookie): its events, numbered by its own seq. */
	static class PollClient {
		String key, owner;
		long uid;
		boolean chat;
		Set<Long> watching = new LinkedHashSet<Long>();
		List<JSONObject> events = new ArrayList<JSONObject>();
	}
}
