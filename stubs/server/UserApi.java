// Replacement for the app's backend server (stand-in written from the app's callers): tokens, login and the /user paths.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import server.Store.Deal;
import server.Store.Item;
import server.Store.Session;
import server.Store.User;

import static server.Shapes.obj;

/** /xauth2/* and /user/*. */
class UserApi {

	/** In the order the app's share pickers draw them (Tencent, Sina, Kaixin). */
	static final String[][] SITES = { { "4", "腾讯微博" }, { "2", "新浪微博" }, { "1", "开心网" } };

	static JSONObject tokens(Session s) {
		return obj("user_id", s.user.id, "oauth_token", s.token, "oauth_token_secret", s.secret, "refresh_token", s.refresh);
	}

	/** A guest: browsing works with it; it appears nowhere. */
	static Object xauth2_new(Req r) {
		User g = new User(r.db.id(), "guest");
		g.guest = true;
		r.db.users.put(g.id, g);
		return tokens(r.db.newSession(g));
	}

	/** The refresh token of the calling session buys a new triple; the old token dies. */
	static Object xauth2_refresh_token(Req r) {
		Session old = null;
		for (Session s : r.db.sessions.values())
			if (s.refresh.equals(r.str("refresh_token")))
				old = s;
		if (old == null)
			throw new Req.Fail(1003, "refresh_token无效");
		r.db.sessions.remove(old.token);
		return tokens(r.db.newSession(old.user));
	}

	/** The redirect the app's WebView and pre_auth callers take apart (16 characters of scheme, then k=v&...). */
	static String redirect(Req r, User u) {
		Session s = r.db.newSession(u);
		checkin(r, u);
		return "api.kaixin001://ret=0&user_id=" + u.id + "&oauth_token=" + s.token + "&oauth_token_secret=" + s.secret + "&refresh_token=" + s.refresh
				+ "&status=" + (u.step == 0 ? 1 : 0) + "&login_step=" + (u.step == 0 ? 6 : u.step);
	}

	/** The user behind an SNS identity, made on first sight. */
	static User snsUser(Req r, int site, String siteUid, String nick, String token, long expires) {
		User found = null;
		for (User u : r.db.users.values()) {
			JSONObject b = u.sns.get(site);
			if (b != null && siteUid.equals(b.getString("site_user_id")))
				found = u;
		}
		if (found == null)
			found = r.db.newUser(nick);
		found.sns.put(site, obj("site_user_id", siteUid, "access_token", token, "expires_time", expires));
		return found;
	}

	/**
	 * The sign-in stand-in: without a nick, a form; with one, the account of that nickname on the
	 * site (new or returning) and a redirect to api.kaixin001://... With bind=<key> the identity
	 * is bound to the key's owner instead and the page ends with action=bind.
	 */
	static Object user_login(Req r) {
		int site = r.i("site_id", 1);
		String nick = r.str("nick").trim();
		if (nick.length() == 0) {
			String name = "开心网";
			for (String[] s : SITES)
				if (s[0].equals("" + site))
					name = s[1];
			return Req.Raw.html("<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>登录</title></head><body>"
					+ "<h3>使用" + name + "账号登录</h3><form method=\"get\" action=\"/user/login.json\">" + "<input type=\"hidden\" name=\"site_id\" value=\"" + site
					+ "\">" + (r.has("bind") ? "<input type=\"hidden\" name=\"bind\" value=\"" + r.str("bind") + "\">" : "")
					+ "<p>昵称 <input name=\"nick\" id=\"nick\"></p><p><button type=\"submit\" id=\"login\">登录</button></p></form></body></html>");
		}
		if (r.has("bind")) {
			for (User u : r.db.users.values())
				if (r.str("bind").equals(u.bindKey)) {
					bind(r, u, site, obj("site_user_id", nick, "access_token", r.db.token(8), "expires_time", Store.now() + 90 * 86400));
					return Req.Raw.redirect("api.kaixin001://ret=0&action=bind");
				}
			return Req.Raw.redirect("api.kaixin001://ret=1&action=bind");
		}
		return Req.Raw.redirect(redirect(r, snsUser(r, site, nick, nick, r.db.token(8), Store.now() + 90 * 86400)));
	}

