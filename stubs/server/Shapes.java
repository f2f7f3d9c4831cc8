// Replacement for the app's backend server (stand-in written from the app's callers): the JSON shapes the app's models read.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import server.Store.Bid;
import server.Store.Comment;
import server.Store.Deal;
import server.Store.Item;
import server.Store.Show;
import server.Store.User;

/** Builders for the shared reply shapes; URLs are made from the host the client reached. */
class Shapes {

	static JSONObject obj(Object... kv) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i + 1 < kv.length; i += 2)
			o.put((String) kv[i], kv[i + 1]);
		return o;
	}

	/** Rich text: one plain-text segment. */
	static JSONArray rich(String text) {
		JSONArray a = new JSONArray();
		a.add(obj("t", 8, "c", text == null ? "" : text));
		return a;
	}

	static String picUrl(Req r, String pic) {
		return r.base() + "/pic/" + r.db.picName(pic);
	}

	static JSONArray pics(Req r, List<String> pics) {
		JSONArray a = new JSONArray();
		for (String p : pics)
			a.add(obj("url", picUrl(r, p), "imgstr", p));
		return a;
	}

	/** A page of a list, paged by start offset: token is a string so the app sends &token=&start=. */
	static JSONObject page(Req r, List<?> all, int defNum) {
		int start = Math.max(0, r.i("start", 0)), num = r.pageSize(defNum);
		int end = Math.min(all.size(), start + num);
		JSONObject d = obj("list", new JSONArray(start < end ? new ArrayList<Object>(all.subList(start, end)) : new ArrayList<Object>()));
		d.put("has_more", end < all.size() ? 1 : 0);
		d.put("token", "p");
		return d;
	}

	static JSONObject user(Req r, User u) {
		return obj("user_id", u.id, "nick", u.nick, "nick_x", rich(u.nick), "logo", picUrl(r, u.logo()), "gender", u.gender);
	}

	/** -1 none, 0 they follow me, 1 I follow them, 2 both, 3 I blocked them, 4 they blocked me. */
	static int relation(User me, User u) {
		if (me == null || me.guest || me.id == u.id)
			return -1;
		if (me.black.contains(u.id))
			return 3;
		if (u.black.contains(me.id))
			return 4;
		boolean a = me.follows.contains(u.id), b = u.follows.contains(me.id);
		return a && b ? 2 : a ? 1 : b ? 0 : -1;
	}

	/** The four rating counters: star sums and counts, as seller and as buyer. */
	static void judges(Req r, User u, JSONObject o) {
		int sg = 0, sn = 0, bg = 0, bn = 0;
		for (Item it : r.db.items.values())
			for (JSONObject j : it.judges)
				if (j.getLongValue("to_user_id") == u.id) {
					if (it.owner == u.id) {
						sg += j.getIntValue("star");
						sn++;
					} else {
						bg += j.getIntValue("star");
						bn++;
					}
				}
		o.put("seller_judge_good_num", sg);
		o.put("seller_judge_num", sn);
		o.put("buyer_judge_good_num", bg);
		o.put("buyer_judge_num", bn);
	}

	static JSONObject seller(Req r, User u) {
		JSONObject o = user(r, u);
		o.put("sign", u.sign);
		o.put("is_brand", 0);
		o.put("is_talented", 0);
		judges(r, u, o);
		int sended = 0;
		for (Item it : r.db.items.values())
			if (it.owner == u.id && !it.deleted)
				sended++;
		o.put("sended_num", sended);
		return o;
	}

	static JSONObject basic(Req r, User u) {
		User me = r.viewer();
		JSONObject o = user(r, u);
		JSONArray logos = new JSONArray();
		for (long[] l : u.logos)
			logos.add(obj("logo_id", l[0], "logo", picUrl(r, u.logoPics.get(l[0]))));
		o.put("logo_list", logos);
		o.put("is_brand", 0);
		o.put("is_talented", 0);
		o.put("is_vendor", u.vendor);
		o.put("mili", u.mili);
		o.put("distance", distance(r, u.x, u.y));
		o.put("sign", u.sign);
		o.put("relation", relation(me, u));
		o.put("is_forbidden", u.forbidden ? 1 : 0);
		judges(r, u, o);
		int succ = 0;
		for (Item it : r.db.items.values())
			if (it.deal(u.id) != null)
				succ++;
		o.put("bid_succ_num", succ);
		o.put("resident", u.resident);
		o.put("address", u.address);
		o.put("orgnization", u.org);
		o.put("career", u.career);
		o.put("age", u.birthday == 0 ? 0 : (int) ((Store.now() - u.birthday) / (365.25 * 86400)));
		o.put("age_privacy", u.agePrivacy);
		o.put("birthday", u.birthday);
		o.put("join_time", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(u.joinTime * 1000)));
		o.put("is_info_complete", u.step == 0 && u.sign.length() > 0 && u.career.length() > 0 ? 1 : 0);
		return o;
	}

	/** The viewer's place: the request's location JSON or lng/lat, else where the user last was. */
	static double[] here(Req r) {
		JSONObject loc = r.json("location");
		if (loc != null && loc.getDoubleValue("x") != 0)
			return new double[] { loc.getDoubleValue("x"), loc.getDoubleValue("y") };
		if (r.has("lng"))
			return new double[] { r.dbl("lng"), r.dbl("lat") };
		User me = r.viewer();
		if (me != null && me.x != 0)
			return new double[] { me.x, me.y };
		return null;
	}

	static double metres(double[] a, double x, double y) {
		if (a == null || x == 0 && y == 0)
			return -1;
		double k = Math.PI / 180, dx = (x - a[0]) * k * Math.cos(y * k), dy = (y - a[1]) * k;
		return Math.sqrt(dx * dx + dy * dy) * 6371000;
	}

	static String distance(Req r, double x, double y) {
		double m = metres(here(r), x, y);
		if (m < 0)
			return "";
		return m < 1000 ? ((int) m) + "m" : String.format("%.1fkm", m / 1000);
	}

	static int price(Item it) {
		List<Bid> l = it.ranking();
		return l.isEmpty() ? it.startPrice : l.get(0).price;
	}

	static User winner(Req r, Item it) {
		User me = r.viewer();
		Deal d = me != null ? it.deal(me.id) : null;
		if (d == null && !it.deals.isEmpty())
			d = it.deals.get(0);
		return d == null ? null : r.db.users.get(d.buyer);
	}

	static JSONObject itemEntry(Req r, Item it) {
		JSONObject o = obj("object_id", it.id, "user_id", it.owner, "name", rich(it.name), "origin_name", it.name);
		o.put("pic_list", pics(r, it.pics));
		o.put("category_id", it.category);
		o.put("poi_name", it.location.getString("name") == null ? "" : it.location.getString("name"));
		o.put("distance", distance(r, it.x, it.y));
		o.put("end_time", it.endTime);
		o.put("bid_price", price(it));
		o.put("stock", it.stock);
		o.put("is_official", 0);
		User w = winner(r, it);
		o.put("to_user_name", w == null ? "" : w.nick);
		o.put("follow_num", it.followers.size());
		o.put("bid_num", it.bids.size());
		o.put("privately", it.privately);
		o.put("status", status(r, it));
		o.put("created_at", it.createdAt);
		return o;
	}

	/** The item's state as this viewer sees it: a winner sees their own deal. */
	static int status(Req r, Item it) {
		User me = r.viewer();
		Deal d = me != null ? it.deal(me.id) : null;
		if (d == null && !it.deals.isEmpty())
			d = it.deals.get(0);
		return d == null ? it.status : d.status;
	}

	static JSONObject bidPreview(Req r, Bid b) {
		User u = r.db.users.get(b.uid);
		return obj("user_id", u.id, "logo", picUrl(r, u.logo()), "nick", u.nick, "bid_price", b.price);
	}

	static JSONObject bidInfo(Req r, Item it) {
		List<Bid> rank = it.ranking();
		JSONArray list = new JSONArray(), extra = new JSONArray();
		for (int i = 0; i < rank.size() && i < 10; i++)
			(i < it.stock || list.isEmpty() ? list : extra).add(bidPreview(r, rank.get(i)));
		return obj("list", list, "extra_list", extra, "num", it.bids.size());
	}

	static JSONObject itemDetail(Req r, Item it) {
		User me = r.viewer();
		JSONObject o = itemEntry(r, it);
		o.put("is_mine", me != null && me.id == it.owner ? 1 : 0);
		o.put("start_price", it.startPrice);
		o.put("expected_price", it.expectedPrice);
		o.put("bid_days", it.bidDays);
		o.put("auto_rebid", it.autoRebid);
		o.put("mail", it.mail);
		o.put("mail_remark", it.mailRemark);
		o.put("distance_limit", it.distanceLimit);
		o.put("description", rich(it.description));
		o.put("category_info", obj("category_id", it.category, "name", Store.CATEGORIES[it.category], "logo", picUrl(r, "cat_" + it.category)));
		JSONObject loc = new JSONObject(true);
		loc.putAll(it.location);
		loc.put("circle_id", it.circleId);
		o.put("location", loc);
		o.put("circle_info", obj("circle_id", it.circleId));
		o.put("is_followed", me != null && it.followers.contains(me.id) ? 1 : 0);
		o.put("comment_num", it.comments.size());
		JSONArray comments = new JSONArray();
		for (int i = Math.max(0, it.comments.size() - 20); i < it.comments.size(); i++)
			comments.add(comment(r, it.comments.get(i)));
		o.put("comment_list", comments);
		JSONObject bi = bidInfo(r, it);
		o.put("bid_list", bi.get("list"));
		o.put("extra_bid_list", bi.get("extra_list"));
		if (me != null) {
			List<Bid> rank = it.ranking();
			for (int i = 0; i < rank.size(); i++)
				if (rank.get(i).uid == me.id)
					o.put("my_bid", obj("price", rank.get(i).price, "rank", i + 1, "user_info", user(r, me)));
		}
		o.put("user_info", seller(r, r.db.users.get(it.owner)));
		User w = winner(r, it);
		if (w != null) {
			o.put("to_user_info", user(r, w));
			Deal d = it.deal(w.id);
			o.put("transaction_desc", rich(w.nick + " 以 " + d.price + " 米粒拍得"));
			o.put("retrieve_ended", d.retrieveEnded);
			o.put("with_returned", d.withReturned);
			o.put("bid_price", d.price);
			JSONArray jl = new JSONArray();
			for (JSONObject j : it.judges)
				if (j.getLongValue("user_id") == w.id || j.getLongValue("to_user_id") == w.id)
					jl.add(j);
			o.put("judge_list", jl);
			o.put("can_modify_judge", canModifyJudge(jl, me));
		}
		JSONArray rel = new JSONArray();
		for (Item other : r.db.items.values())
			if (other.owner == it.owner && other.id != it.id && !other.deleted && other.status == 1 && rel.size() < 3)
				rel.add(itemEntry(r, other));
		o.put("relative", rel);
		return o;
	}

	/** 1 while the viewer's own rating among these may still be changed (once). */
	static int canModifyJudge(JSONArray judges, User me) {
		for (Object j : judges)
			if (me != null && ((JSONObject) j).getLongValue("user_id") == me.id)
				return 1 - ((JSONObject) j).getIntValue("modified");
		return 0;
	}

	static JSONObject comment(Req r, Comment c) {
		User u = r.db.users.get(c.uid);
		JSONObject o = obj("comment_id", c.id, "user_id", c.uid, "user_info", user(r, u), "content_rich", mentions(r, c.text), "content", mentions(r, c.text),
				"created_at", c.at);
		if (c.toUid > 0) {
			o.put("to_user_id", c.toUid);
			o.put("to_user_info", user(r, r.db.users.get(c.toUid)));
		}
		return o;
	}

	/** Text with "@nick " mentions of known users turned into @user segments. */
	static JSONArray mentions(Req r, String text) {
		JSONArray a = new JSONArray();
		StringBuilder plain = new StringBuilder();
		for (String word : text.split("(?<= )|(?= )")) {
			User u = word.startsWith("@") ? byNick(r, word.substring(1)) : null;
			if (u == null) {
				plain.append(word);
				continue;
			}
			if (plain.length() > 0)
				a.add(obj("t", 8, "c", plain.toString()));
			plain.setLength(0);
			a.add(obj("t", 10, "c", word, "e", obj("user_id", u.id, "gender", u.gender)));
		}
		if (plain.length() > 0 || a.isEmpty())
			a.add(obj("t", 8, "c", plain.toString()));
		return a;
	}

	static User byNick(Req r, String nick) {
		for (User u : r.db.users.values())
			if (!u.guest && u.nick.equals(nick))
				return u;
		return null;
	}

	/** A top-level comment (no toUid) is addressed to the show's owner; the row names only a reply's addressee. */
	static JSONObject showComment(Req r, Show s, Comment c) {
		User u = r.db.users.get(c.uid), to = r.db.users.get(c.toUid > 0 ? c.toUid : s.uid);
		// The row shows only the content: it opens with who wrote it (and to whom).
		JSONArray content = new JSONArray();
		content.add(obj("t", 10, "c", u.nick, "e", obj("user_id", u.id, "gender", u.gender)));
		JSONObject o = obj("comment_id", c.id, "content", content, "user_info", obj("user_id", u.id, "nick", u.nick, "logo", picUrl(r, u.logo())),
				"created_at", c.at);
		if (c.toUid > 0) {
			content.add(obj("t", 8, "c", " 回复 "));
			content.add(obj("t", 10, "c", to.nick, "e", obj("user_id", to.id, "gender", to.gender)));
		}
		o.put("to_user_id", to.id);
		o.put("to_user_info", obj("nick", to.nick));
		content.add(obj("t", 8, "c", "："));
		content.addAll(mentions(r, c.text));
		return o;
	}

	static JSONObject showJudge(Req r, Show s) {
		User me = r.viewer();
		if (s.likes.isEmpty())
			return new JSONObject();
		StringBuilder names = new StringBuilder();
		for (Long uid : s.likes)
			names.append(names.length() > 0 ? "、" : "").append(r.db.users.get(uid).nick);
		return obj("judged", me != null && s.likes.contains(me.id) ? 1 : 0, "description", rich(names + " 觉得很赞"));
	}

	/** Comments older than the cursor (a comment id; none = newest), ascending; show: the show's they are, null for an item's. */
	static JSONObject commentPage(Req r, List<Comment> all, Show show, long cursor, int num) {
		List<Comment> older = new ArrayList<Comment>();
		for (Comment c : all)
			if (cursor <= 0 || c.id < cursor)
				older.add(c);
		int from = Math.max(0, older.size() - num);
		JSONArray list = new JSONArray();
		for (Comment c : older.subList(from, older.size()))
			list.add(show != null ? showComment(r, show, c) : comment(r, c));
		return obj("list", list, "has_more", from > 0 ? 1 : 0, "last_stamp", from < older.size() ? older.get(from).id : 0);
	}

	static JSONObject show(Req r, Show s) {
		User u = r.db.users.get(s.uid);
		JSONObject o = obj("show_id", s.id, "user_id", s.uid, "user_info", user(r, u), "description", rich(s.description));
		o.put("pic_list", pics(r, s.pics));
		o.put("created_at", s.at);
		o.put("judge", showJudge(r, s));
		o.put("comment_list", commentPage(r, s.comments, s, 0, 3));
		return o;
	}
}
