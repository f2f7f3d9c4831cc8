// Replacement for the app's backend server (stand-in written from the app's callers): shows, notifications, chat, long-poll, places, circles, common.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import server.Store.Circle;
import server.Store.Comment;
import server.Store.Item;
import server.Store.Message;
import server.Store.Notice;
import server.Store.PollClient;
import server.Store.Poi;
import server.Store.Show;
import server.Store.User;

import static server.Shapes.obj;

/** /show/*, /notification/*, /message/*, the long-poll /k/, /lbs/*, /circle/*, /common/*. */
class MoreApi {

	/** How long a long-poll is held before the "refresh" answer (the app's read timeout is 62 s). */
	static long pollHoldMs = 25000;

	// ---- shows

	static Show show(Req r) {
		Show s = r.db.shows.get(r.num("show_id", 0));
		if (s == null)
			throw new Req.Fail(200202, "晒单已删除");
		return s;
	}

	static Object show_list(Req r) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		List<Show> all = new ArrayList<Show>(r.db.shows.values());
		Collections.reverse(all);
		for (Show s : all)
			l.add(Shapes.show(r, s));
		JSONObject page = Shapes.page(r, l, 10);
		int unread = 0;
		StringBuilder nicks = new StringBuilder();
		User me = r.viewer();
		for (Notice n : r.db.notices)
			if (me != null && n.uid == me.id && "show".equals(n.cat) && !n.read) {
				unread++;
				String nick = r.db.users.get(n.payload.getLongValue("user_id")).nick;
				if (nicks.indexOf(nick) < 0)
					nicks.append(nicks.length() > 0 ? "、" : "").append(nick);
			}
		page.put("extra", obj("notification", unread, "from_user_nicks", nicks.toString()));
		return page;
	}

	static Object show_info(Req r) {
		return Shapes.show(r, show(r));
	}

	static Object show_upload_pic(Req r) {
		return ObjectApi.object_upload_pic(r);
	}

	static Object show_add(Req r) {
		User me = r.me();
		Show s = new Show();
		s.uid = me.id;
		s.description = r.str("description");
		for (String p : r.str("pics").split(";"))
			if (p.trim().length() > 0)
				s.pics.add(p.trim());
		if (s.pics.isEmpty() && s.description.trim().length() == 0)
			throw new Req.Fail(1, "请添加图片或描述");
		s.id = r.db.id();
		r.db.shows.put(s.id, s);
		r.db.award(me, 3);
		if (r.has("site_ids"))
			UserApi.share(r, "show", s.id);
		return Shapes.show(r, s);
	}

	static Object show_comment(Req r) {
		User me = r.me();
		Show s = show(r);
		if (r.str("content").trim().length() == 0)
			throw new Req.Fail(1001, "请输入评论内容");
		Comment c = new Comment();
		c.id = r.db.id();
		c.uid = me.id;
		c.toUid = r.num("to_user_id", 0);
		if (c.toUid > 0)
			r.db.user(c.toUid);
		c.text = r.str("content");
		s.comments.add(c);
		// The show's owner and the addressee, each told once.
		for (long to : new long[] { s.uid, c.toUid == s.uid ? 0 : c.toUid })
			if (to > 0 && to != me.id)
				r.db.notify(to, "show", obj("user_id", me.id, "show_id", s.id, "comment_id", c.id, "text", c.text));
		return Shapes.showComment(r, s, c);
	}

	static Object show_comment_list(Req r) {
		Show s = show(r);
		return Shapes.commentPage(r, s.comments, s, r.num("last_stamp", 0), r.pageSize(10));
	}

	static Object show_judge(Req r) {
		User me = r.me();
		Show s = show(r);
		if (r.i("depreciate", 0) == 1)
			s.likes.remove(me.id);
		else if (s.likes.add(me.id) && s.uid != me.id)
			r.db.notify(s.uid, "show", obj("user_id", me.id, "show_id", s.id, "like", 1));
		return Shapes.showJudge(r, s);
	}

	static Object show_drop(Req r) {
		Show s = show(r);
		if (s.uid != r.me().id)
			throw new Req.Fail(200203, "只能删除自己的晒单");
		r.db.shows.remove(s.id);
		return null;
	}

	static Object show_share(Req r) {
		return UserApi.share(r, "show", show(r).id);
	}

	// ---- notifications

	static Object notification_info(Req r) {
		return r.db.counters(r.me());
	}

	/** A category's notices, newest first, in the shape its list reads; listing them clears the counter. */
	static Object notification_list(Req r) {
		User me = r.me();
		String type = r.has("type") ? r.str("type") : "notification";
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = r.db.notices.size() - 1; i >= 0; i--) {
			Notice n = r.db.notices.get(i);
			if (n.uid != me.id || !type.equals(n.cat))
				continue;
			JSONObject o = notice(r, n);
			if (o != null)
				l.add(o);
			n.read = true;
		}
		return Shapes.page(r, l, 30);
	}

	static JSONObject objectInfo(Req r, Item it) {
		JSONObject o = obj("object_id", it.id, "user_id", it.owner, "name", Shapes.rich(it.name), "poi_name", it.location.getString("name") == null ? ""
				: it.location.getString("name"), "distance", Shapes.distance(r, it.x, it.y), "end_time", it.endTime, "bid_price", Shapes.price(it));
		o.put("logo", it.pics.isEmpty() ? "" : Shapes.picUrl(r, it.pics.get(0)));
		return o;
	}

	static JSONObject notice(Req r, Notice n) {
		JSONObject p = n.payload;
		Item it = r.db.items.get(p.getLongValue("object_id"));
		User from = r.db.users.get(p.getLongValue("user_id"));
		JSONObject o = obj("notice_id", n.id, "created_at", p.getLongValue("created_at"));
		String logo = it == null || it.pics.isEmpty() ? "" : Shapes.picUrl(r, it.pics.get(0));
		if ("send".equals(n.cat) || "bid".equals(n.cat)) {
			o.put("object_id", it.id);
			o.put("object_user_id", it.owner);
			o.put("object_name", it.name);
			o.put("object_logo", logo);
			o.put("price", Shapes.price(it));
			o.put("bid_num", it.bids.size());
			o.put("new_bid_num", it.bids.size());
			o.put("ended", it.status == 1 ? 0 : 1);
			User w = Shapes.winner(r, it);
			o.put("to_user_name", w == null ? "" : w.nick);
			if (from != null)
				o.put("content", Shapes.rich(from.nick + " 出价 " + p.getIntValue("price") + " 米粒"));
			return o;
		}
		if (from != null)
			o.put("user_info", Shapes.user(r, from));
		if ("comment".equals(n.cat)) {
			Comment c = null;
			for (Comment x : it.comments)
				if (x.id == p.getLongValue("comment_id"))
					c = x;
			o.put("object_info", obj("object_id", it.id, "user_id", it.owner, "logo", logo));
			o.put("comment", c == null ? Shapes.rich("评论已删除") : Shapes.mentions(r, c.text));
		} else if ("follow".equals(n.cat)) {
			o.put("object_info", objectInfo(r, it));
		} else if ("show".equals(n.cat)) {
			Show s = r.db.shows.get(p.getLongValue("show_id"));
			if (s == null)
				return null;
			o.put("show_info", obj("show_id", s.id, "user_id", s.uid, "logo", s.pics.isEmpty() ? "" : Shapes.picUrl(r, s.pics.get(0))));
			o.put("subject", Shapes.rich(from.nick + (p.containsKey("like") ? " 赞了你的晒单" : " 评论了你的晒单")));
			o.put("comment", Shapes.rich(p.getString("text") == null ? "" : p.getString("text")));
		} else {
			int type = p.getIntValue("type");
			o.put("type", type);
			o.put("content", Shapes.rich(p.getString("text") == null ? "" : p.getString("text")));
			if (it != null)
				o.put("object_info", objectInfo(r, it));
			if (type == 4) {
				o.put("content", Shapes.rich(from.nick + " 关注了你"));
				o.put("relation", Shapes.relation(r.viewer(), from));
			} else if (type == 5) {
				o.put("subject", Shapes.rich(p.getString("text")));
				o.put("profile", Shapes.rich(from.sign));
			} else if (type == 6) {
				o.put("judge", Shapes.rich(from.nick + " 给了你 " + p.getIntValue("star") + " 星评价：" + p.getString("word")));
			} else if (type == 7) {
				JSONObject b = r.db.badges.get(p.getIntValue("badge_id") - 1);
				o.put("badge_info", UserApi.badge(r, b));
				o.put("content", Shapes.rich("你获得了徽章「" + b.getString("name") + "」"));
			} else if (type == 10) {
				o.put("reason", Shapes.rich(p.getString("text")));
			} else if (type == 12) {
				o.put("link_info", p.getJSONObject("link_info"));
			}
		}
		return o;
	}

	// ---- chat

	static JSONObject chatUser(Req r, User u) {
		return obj("user_id", u.id, "name", u.nick, "logo", Shapes.picUrl(r, u.logo()), "gender", u.gender);
	}

	static JSONObject body(Message m) {
		return obj("message_id", m.id, "created_at", m.at, "content", m.content, "status", m.status);
	}

	static JSONObject chatMessage(Req r, Message m) {
		return obj("message", body(m), "user", chatUser(r, r.db.users.get(m.from)));
	}

	static String decode(String s) {
		try {
			return s == null ? "" : URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** A private message of any of the app's content types; the recipient gets it on its long-poll. */
	static Object message_new(Req r) {
		User me = r.me(), to = r.db.user(r.num("user_id", 0));
		if (to.black.contains(me.id))
			throw new Req.Fail(1, "对方已将你加入黑名单");
		int type = r.i("type", 1);
		JSONObject c = obj("type", type);
		byte[] file = r.files.get("attachment") != null ? r.files.get("attachment") : r.files.get("ufile");
		JSONObject props = r.json("properties");
		switch (type) {
		case 1:
			if (r.str("message").length() == 0)
				throw new Req.Fail(1, "消息不能为空");
			c.put("message", Shapes.rich(r.str("message")));
			break;
		case 2:
		case 4:
		case 5:
			if (file == null)
				throw new Req.Fail(1, "没有附件");
			String name = "a" + r.db.id() + r.db.token(4) + (type == 5 ? ".amr" : Store.picType(file));
			r.db.pics.put(name, file);
			JSONArray att = new JSONArray();
			if (type == 5)
				att.add(obj("play_time", props == null ? 0 : props.getLongValue("play_time"), "filestr", r.base() + "/pic/" + name));
			else {
				int w = 0, h = 0;
				try {
					java.awt.image.BufferedImage img = ImageIO.read(new ByteArrayInputStream(file));
					w = img.getWidth();
					h = img.getHeight();
				} catch (Exception e) {
				}
				att.add(obj("width", w, "height", h, "imgstr", r.base() + "/pic/" + name));
			}
			c.put("attachments", att);
			break;
		case 3:
			JSONObject loc = r.json("location");
			if (loc == null)
				throw new Req.Fail(1, "没有位置");
			c.put("attachments", new JSONArray(java.util.Arrays.<Object> asList(obj("x", loc.get("x"), "y", loc.get("y"), "address", loc.getString("address")))));
			break;
		case 6:
			break;
		case 7:
			JSONObject a = r.json("attachment");
			if (a == null)
				throw new Req.Fail(1, "没有宝贝");
			JSONObject extra = a.getJSONObject("extra") == null ? new JSONObject() : a.getJSONObject("extra");
			c.put("message", obj("extra", obj("user_id", a.getLongValue("user_id"), "object_id", a.getLongValue("object_id")), "url", decode(extra.getString("url")),
					"title", decode(extra.getString("title")), "desc", decode(extra.getString("desc"))));
			break;
		default:
			throw new Req.Fail(1, "不支持的消息类型");
		}
		Message m = new Message();
		m.id = r.db.id();
		m.from = me.id;
		m.to = to.id;
		m.content = c;
		r.db.messages.add(m);
		r.db.chatEvent(to.id, chatMessage(r, m));
		return body(m);
	}

	/**
	 * Conversations, newest first, each with its newest messages first. A message's user_id is its
	 * receiver: the chat list takes one whose user_id is the caller as a message from the friend.
	 */
	static Object message_contacts(Req r) {
		User me = r.me();
		Map<Long, JSONArray> talks = new LinkedHashMap<Long, JSONArray>();
		for (int i = r.db.messages.size() - 1; i >= 0; i--) {
			Message m = r.db.messages.get(i);
			if (m.from != me.id && m.to != me.id)
				continue;
			long peer = m.from == me.id ? m.to : m.from;
			if (!talks.containsKey(peer))
				talks.put(peer, new JSONArray());
			if (talks.get(peer).size() < 10) {
				JSONObject b = body(m);
				b.put("user_id", m.to);
				talks.get(peer).add(b);
			}
		}
		JSONArray l = new JSONArray();
		for (Map.Entry<Long, JSONArray> e : talks.entrySet())
			l.add(obj("user", chatUser(r, r.db.users.get(e.getKey())), "list", e.getValue()));
		return obj("list", l);
	}

	/** The conversation with user_id older than last_stamp (a message id), newest first. */
	static Object message_history(Req r) {
		User me = r.me();
		long peer = r.num("user_id", 0), before = r.num("last_stamp", 0);
		JSONArray l = new JSONArray();
		for (int i = r.db.messages.size() - 1; i >= 0 && l.size() < 20; i--) {
			Message m = r.db.messages.get(i);
			if ((m.from == me.id && m.to == peer || m.from == peer && m.to == me.id) && (before <= 0 || m.id < before))
				l.add(obj("message", body(m), "user", obj("user_id", m.from)));
		}
		return obj("list", l);
	}

	static JSONObject chatUnread(Req r, User me) {
		int unread = 0;
		long latest = 0;
		for (Message m : r.db.messages)
			if (m.to == me.id) {
				latest = Math.max(latest, m.id);
				if (m.status < 3)
					unread++;
			}
		JSONObject c = r.db.counters(me);
		return obj("latestid", latest, "unread", unread, "request", 0, "notice", c.getIntValue("notification"), "comment", c.getIntValue("comment"), "message",
				unread);
	}

	/** Messages to me not yet delivered to a device. */
	static Object message_unread_list(Req r) {
		User me = r.me();
		JSONArray l = new JSONArray();
		for (Message m : r.db.messages)
			if (m.to == me.id && m.status == 1 && l.size() < r.pageSize(100))
				l.add(chatMessage(r, m));
		return obj("list", l, "total", l.size(), "notification", chatUnread(r, me), "polling", pollingInfo(r, true));
	}

	/** status=0 delivered, 1 read, for '[{"<sender>":"id,id"}]'; the reply carries the chat counters. */
	static Object message_set_read(Req r) {
		User me = r.me();
		int status = r.i("status", 0) == 1 ? 3 : 2;
		JSONArray groups = null;
		try {
			groups = JSONArray.parseArray(r.str("user_message_ids"));
		} catch (Exception e) {
		}
		if (groups != null)
			for (Object g : groups)
				for (Map.Entry<String, Object> e : ((JSONObject) g).entrySet())
					for (String id : String.valueOf(e.getValue()).split(","))
						for (Message m : r.db.messages)
							if (String.valueOf(m.id).equals(id.trim()) && m.to == me.id && String.valueOf(m.from).equals(e.getKey()) && m.status < status)
								m.status = status;
		return Req.Raw.json(obj("ret", 0, "data", new JSONObject(), "notification", chatUnread(r, me)));
	}

	/** The state of my messages to user_id, grouped by status. */
	static Object message_message_status(Req r) {
		User me = r.me();
		long peer = r.num("user_id", 0);
		Map<Integer, StringBuilder> by = new LinkedHashMap<Integer, StringBuilder>();
		for (String id : r.str("message_ids").split(","))
			for (Message m : r.db.messages)
				if (String.valueOf(m.id).equals(id.trim()) && m.from == me.id && m.to == peer) {
					if (!by.containsKey(m.status))
						by.put(m.status, new StringBuilder());
					by.get(m.status).append(by.get(m.status).length() > 0 ? "," : "").append(m.id);
				}
		JSONArray l = new JSONArray();
		for (Map.Entry<Integer, StringBuilder> e : by.entrySet())
			l.add(obj("status", e.getKey(), "user_message_ids", new JSONArray(java.util.Arrays.<Object> asList(obj("user_id", peer, "message_ids", e.getValue()
					.toString())))));
		return obj("list", l);
	}

	static Object message_polling_info(Req r) {
		return pollingInfo(r, true);
	}

	/** x = latitude×1e6, y = longitude×1e6: the nearest known place's address. */
	static Object message_address(Req r) {
		Poi p = nearest(r.dbl("y") / 1e6, r.dbl("x") / 1e6, r.db.pois);
		return obj("address", p.address + p.name);
	}

	// ---- long-poll

	/** The caller's poll client of one channel (object pushes or chat), made on first use. */
	static PollClient client(Req r, boolean chat) {
		if (r.session == null)
			throw new Req.Fail(200904, "请先登录");
		for (PollClient c : r.db.polls.values())
			if (c.owner.equals(r.session.token) && c.chat == chat)
				return c;
		PollClient c = new PollClient();
		c.key = r.db.token(12);
		c.owner = r.session.token;
		c.uid = r.session.user.id;
		c.chat = chat;
		r.db.polls.put(c.key, c);
		return c;
	}

	static JSONObject pollingInfo(Req r, boolean chat) {
		PollClient c = client(r, chat);
		JSONArray cookie = new JSONArray();
		cookie.add(obj("name", "mili_poll", "value", c.key));
		return obj("host", r.db.pollHost, "cookie", cookie, "seq", c.events.size(), "category", chat ? "mo.mili.message" : "mo.mili.object");
	}

	/**
	 * GET /k/{time}/{uid}/{seq}: the client's events from seq on, held until one comes or the
	 * hold ends ("refresh"). The object channel takes one event per answer and counts seq up by
	 * one; the chat channel takes them all and adopts the answer's seq.
	 */
	static Object poll(Req r, String[] parts) throws InterruptedException {
		String key = null;
		if (r.cookie != null)
			for (String c : r.cookie.split(";"))
				if (c.trim().startsWith("mili_poll="))
					key = c.trim().substring(10);
		PollClient c = key == null ? null : r.db.polls.get(key);
		int seq = parts.length > 3 ? Integer.parseInt(parts[3]) : 0;
		if (c == null || seq > c.events.size())
			return Req.Raw.json(obj("t", "error", "seq", 0));
		long until = System.currentTimeMillis() + pollHoldMs;
		// An object client that watches nothing any more (its page left) is answered at once.
		while (c.events.size() <= seq && System.currentTimeMillis() < until && r.db.polls.containsKey(key) && (c.chat || !c.watching.isEmpty()))
			r.db.wait(Math.max(1, until - System.currentTimeMillis()));
		if (c.events.size() <= seq)
			return Req.Raw.json(obj("t", "refresh", "seq", seq));
		if (!c.chat)
			return Req.Raw.json(obj("t", "inform", "seq", seq + 1, "infos", new JSONArray(java.util.Arrays.<Object> asList(c.events.get(seq)))));
		JSONArray list = new JSONArray(new ArrayList<Object>(c.events.subList(seq, c.events.size())));
		return Req.Raw.json(obj("t", "inform", "seq", c.events.size(), "infos", new JSONArray(java.util.Arrays.<Object> asList(obj("c", "mo.mili.message", "o",
				obj("list", list))))));
	}

	// ---- places and circles

	static Poi nearest(double x, double y, List<Poi> pois) {
		Poi best = pois.get(0);
		for (Poi p : pois)
			if (Shapes.metres(new double[] { x, y }, p.x, p.y) < Shapes.metres(new double[] { x, y }, best.x, best.y))
				best = p;
		return best;
	}

	static Object lbs_poi_list(Req r) {
		final double[] here = r.has("x") ? new double[] { r.dbl("x"), r.dbl("y") } : Shapes.here(r);
		List<Poi> l = new ArrayList<Poi>();
		for (Poi p : r.db.pois)
			if (!r.has("type") || r.str("type").equals(p.type))
				l.add(p);
		Collections.sort(l, new Comparator<Poi>() {
			public int compare(Poi a, Poi b) {
				return Double.compare(Shapes.metres(here, a.x, a.y), Shapes.metres(here, b.x, b.y));
			}
		});
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Poi p : l)
			out.add(obj("poi_id", p.id, "name", p.name, "location", p.address, "x", p.x, "y", p.y));
		return Shapes.page(r, out, 35);
	}

	/** The place name at x/y: the nearest known place within 2 km, else the coordinates. */
	static Object lbs_poi_info(Req r) {
		double x = r.dbl("x"), y = r.dbl("y");
		Poi p = nearest(x, y, r.db.pois);
		if (Shapes.metres(new double[] { x, y }, p.x, p.y) < 2000)
			return p.name;
		return String.format("%.4f,%.4f", y, x);
	}

	static JSONObject circle(Req r, Circle c) {
		int payload = 0;
		for (Item it : r.db.items.values())
			if (it.circleId == c.id && !it.deleted && it.status == 1)
				payload++;
		return obj("circle_id", c.id, "name", c.name, "owner_user_id", c.owner, "payload", payload, "labels", c.labels, "position", c.position);
	}

	static Object circles(Req r, String type) {
		final double[] here = r.has("lng") ? new double[] { r.dbl("lng"), r.dbl("lat") } : Shapes.here(r);
		String keyword = r.str("keyword").trim();
		List<Circle> l = new ArrayList<Circle>();
		for (Circle c : r.db.circles.values()) {
			if (keyword.length() > 0 && !(c.name + c.labels + c.position.getString("name")).contains(keyword))
				continue;
			if (type != null) {
				Poi p = null;
				for (Poi o : r.db.pois)
					if (o.id.equals(c.position.getString("poi_id")))
						p = o;
				if (p == null || !type.equals(p.type))
					continue;
			}
			l.add(c);
		}
		Collections.sort(l, new Comparator<Circle>() {
			public int compare(Circle a, Circle b) {
				return Double.compare(Shapes.metres(here, a.position.getDoubleValue("x"), a.position.getDoubleValue("y")),
						Shapes.metres(here, b.position.getDoubleValue("x"), b.position.getDoubleValue("y")));
			}
		});
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Circle c : l)
			out.add(circle(r, c));
		JSONObject page = Shapes.page(r, out, 35);
		page.put("extra", obj("create_able", r.viewer() != null && !r.viewer().guest));
		return page;
	}

	static Object circle_find(Req r) {
		return circles(r, null);
	}

	static Object circle_list(Req r) {
		return circles(r, r.has("type") ? r.str("type") : null);
	}

	static void circleFields(Req r, Circle c) {
		if (r.has("name"))
			c.name = r.str("name").trim();
		if (c.name == null || c.name.length() == 0)
			throw new Req.Fail(1, "请填写圈子名称");
		if (r.params.containsKey("labels")) {
			c.labels = new JSONArray();
			for (String s : r.str("labels").split(","))
				if (s.trim().length() > 0)
					c.labels.add(s.trim());
		}
	}

	static Object circle_add(Req r) {
		Circle c = new Circle();
		c.owner = r.me().id;
		circleFields(r, c);
		JSONObject pos = r.json("position");
		if (pos == null)
			throw new Req.Fail(1, "请选择位置");
		String address = "";
		for (Poi p : r.db.pois)
			if (p.id.equals(pos.getString("poi_id")))
				address = p.address;
		c.position = obj("location", address, "x", pos.getDoubleValue("x"), "y", pos.getDoubleValue("y"), "name", pos.getString("name"), "poi_id", pos
				.getString("poi_id"));
		c.id = r.db.id();
		r.db.circles.put(c.id, c);
		return circle(r, c);
	}

	static Object circle_info_update(Req r) {
		Circle c = r.db.circles.get(r.num("circle_id", 0));
		if (c == null)
			throw new Req.Fail(1, "圈子不存在");
		if (c.owner != r.me().id)
			throw new Req.Fail(200108, "只有创建者可以修改");
		circleFields(r, c);
		return null;
	}

	// ---- common

	static Object common_current_time(Req r) {
		return Store.now() * 1000 + System.currentTimeMillis() % 1000;
	}

	static Object common_poster(Req r) {
		JSONArray l = new JSONArray();
		for (JSONObject p : r.db.posters)
			if (p.getLongValue("end_time") > Store.now()) {
				JSONObject o = new JSONObject(true);
				o.putAll(p);
				o.put("src", r.base() + "/pic/" + p.getString("src"));
				l.add(o);
			}
		return l;
	}

	/** The newest version: its APK URL when it is newer than the caller's current_ver, else "". */
	static Object common_latest_version(Req r) {
		JSONObject v = r.db.version;
		return obj("url", v.getIntValue("version_code") > r.i("current_ver", 0) ? v.getString("url") : "", "version", v.getString("version"));
	}
}