	/** An SDK token: logs in (no token) or binds the site to the caller. */
	static Object user_pre_auth(Req r) {
		int site = r.i("site_id", 0);
		if (site == 0 || !r.has("site_user_id"))
			throw new Req.Fail(1003, "登录失败");
		if (r.viewer() != null && !r.viewer().guest) {
			bind(r, r.viewer(), site, obj("site_user_id", r.str("site_user_id"), "access_token", r.str("access_token"), "expires_time", r.num("expires_time", 0)));
			return null;
		}
		User u = snsUser(r, site, r.str("site_user_id"), "用户" + r.str("site_user_id"), r.str("access_token"), r.num("expires_time", 0));
		return obj("redirect", redirect(r, u));
	}

	static Object user_login_info(Req r) {
		User u = r.db.user(r.has("user_id") ? r.num("user_id", 0) : r.me().id);
		return Shapes.basic(r, u);
	}

	/** Profile completion: nick, gender, place, signature, the avatar; the phone check comes next. */
	static Object user_login_step6(Req r) {
		User u = r.me();
		if (r.has("nick"))
			u.nick = r.str("nick");
		u.gender = r.i("gender", u.gender) == 1 ? 1 : 0;
		r.db.place(u, r.dbl("x"), r.dbl("y"));
		u.sign = r.str("sign");
		if (r.files.containsKey("ufile"))
			u.addLogo(r.db.id(), r.db.savePic(r.files.get("ufile")));
		u.step = 6;
		return null;
	}

	/** The code an SMS would carry; it is printed to the server's log. */
	static Object user_mobile_get_verifycode(Req r) {
		User u = r.me();
		String number = r.str("number").trim();
		if (!number.matches("1\\d{10}"))
			throw new Req.Fail(1, "请输入正确的手机号");
		u.pendingMobile = number;
		u.code = String.format("%06d", r.db.random.nextInt(1000000));
		System.out.println("[sms] to " + number + ": 米粒验证码 " + u.code);
		return null;
	}

	static Object user_mobile_check_verifycode(Req r) {
		User u = r.me();
		if (u.code == null || !u.code.equals(r.str("code").trim()))
			throw new Req.Fail(1, "验证码错误");
		u.mobile = u.pendingMobile;
		u.code = null;
		u.step = 0;
		return null;
	}

	static Object user_code_invite_sign(Req r) {
		User u = r.me();
		if (u.invitedBy != 0)
			throw new Req.Fail(1, "你已经填写过邀请码了");
		User from = null;
		for (User o : r.db.users.values())
			if (r.str("code").trim().equalsIgnoreCase(o.inviteCode))
				from = o;
		if (from == null || from == u)
			throw new Req.Fail(1, "邀请码无效");
		u.invitedBy = from.id;
		r.db.ledger(u, 20, "填写邀请码奖励", obj("user_id", from.id));
		r.db.ledger(from, 20, "邀请好友奖励", obj("user_id", u.id));
		r.db.notify(from.id, "notification", obj("type", 5, "user_id", u.id, "text", u.nick + " 填写了你的邀请码，你获得20米粒"));
		return null;
	}

	static Object user_code_invite_info(Req r) {
		User u = r.me();
		return obj("code", u.inviteCode, "expected", u.invitedBy == 0 ? 20 : 0, "info", Shapes.rich("好友填写你的邀请码，双方各得20米粒"));
	}

	static Object user_activate(Req r) {
		User u = r.me();
		r.db.place(u, r.dbl("x"), r.dbl("y"));
		r.db.devices.add(obj("user_id", u.id, "device_id", r.str("device_id"), "channel", r.str("channel"), "token", r.str("token")));
		return null;
	}

	static Object user_activate_no_auth(Req r) {
		r.db.devices.add(obj("user_id", 0, "channel", r.str("channel"), "token", r.str("token")));
		return null;
	}

	static Object user_logout(Req r) {
		User u = r.me();
		r.db.sessions.remove(r.session.token);
		for (int i = r.db.devices.size() - 1; i >= 0; i--)
			if (r.db.devices.get(i).getLongValue("user_id") == u.id)
				r.db.devices.remove(i);
		return null;
	}

	/** The daily-login streak behind acquire.continuous. */
	static void checkin(Req r, User u) {
		long day = Store.now() / 86400;
		if (u.lastDay == day)
			return;
		if (u.lastDay == day - 1)
			u.streak++;
		else {
			u.breaked = u.lastDay > 0 ? 1 : 0;
			u.streak = 1;
		}
		u.lastDay = day;
		if (u.breaked == 0)
			r.db.ledger(u, Math.min(u.streak, 7), "连续登录奖励", null);
	}

	static Object user_start_continuous(Req r) {
		User u = r.me();
		u.breaked = 0;
		u.streak = 1;
		return null;
	}

	// ---- profile

	static List<User> fans(Req r, User u) {
		List<User> l = new ArrayList<User>();
		for (User o : r.db.users.values())
			if (o.follows.contains(u.id))
				l.add(o);
		return l;
	}

	static List<User> sameCity(Req r, User u) {
		List<User> l = new ArrayList<User>();
		for (User o : r.db.users.values())
			if (!o.guest && o != u && u.city.length() > 0 && u.city.equals(o.city))
				l.add(o);
		return l;
	}

	static Object user_info(Req r) {
		User u = r.db.user(r.has("user_id") ? r.num("user_id", 0) : r.me().id);
		JSONObject o = obj("basic", Shapes.basic(r, u));
		int friends = u.follows.size(), fans = fans(r, u).size();
		o.put("friend", obj("friend_num", friends, "fans_num", fans, "total_num", friends + fans));
		JSONObject objects = new JSONObject(true);
		for (String[] k : new String[][] { { "sended", "1,2,3" }, { "sending", "1" }, { "bidding", "4" }, { "like_bidding_on", "10" }, { "wait_receipet", "12" },
				{ "wait_object", "13" }, { "wait_judge", "7" } })
			objects.put(k[0], items(r, u, k[1], null).size());
		int hidden = 0;
		for (Item it : r.db.items.values())
			if (it.owner == u.id && !it.deleted && it.privately > 0)
				hidden++;
		objects.put("privacy", hidden);
		o.put("objects", objects);
		o.put("intracity", obj("total", sameCity(r, u).size(), "token", "u" + u.id));
		JSONArray badges = new JSONArray();
		for (JSONObject b : r.db.badges)
			if (u.badges.containsKey(b.getIntValue("badge_id")))
				badges.add(badge(r, b));
		o.put("badge_list", badges);
		// Only the sites the user bound (an expired one too, marked): none bound, an empty list.
		JSONArray bound = new JSONArray();
		for (Object site : sites(r, u))
			if (((JSONObject) site).getIntValue("is_bind") == 1)
				bound.add(site);
		o.put("bind_list", bound);
		return o;
	}

	static JSONObject badge(Req r, JSONObject b) {
		JSONObject o = new JSONObject(true);
		o.putAll(b);
		o.put("url", r.base() + "/pic/default.png");
		o.put("url_big", r.base() + "/pic/default.png");
		return o;
	}

	static Object user_info_update(Req r) {
		User u = r.me();
		if (r.has("nick"))
			u.nick = r.str("nick");
		if (r.has("gender"))
			u.gender = r.i("gender", 0) == 1 ? 1 : 0;
		if (r.params.containsKey("career"))
			u.career = r.str("career");
		if (r.params.containsKey("sign"))
			u.sign = r.str("sign");
		if (r.params.containsKey("resident"))
			u.resident = r.str("resident");
		if (r.params.containsKey("orgnization"))
			u.org = r.str("orgnization");
		if (r.has("birthday"))
			u.birthday = r.num("birthday", 0);
		if (r.has("age_privacy"))
			u.agePrivacy = r.i("age_privacy", 0);
		return null;
	}

	static Object user_object_info(Req r) {
		return ((JSONObject) user_info(r)).get("objects");
	}

	static Object user_logo_upload(Req r) {
		User u = r.me();
		if (!r.files.containsKey("ufile"))
			throw new Req.Fail(1, "没有图片");
		long id = r.db.id();
		u.addLogo(id, r.db.savePic(r.files.get("ufile")));
		return obj("logo_id", id, "logo", Shapes.picUrl(r, u.logo()));
	}

	static Object user_logo_list(Req r) {
		User u = r.has("user_id") ? r.db.user(r.num("user_id", 0)) : r.me();
		JSONArray l = new JSONArray();
		for (long[] g : u.logos)
			l.add(obj("logo_id", g[0], "logo", Shapes.picUrl(r, u.logoPics.get(g[0]))));
		return obj("list", l, "has_more", 0);
	}

	static Object user_logo_sort(Req r) {
		User u = r.me();
		List<long[]> sorted = new ArrayList<long[]>();
		for (String s : r.str("logo_ids").split(","))
			for (long[] g : u.logos)
				if (String.valueOf(g[0]).equals(s.trim()))
					sorted.add(g);
		for (long[] g : u.logos)
			if (!sorted.contains(g))
				sorted.add(g);
		u.logos = sorted;
		return null;
	}

	static Object user_logo_delete(Req r) {
		User u = r.me();
		for (long[] g : u.logos)
			if (g[0] == r.num("logo_id", 0)) {
				u.logos.remove(g);
				return null;
			}
		throw new Req.Fail(1, "头像不存在");
	}

	/**
	 * A user's items of one list type: 1 in progress, 2 sold, 3 ended unsold (own); 4 bidding, 5 won;
	 * 7 deals waiting for my rating; 10/11 favourites in progress/ended; 12 sold, waiting for
	 * the buyer's receipt; 13 won, waiting for the seller. groups gets each type's count.
	 */
	static List<Item> items(Req r, User u, String types, List<Integer> groups) {
		List<Item> out = new ArrayList<Item>();
		User me = r.viewer();
		for (String t : types.split(",")) {
			int type = Integer.parseInt(t.trim()), before = out.size();
			List<Item> all = new ArrayList<Item>(r.db.items.values());
			Collections.reverse(all);
			if (type == 10 || type == 11) {
				all.clear();
				for (Long id : u.favs)
					all.add(0, r.db.items.get(id));
			}
			for (Item it : all) {
				if (it.deleted || it.privately > 0 && it.owner != (me == null ? 0 : me.id))
					continue;
				Deal d = it.deal(u.id);
				boolean own = it.owner == u.id, bid = false;
				for (Store.Bid b : it.bids)
					bid |= b.uid == u.id;
				boolean add;
				switch (type) {
				case 1: add = own && it.status == 1; break;
				case 2: add = own && !it.deals.isEmpty(); break;
				case 3: add = own && it.status != 1 && it.deals.isEmpty(); break;
				case 4: add = bid && it.status == 1; break;
				case 5: add = d != null; break;
				case 7: add = waitingJudge(it, u); break;
				case 10: add = it.status == 1; break;
				case 11: add = it.status != 1; break;
				case 12: add = own && hasDeal(it, 2, 7); break;
				case 13: add = d != null && (d.status == 2 || d.status == 7); break;
				default: add = false;
				}
				if (add && !out.contains(it))
					out.add(it);
			}
			if (groups != null)
				groups.add(out.size() - before);
		}
		return out;
	}

	static boolean hasDeal(Item it, int... states) {
		for (Deal d : it.deals)
			for (int s : states)
				if (d.status == s)
					return true;
		return false;
	}

	/** A finished deal of u's (as buyer or seller) that u has not rated yet. */
	static boolean waitingJudge(Item it, User u) {
		for (Deal d : it.deals) {
			if (d.status != 3 && d.status != 5 && d.status != 8 && d.status != 9)
				continue;
			if (d.buyer != u.id && it.owner != u.id)
				continue;
			boolean judged = false;
			for (JSONObject j : it.judges)
				judged |= j.getLongValue("user_id") == u.id && j.getLongValue("to_user_id") == (d.buyer == u.id ? it.owner : d.buyer);
			if (!judged)
				return true;
		}
		return false;
	}

	static Object user_object_list(Req r) {
		User u = r.db.user(r.has("user_id") ? r.num("user_id", 0) : r.me().id);
		List<Integer> groups = new ArrayList<Integer>();
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (Item it : items(r, u, r.has("type") ? r.str("type") : "1,2,3", groups))
			l.add(Shapes.itemEntry(r, it));
		JSONObject page = Shapes.page(r, l, 30);
		page.put("extra", obj("graduated", groups));
		return page;
	}

	/** The ledger, with month headers and the month's income/outgo on each month's first row. */
	static Object user_mili_history(Req r) {
		User u = r.me();
		List<JSONObject> rows = new ArrayList<JSONObject>();
		String month = null;
		JSONObject head = null;
		java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyy年MM月");
		for (JSONObject e : u.ledger) {
			JSONObject o = new JSONObject(true);
			o.putAll(e);
			String m = f.format(new java.util.Date(e.getLongValue("created_at") * 1000));
			o.put("month", m.equals(month) ? "" : m);
			if (!m.equals(month)) {
				head = o;
				head.put("income", 0);
				head.put("outgo", 0);
				month = m;
			}
			int v = e.getIntValue("mili");
			head.put(v >= 0 ? "income" : "outgo", head.getIntValue(v >= 0 ? "income" : "outgo") + v);
			o.put("avatar", r.base() + "/pic/default.png");
			o.put("profile", Shapes.rich(e.getString("subject")));
			rows.add(o);
		}
		return Shapes.page(r, rows, 30);
	}

	/** Boards by mili: the whole country and, with a city keyword or the caller's place, that city. */
	static Object user_rank(Req r) {
		User me = r.viewer();
		List<User> all = new ArrayList<User>();
		for (User u : r.db.users.values())
			if (!u.guest && u.id != Store.SERVICE_UID)
				all.add(u);
		Collections.sort(all, new Comparator<User>() {
			public int compare(User a, User b) {
				return b.mili - a.mili;
			}
		});
		JSONArray boards = new JSONArray();
		String city = r.has("keyword") ? r.str("keyword") : me == null ? "" : me.city;
		boards.add(board(r, "全国榜", all, me, "全国榜"));
		if (city.length() > 0) {
			List<User> local = new ArrayList<User>();
			for (User u : all)
				if (u.city.length() > 0 && (city.startsWith(u.city) || u.city.startsWith(city)))
					local.add(u);
			boards.add(board(r, city + "榜", local, me, city));
		}
		return obj("list", boards, "has_more", 0);
	}

	static JSONObject board(Req r, String name, List<User> users, User me, String city) {
		JSONArray rank = new JSONArray();
		int mine = 0;
		for (int i = 0; i < users.size(); i++) {
			User u = users.get(i);
			if (me != null && u.id == me.id)
				mine = i + 1;
			if (i < 50)
				rank.add(obj("user_id", u.id, "nick", u.nick, "logo", Shapes.picUrl(r, u.logo()), "gender", u.gender, "info", u.sign, "poi_name", u.city, "mili",
						u.mili));
		}
		JSONObject extra = obj("user_rank", obj("rank", mine == 0 ? "-" : String.valueOf(mine), "mili", me == null ? 0 : me.mili), "city", city, "user_city",
				me == null ? "" : me.city, "rank_map_url", "");
		return obj("name", name, "rank", rank, "extra", extra);
	}

	static Object user_setting_get(Req r) {
		return r.me().settings;
	}

	/** push={...} or setting={...}, merged key by key into the stored settings. */
	static Object user_setting_put(Req r) {
		User u = r.me();
		JSONObject push = r.json("push"), setting = r.json("setting");
		if (push != null)
			u.settings.getJSONObject("push").putAll(push);
		if (setting != null)
			for (String k : setting.keySet()) {
				Object v = setting.get(k);
				if (v instanceof JSONObject && u.settings.get(k) instanceof JSONObject)
					u.settings.getJSONObject(k).putAll((JSONObject) v);
				else
					u.settings.put(k, v);
			}
		return null;
	}

	/** The feedback page: a form that posts back here; what is sent is kept. */
	static Object user_feedback(Req r) {
		if (r.has("content")) {
			r.db.feedback.add(obj("user_id", r.num("user_id", 0), "content", r.str("content"), "created_at", Store.now()));
			return Req.Raw.html("<html><head><meta charset=\"utf-8\"></head><body><p id=\"done\">感谢你的反馈！</p></body></html>");
		}
		return Req.Raw.html("<html><head><meta charset=\"utf-8\"><title>意见反馈</title></head><body><form method=\"get\" action=\"/user/feedback.json\">"
				+ "<input type=\"hidden\" name=\"user_id\" value=\"" + (r.viewer() == null ? 0 : r.viewer().id) + "\">"
				+ "<textarea name=\"content\" id=\"content\"></textarea><button type=\"submit\">提交</button></form></body></html>");
	}

	/** Online = holds a live session token. */
	static Object user_online_info(Req r) {
		JSONObject o = new JSONObject(true);
		for (String s : r.str("user_ids").split(",")) {
			int on = 0;
			for (Session se : r.db.sessions.values())
				if (String.valueOf(se.user.id).equals(s.trim()) && se.expires > System.currentTimeMillis())
					on = 1;
			o.put(s.trim(), on);
		}
		return o;
	}

	static Object user_share(Req r) {
		return share(r, "badge", r.num("badge_id", 0));
	}

	/** A share to the bound sites: recorded (the sites themselves are out of reach). */
	static Object share(Req r, String kind, long id) {
		User u = r.me();
		for (String s : r.str("site_ids").split(","))
			if (s.trim().length() > 0 && !"16".equals(s.trim()) && !u.sns.containsKey(Integer.parseInt(s.trim())))
				throw new Req.Fail(201501, "尚未绑定该网站");
		r.db.shares.add(obj("user_id", u.id, "kind", kind, "id", id, "site_ids", r.str("site_ids"), "word", r.str("word"), "created_at", Store.now()));
		return null;
	}

	// ---- social graph

	static JSONObject friendUser(Req r, User u) {
		JSONObject o = Shapes.user(r, u);
		o.put("resident", u.resident);
		o.put("organization", u.org);
		o.put("career", u.career);
		o.put("city", u.city);
		User me = r.viewer();
		o.put("is_friend", me != null && me.follows.contains(u.id) ? 1 : 0);
		return o;
	}

	/** The first letter of a nick, "#" for anything else. */
	static String initial(String nick) {
		char c = nick.length() == 0 ? '#' : Character.toUpperCase(nick.charAt(0));
		return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
	}

	/** Users grouped by initial: [{"A":[...]},{"B":[...]}]. */
	static JSONArray grouped(Req r, List<User> users, boolean py) {
		Map<String, JSONArray> groups = new java.util.TreeMap<String, JSONArray>();
		for (User u : users) {
			String k = initial(u.nick);
			if (!groups.containsKey(k))
				groups.put(k, new JSONArray());
			JSONObject o = friendUser(r, u);
			if (py)
				o.put("search_py", u.nick.toLowerCase());
			groups.get(k).add(o);
		}
		JSONArray l = new JSONArray();
		for (Map.Entry<String, JSONArray> e : groups.entrySet())
			l.add(obj(e.getKey(), e.getValue()));
		return l;
	}


	static List<User> follows(Req r, User u) {
		List<User> l = new ArrayList<User>();
		for (Long id : u.follows)
			l.add(r.db.users.get(id));
		return l;
	}

	static Object user_friend_list(Req r) {
		User u = r.db.user(r.has("user_id") ? r.num("user_id", 0) : r.me().id);
		return obj("list", grouped(r, follows(r, u), false), "has_more", 0);
	}

	static Object user_fans_list(Req r) {
		User u = r.db.user(r.has("user_id") ? r.num("user_id", 0) : r.me().id);
		return obj("list", grouped(r, fans(r, u), false), "has_more", 0);
	}

	/** The @-mention picker: the users I follow, grouped by initial, with a search key. */
	static Object user_at_list(Req r) {
		return obj("list", grouped(r, follows(r, r.me()), true));
	}

	static Object user_friend_add(Req r) {
		User me = r.me(), u = r.db.user(r.num("user_id", 0));
		if (u == me)
			throw new Req.Fail(1, "不能关注自己");
		if (u.black.contains(me.id))
			throw new Req.Fail(1, "对方已将你加入黑名单");
		if (me.follows.add(u.id))
			r.db.notify(u.id, "notification", obj("type", 4, "user_id", me.id));
		return null;
	}

	static Object user_friend_del(Req r) {
		r.me().follows.remove(r.num("user_id", 0));
		return null;
	}

	static List<JSONObject> searchUsers(Req r, List<User> users) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (User u : users)
			l.add(friendUser(r, u));
		return l;
	}

	static Object user_friend_search(Req r) {
		String key = r.str("key").trim().toLowerCase();
		List<User> found = new ArrayList<User>();
		for (User u : r.db.users.values())
			if (!u.guest && key.length() > 0 && u.nick.toLowerCase().contains(key))
				found.add(u);
		return Shapes.page(r, searchUsers(r, found), 30);
	}

	/** People I don't follow yet, most followed first. */
	static Object user_friend_suggest(Req r) {
		final User me = r.me();
		List<User> l = new ArrayList<User>();
		for (User u : r.db.users.values())
			if (!u.guest && u != me && !me.follows.contains(u.id) && u.id != Store.SERVICE_UID)
				l.add(u);
		final Req rr = r;
		Collections.sort(l, new Comparator<User>() {
			public int compare(User a, User b) {
				return fans(rr, b).size() - fans(rr, a).size();
			}
		});
		return Shapes.page(r, searchUsers(r, l), 30);
	}

	static Object user_intracity(Req r) {
		return Shapes.page(r, searchUsers(r, sameCity(r, r.me())), 10);
	}

	/** Phone numbers (",", ";" separated) that belong to verified users. */
	static Object user_contacts_suggestion(Req r) {
		User me = r.me();
		JSONArray l = new JSONArray();
		for (String m : r.str("mobiles").split("[,;]")) {
			String n = m.replaceAll("[^0-9]", "");
			if (n.length() > 11)
				n = n.substring(n.length() - 11);
			for (User u : r.db.users.values())
				if (n.length() > 0 && n.equals(u.mobile) && u != me)
					l.add(obj("mobile", m, "user_id", u.id, "is_friend", me.follows.contains(u.id) ? 1 : 0));
		}
		return obj("list", l);
	}

	/** Invites the app sent by SMS (mobiles comma separated), one record each. */
	static Object user_friend_invite_mobile(Req r) {
		User me = r.me();
		for (String m : r.str("mobiles").split(","))
			if (m.trim().length() > 0)
				r.db.shares.add(obj("user_id", me.id, "kind", "sms", "id", m.trim(), "created_at", Store.now()));
		return null;
	}

	static Object user_blacklist_add(Req r) {
		User me = r.me();
		long id = r.db.user(r.num("user_id", 0)).id;
		me.black.add(id);
		me.follows.remove(id);
		return null;
	}

	static Object user_blacklist_delete(Req r) {
		r.me().black.remove(r.num("user_id", 0));
		return null;
	}

	static Object user_blacklist(Req r) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (Long id : r.me().black)
			l.add(Shapes.user(r, r.db.users.get(id)));
		return Shapes.page(r, l, 30);
	}

	static Object user_badge_list(Req r) {
		User u = r.db.user(r.has("user_id") ? r.num("user_id", 0) : r.me().id);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject b : r.db.badges)
			if (u.badges.containsKey(b.getIntValue("badge_id")))
				l.add(badge(r, b));
		return Shapes.page(r, l, 30);
	}

	// ---- rewards

	/**
	 * The reward tasks: what inviting friends, the daily-login streak and binding sites earned
	 * so far (from the ledger), whether a friend's code was entered, all sites bound, seven days
	 * reached. youmi: what the offer wall earned (its stand-in shows no offers).
	 */
	static Object user_acquire(Req r) {
		User u = r.me();
		return obj("youmi", earned(u, "积分墙奖励"), "income", earned(u, "邀请好友奖励"), "badge", u.badges.size(), "invited",
				obj("rewarded", earned(u, "填写邀请码奖励"), "finished", u.invitedBy != 0 ? 1 : 0), "continuous",
				obj("rewarded", earned(u, "连续登录奖励"), "finished", u.streak >= 7 ? 1 : 0, "breaked", u.breaked), "sns",
				obj("rewarded", earned(u, "绑定社交账号奖励"), "finished", u.sns.size() >= SITES.length ? 1 : 0), "contact",
				obj("rewarded", u.settings.getJSONObject("contact").getIntValue("enabled")));
	}

	static int earned(User u, String subject) {
		int sum = 0;
		for (JSONObject e : u.ledger)
			if (subject.equals(e.getString("subject")))
				sum += e.getIntValue("mili");
		return sum;
	}

	/** A site bound to the user; each newly bound site earns 5 mili. */
	static void bind(Req r, User u, int site, JSONObject b) {
		if (u.sns.put(site, b) == null)
			r.db.ledger(u, 5, "绑定社交账号奖励", null);
	}

	/** The title-bar link the store keeps for the page of this type (1 earn, 2 invite); none set, empty. */
	static Object user_title_setting(Req r) {
		JSONObject t = r.db.titleSettings.get(r.i("type", 0));
		return obj("title", t == null ? "" : t.getString("title"), "link", t == null ? "" : t.getString("link"));
	}

	// ---- SNS

	static JSONArray sites(Req r, User u) {
		JSONArray l = new JSONArray();
		if (u.bindKey == null)
			u.bindKey = r.db.token(8);
		for (String[] s : SITES) {
			int id = Integer.parseInt(s[0]);
			JSONObject b = u.sns.get(id);
			String logo = r.base() + "/pic/default.png";
			l.add(obj("site_id", id, "name", s[1], "logo", logo, "logo1", logo, "logo_big_light", logo, "logo_big_gray", logo, "is_bind", b == null ? 0 : 1,
					"is_expired", b != null && b.getLongValue("expires_time") > 0 && b.getLongValue("expires_time") < Store.now() ? 1 : 0, "can_unbind", 1,
					"caninvite", 1, "can_search", 1, "invite_title", "邀请" + s[1] + "好友", "bind_url",
					r.base() + "/user/login.json?site_id=" + id + "&bind=" + u.bindKey));
		}
		return l;
	}

	static Object user_sns_list(Req r) {
		return obj("list", sites(r, r.me()), "has_more", 0);
	}

	static Object user_sns_unbind(Req r) {
		User u = r.me();
		for (String s : r.str("site_ids").split(","))
			if (s.trim().length() > 0)
				u.sns.remove(Integer.parseInt(s.trim()));
		return null;
	}

	/**
	 * My friends on a bound site (the site's friend list as the site hands it over, kept in
	 * siteFriends): those bound to a Mili user show as joined, the others can be invited.
	 */
	static Object user_friend_sns(Req r) {
		User me = r.me();
		int site = r.i("site_id", 0);
		if (!me.sns.containsKey(site))
			throw new Req.Fail(201501, "尚未绑定该网站");
		List<JSONObject> l = new ArrayList<JSONObject>();
		List<String> friends = r.db.siteFriends.get(site + ":" + me.sns.get(site).getString("site_user_id"));
		for (String identity : friends == null ? new ArrayList<String>() : friends) {
			User joined = null;
			for (User u : r.db.users.values())
				if (u.sns.containsKey(site) && identity.equals(u.sns.get(site).getString("site_user_id")))
					joined = u;
			if (joined != null)
				l.add(obj("user_id", joined.id, "nick", joined.nick, "identity", identity, "is_friend", me.follows.contains(joined.id) ? 1 : 0, "is_invite", 0));
			else
				l.add(obj("user_id", 0, "nick", identity, "identity", identity, "is_friend", 0, "is_invite", invited(r, me, site, identity) ? 1 : 0));
		}
		return Shapes.page(r, l, 30);
	}

	static boolean invited(Req r, User me, int site, String identity) {
		for (JSONObject o : r.db.shares)
			if ("invite".equals(o.getString("kind")) && o.getLongValue("user_id") == me.id && identity.equals(o.getString("id"))
					&& String.valueOf(site).equals(o.getString("site_ids")))
				return true;
		return false;
	}

	/** Invites sent to site friends (identitys comma separated), one record each. */
	static Object user_friend_invite_sns(Req r) {
		User me = r.me();
		for (String identity : r.str("identitys").split(","))
			if (identity.trim().length() > 0)
				r.db.shares.add(obj("user_id", me.id, "kind", "invite", "id", identity.trim(), "site_ids", r.str("site_id"), "created_at", Store.now()));
		return null;
	}

}
