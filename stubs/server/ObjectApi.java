// Replacement for the app's backend server (stand-in written from the app's callers): items, bids, deals, refunds, ratings, comments.
package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import server.Store.Bid;
import server.Store.Comment;
import server.Store.Deal;
import server.Store.Item;
import server.Store.User;

import static server.Shapes.obj;

/** /object/*. */
class ObjectApi {

	static final int MAX_STOCK = 5, MAX_BID_DAYS = 7, MAX_PRICE = 10000;
	static final int[] DISTANCE_LIMIT = { 0, 50000, 3000, 1000, 500 };

	static boolean visible(Req r, Item it) {
		User me = r.viewer();
		return !it.deleted && (it.privately <= 0 || me != null && me.id == it.owner);
	}

	/**
	 * Browse and search. Home tabs (with_city=1): 12 newest, 3 hot, 6 ending soon, 1 nearby, 4
	 * city, 11 done deals; search sorts: 5 default, 7 price, 8 distance, 9 ending, 10 newest.
	 * nearby (metres) limits the distance, keyword/category_id/mail filter.
	 */
	static Object object_find(final Req r) {
		final int type = r.i("type", 5), nearby = r.i("nearby", 0);
		final double[] here = Shapes.here(r);
		String keyword = r.str("keyword").trim();
		List<Item> l = new ArrayList<Item>();
		for (Item it : r.db.items.values()) {
			if (!visible(r, it) || it.privately > 0)
				continue;
			if (type == 11 ? it.deals.isEmpty() : it.status != 1)
				continue;
			double m = Shapes.metres(here, it.x, it.y);
			if ((nearby > 0 || type == 1) && (m < 0 || m > (nearby > 0 ? nearby : 5000)))
				continue;
			if (r.has("category_id") && r.num("category_id", 0) != it.category)
				continue;
			if (r.has("mail") && r.i("mail", 0) != it.mail)
				continue;
			if (keyword.length() > 0 && !(type == 4 ? r.db.cityAt(it.x, it.y) + it.location.toJSONString() : it.name + " " + it.description).contains(keyword))
				continue;
			l.add(it);
		}
		Collections.sort(l, new Comparator<Item>() {
			public int compare(Item a, Item b) {
				switch (type) {
				case 3: return b.bids.size() != a.bids.size() ? b.bids.size() - a.bids.size() : Long.compare(b.createdAt, a.createdAt);
				case 6: case 9: return Long.compare(a.endTime, b.endTime);
				case 7: return Shapes.price(a) - Shapes.price(b);
				case 1: case 8: return Double.compare(Shapes.metres(here, a.x, a.y), Shapes.metres(here, b.x, b.y));
				case 11: return Long.compare(b.endTime, a.endTime);
				default: return Long.compare(b.createdAt, a.createdAt) != 0 ? Long.compare(b.createdAt, a.createdAt) : Long.compare(b.id, a.id);
				}
			}
		});
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Item it : l)
			out.add(Shapes.itemEntry(r, it));
		JSONObject page = Shapes.page(r, out, 20);
		JSONArray hot = new JSONArray();
		if (type == 3)
			for (JSONObject b : r.db.banners) {
				JSONObject o = new JSONObject(true);
				o.putAll(b);
				o.put("image_url", Shapes.picUrl(r, b.getString("pic")));
				hot.add(o);
			}
		page.put("extra", obj("hot_lists", hot));
		return page;
	}

	static Object object_info(Req r) {
		Item it = r.db.item(r.num("object_id", 0));
		if (!visible(r, it))
			throw new Req.Fail(200108, "没有权限查看");
		return Shapes.itemDetail(r, it);
	}

	static Object object_category_list(Req r) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < Store.CATEGORIES.length; i++)
			l.add(obj("category_id", i, "name", Store.CATEGORIES[i], "logo", Shapes.picUrl(r, "cat_" + i)));
		return Shapes.page(r, l, 30);
	}

	/** A new seller auctions for at most NEW_SELLER_BID_DAYS; after UNLOCK_AFTER items, for up to MAX_BID_DAYS. */
	static final int NEW_SELLER_BID_DAYS = 3, UNLOCK_AFTER = 3;

	static int published(Req r, User u) {
		int n = 0;
		for (Item it : r.db.items.values())
			if (it.owner == u.id)
				n++;
		return n;
	}

	/** Publishing limits; break_send_count is how many more items unlock the longer auctions. */
	static Object object_pre_add(Req r) {
		int left = Math.max(0, UNLOCK_AFTER - published(r, r.me()));
		return obj("max_stock", MAX_STOCK, "max_bid_days", left == 0 ? MAX_BID_DAYS : NEW_SELLER_BID_DAYS, "max_bid_price", maxStartPrice(r.me()),
				"break_send_count", left, "unlocked", left == 0 ? 1 : 0);
	}

	/** The highest start price of a new item, as the publish screens state it: 300, or 1000 for a vendor. */
	static int maxStartPrice(User u) {
		return u.vendor ? 1000 : 300;
	}

	/** The caller's last place (the circle of their newest item), else nothing: the app then asks for a circle. */
	static Object object_default_position(Req r) {
		User me = r.me();
		List<Item> all = new ArrayList<Item>(r.db.items.values());
		Collections.reverse(all);
		for (Item it : all)
			if (it.owner == me.id && !it.location.isEmpty())
				return it.location;
		return new JSONObject();
	}

	static Object object_upload_pic(Req r) {
		r.me();
		byte[] data = r.files.get("ufile");
		if (data == null || data.length == 0)
			throw new Req.Fail(1, "没有图片");
		String s = r.db.savePic(data);
		return obj("pic_str", s, "pic_url", Shapes.picUrl(r, s));
	}

	static int ranged(Req r, String k, int def, int min, int max, String what) {
		int v = r.i(k, def);
		if (v < min || v > max)
			throw new Req.Fail(1, what);
		return v;
	}

	/** The fields add and info_update share. */
	static void fields(Req r, Item it) {
		if (r.has("name"))
			it.name = r.str("name");
		if (it.name.trim().length() == 0)
			throw new Req.Fail(1, "请填写宝贝名称");
		it.category = ranged(r, "category_id", it.category, 0, Store.CATEGORIES.length - 1, "分类不正确");
		it.circleId = r.num("circle_id", it.circleId);
		JSONObject loc = r.json("location");
		if (loc != null) {
			it.location = loc;
			JSONObject pos = loc.get("position") instanceof JSONObject ? loc.getJSONObject("position") : loc;
			it.x = pos.getDoubleValue("x");
			it.y = pos.getDoubleValue("y");
		}
		it.startPrice = ranged(r, "start_price", it.startPrice, 0, MAX_PRICE, "起拍价不正确");
		it.expectedPrice = r.i("expected_price", it.expectedPrice);
		it.autoRebid = r.i("auto_rebid", it.autoRebid) == 1 ? 1 : 0;
		it.mail = ranged(r, "mail", it.mail, 0, 5, "交易方式不正确");
		it.distanceLimit = ranged(r, "distance_limit", it.distanceLimit, 0, 4, "距离限制不正确");
		if (r.params.containsKey("mail_remark"))
			it.mailRemark = r.str("mail_remark");
		it.stock = ranged(r, "stock", it.stock, 1, MAX_STOCK, "数量不正确");
		if (r.has("pics")) {
			it.pics.clear();
			for (String p : r.str("pics").split(";"))
				if (p.trim().length() > 0) {
					if (!r.db.pics.containsKey(r.db.picName(p.trim())))
						throw new Req.Fail(1, "图片不存在");
					it.pics.add(p.trim());
				}
		}
	}

	static Object object_add(Req r) {
		User me = r.me();
		Item it = new Item();
		it.owner = me.id;
		it.description = r.str("description");
		fields(r, it);
		if (it.startPrice > maxStartPrice(me))
			throw new Req.Fail(1, "起拍价不能超过" + maxStartPrice(me));
		it.bidDays = ranged(r, "bid_days", 1, 1, published(r, me) >= UNLOCK_AFTER ? MAX_BID_DAYS : NEW_SELLER_BID_DAYS, "竞拍天数不正确");
		it.endTime = Store.now() + it.bidDays * 86400L;
		it.id = r.db.id();
		r.db.items.put(it.id, it);
		r.db.award(me, 1);
		if (r.has("site_ids"))
			UserApi.share(r, "object", it.id);
		for (User u : r.db.users.values())
			if (u.follows.contains(me.id))
				r.db.notify(u.id, "follow", obj("user_id", me.id, "object_id", it.id));
		return Shapes.itemDetail(r, it);
	}

	static Item mine(Req r) {
		Item it = r.db.item(r.num("object_id", 0));
		if (it.owner != r.me().id)
			throw new Req.Fail(200108, "没有权限");
		return it;
	}

	static Object object_info_update(Req r) {
		Item it = mine(r);
		fields(r, it);
		if (r.has("description"))
			it.description = r.str("description");
		if (r.has("description_append"))
			it.description += "\n" + r.str("description_append");
		if (r.i("bid_days_modified", 0) == 1 && it.status == 1) {
			it.bidDays = ranged(r, "bid_days", it.bidDays, 1, MAX_BID_DAYS, "竞拍天数不正确");
			it.endTime = it.createdAt + it.bidDays * 86400L;
		}
		r.db.event(it.id, r.db.statusEvent(it));
		return null;
	}

	static Object object_delete(Req r) {
		Item it = mine(r);
		if (it.status != 1 || !it.bids.isEmpty())
			throw new Req.Fail(1, "已有人出价，不能删除");
		it.deleted = true;
		return null;
	}

	/** Hides an ended item from others' lists (cancel=1 shows it again). */
	static Object object_hide(Req r) {
		Item it = mine(r);
		if (it.status == 1)
			throw new Req.Fail(1, "竞拍结束后才能隐藏");
		it.privately = r.i("cancel", 0) == 1 ? -1 : 1;
		return null;
	}

	static Object object_follow(Req r) {
		User me = r.me();
		Item it = r.db.item(r.num("object_id", 0));
		if (it.followers.add(me.id)) {
			me.favs.add(it.id);
			for (User u : r.db.users.values())
				if (u.follows.contains(me.id) && u.id != it.owner)
					r.db.notify(u.id, "follow", obj("user_id", me.id, "object_id", it.id));
		}
		return null;
	}

	static Object object_unfollow(Req r) {
		User me = r.me();
		r.db.item(r.num("object_id", 0)).followers.remove(me.id);
		me.favs.remove(r.num("object_id", 0));
		return null;
	}

	static Object object_share(Req r) {
		return UserApi.share(r, "object", r.db.item(r.num("object_id", 0)).id);
	}

	// ---- long-poll subscriptions (the poll itself is MoreApi.poll)

	static Object object_polling_info(Req r) {
		return MoreApi.pollingInfo(r, false);
	}

	static Object object_enterPolling(Req r) {
		MoreApi.client(r, false).watching.add(r.db.item(r.num("object_id", 0)).id);
		return null;
	}

	static Object object_leavePolling(Req r) {
		MoreApi.client(r, false).watching.remove(r.num("object_id", 0));
		r.db.notifyAll();
		return null;
	}

	// ---- bidding and deals

	/**
	 * A bid above the current price (at least the start price when nobody bid), within the
	 * balance and the distance limit. The bidder's mili for the bid is reserved; a bidder who
	 * drops out of the leading places gets theirs back.
	 */
	static Object object_bid(Req r) {
		User me = r.me();
		Item it = r.db.item(r.num("object_id", 0));
		if (it.owner == me.id)
			throw new Req.Fail(1, "不能竞拍自己的宝贝");
		if (it.status != 1 || it.endTime <= Store.now())
			throw new Req.Fail(1, "竞拍已结束");
		if (r.db.users.get(it.owner).black.contains(me.id))
			throw new Req.Fail(1, "卖家已将你加入黑名单");
		int price = r.i("bid_price", -1);
		List<Bid> before = it.leaders();
		int floor = before.size() < it.stock ? it.startPrice : before.get(before.size() - 1).price + 1;
		if (price < floor || price > MAX_PRICE)
			throw new Req.Fail(1, "出价至少为 " + floor + " 米粒");
		if (it.distanceLimit > 0) {
			double m = Shapes.metres(Shapes.here(r), it.x, it.y);
			if (m < 0 || m > DISTANCE_LIMIT[it.distanceLimit])
				throw new Req.Fail(900004, "你不在卖家限定的距离内");
		}
		int held = 0;
		for (Bid b : before)
			if (b.uid == me.id)
				held = b.price;
		if (me.mili + held < price)
			throw new Req.Fail(1, "米粒不足");
		JSONObject meta = obj("object_id", it.id, "user_id", it.owner);
		if (held > 0)
			r.db.ledger(me, held, "出价更新，退回冻结米粒", meta);
		r.db.ledger(me, -price, "竞拍「" + it.name + "」冻结米粒", meta);
		Bid b = new Bid();
		b.uid = me.id;
		b.price = price;
		for (Bid o : it.bids)
			if (o.uid == me.id)
				b.n++;
		b.n++;
		it.bids.add(b);
		List<Bid> after = it.leaders();
		for (Bid o : before)
			if (o.uid != me.id && !containsUser(after, o.uid)) {
				r.db.ledger(r.db.users.get(o.uid), o.price, "被超过，退回「" + it.name + "」冻结米粒", meta);
				r.db.notify(o.uid, "notification", obj("type", 11, "object_id", it.id, "text", "你在「" + it.name + "」的出价已被超过"));
			}
		r.db.notify(it.owner, "bid", obj("object_id", it.id, "user_id", me.id, "price", price));
		r.db.event(it.id, obj("object_id", it.id, "bid_info", Shapes.bidInfo(r, it)));
		return obj("my_mili", me.mili);
	}

	static boolean containsUser(List<Bid> l, long uid) {
		for (Bid b : l)
			if (b.uid == uid)
				return true;
		return false;
	}

	/** The caller's own deal on the item (as the winner). */
	static Deal myDeal(Req r, Item it) {
		Deal d = it.deal(r.me().id);
		if (d == null)
			throw new Req.Fail(200108, "你没有拍到这件宝贝");
		return d;
	}

	static void dealNotice(Req r, Item it, long to, String text) {
		r.db.notify(to, "notification", obj("type", 10, "object_id", it.id, "text", text));
		r.db.event(it.id, r.db.statusEvent(it));
	}

	/** A rating of the counterpart of a finished deal; it may be changed once afterwards. */
	static Object object_judge(Req r) {
		User me = r.me();
		Item it = r.db.item(r.num("object_id", 0));
		long to = r.num("to_user_id", 0);
		boolean party = it.owner == me.id ? it.deal(to) != null : it.deal(me.id) != null && to == it.owner;
		if (!party)
			throw new Req.Fail(200108, "只能评价交易对方");
		int star = ranged(r, "star", 5, 1, 5, "请选择星级");
		JSONObject j = null;
		for (JSONObject o : it.judges)
			if (o.getLongValue("user_id") == me.id && o.getLongValue("to_user_id") == to)
				j = o;
		if (j == null) {
			j = new JSONObject(true);
			it.judges.add(j);
		} else if (j.getIntValue("modified") > 0) {
			throw new Req.Fail(1, "评星只能修改一次");
		} else {
			j.put("modified", 1);
		}
		j.put("user_id", me.id);
		j.put("to_user_id", to);
		j.put("star", star);
		j.put("word", r.str("word"));
		r.db.notify(to, "notification", obj("type", 6, "object_id", it.id, "user_id", me.id, "star", star, "word", r.str("word")));
		return obj("word", r.str("word"), "can_modify_judge", 1 - j.getIntValue("modified"));
	}

	/** The buyer asks for mili back, once a deal: not yet received (2→6) or received (3→4). */
	static Object object_retrieve(Req r) {
		Item it = r.db.item(r.num("object_id", 0));
		Deal d = myDeal(r, it);
		if (d.status != 2 && d.status != 3 || d.retrieveEnded == 1)
			throw new Req.Fail(1, "当前状态不能申请退米");
		int price = r.i("retrieve_price", d.price);
		if (price <= 0 || price > d.price)
			throw new Req.Fail(1, "退米数量不正确");
		d.retrievePrice = price;
		d.reason = r.i("reason", 0);
		d.description = r.str("description");
		d.withReturned = r.i("with_returned", 0) == 1 ? 1 : 0;
		d.pics.clear();
		for (String p : r.str("pics").split(";"))
			if (p.trim().length() > 0)
				d.pics.add(p.trim());
		d.status = d.status == 2 ? 6 : 4;
		dealNotice(r, it, it.owner, r.me().nick + " 申请退回「" + it.name + "」的 " + price + " 米粒");
		return null;
	}

	/** The buyer drops a pending or refused request: back to received (5) or not received (7). */
	static Object object_cancel_retrieve(Req r) {
		Item it = r.db.item(r.num("object_id", 0));
		Deal d = myDeal(r, it);
		if (d.status != 4 && d.status != 6 && d.status != 9)
			throw new Req.Fail(1, "没有进行中的退米申请");
		d.status = d.paid ? 5 : 7;
		dealNotice(r, it, it.owner, r.me().nick + " 取消了「" + it.name + "」的退米申请");
		return null;
	}

	/** Reserved mili of a deal goes to the seller (what the buyer does not get back). */
	static void pay(Req r, Item it, Deal d, int amount) {
		d.paid = true;
		if (amount > 0)
			r.db.ledger(r.db.users.get(it.owner), amount, "卖出「" + it.name + "」", obj("object_id", it.id, "user_id", d.buyer));
	}

	/**
	 * The seller refuses (disagree=1, →9) or agrees (→8). A request with return waits for the
	 * goods first (with_returned stays 1 until the proof or a second agreement); then the asked
	 * mili goes back to the buyer: from the seller's balance when already paid, else out of the
	 * reserved price, the rest to the seller.
	 */
	static Object object_agree_retrieve(Req r) {
		Item it = mine(r);
		Deal d = it.deal(r.num("bid_user_id", 0));
		boolean waiting = d != null && d.status == 8 && d.withReturned == 1;
		if (d == null || d.status != 4 && d.status != 6 && !waiting)
			throw new Req.Fail(1, "没有进行中的退米申请");
		User seller = r.db.users.get(it.owner), buyer = r.db.users.get(d.buyer);
		if (r.i("disagree", 0) == 1) {
			if (waiting)
				throw new Req.Fail(1, "已同意退米，等待买家退货");
			d.status = 9;
			d.retrieveEnded = 1;
			dealNotice(r, it, d.buyer, "卖家拒绝了你对「" + it.name + "」的退米申请");
		} else if (d.withReturned == 1 && !waiting) {
			d.status = 8;
			dealNotice(r, it, d.buyer, "卖家同意了你对「" + it.name + "」的退米申请，请退回宝贝");
		} else {
			if (d.paid && seller.mili < d.retrievePrice)
				throw new Req.Fail(1, "米粒不足，无法退米");
			if (d.paid)
				r.db.ledger(seller, -d.retrievePrice, "同意退米「" + it.name + "」", obj("object_id", it.id, "user_id", d.buyer));
			else
				pay(r, it, d, d.price - d.retrievePrice);
			r.db.ledger(buyer, d.retrievePrice, "「" + it.name + "」退米", obj("object_id", it.id, "user_id", it.owner));
			d.status = 8;
			d.withReturned = 0;
			d.retrieveEnded = 1;
			dealNotice(r, it, d.buyer, "卖家同意了你对「" + it.name + "」的退米申请");
		}
		return null;
	}

	/** The buyer got the goods: the reserved mili goes to the seller (2→3, 7→3). */
	static Object object_confirm_receive(Req r) {
		Item it = r.db.item(r.num("object_id", 0));
		Deal d = myDeal(r, it);
		if (d.status != 2 && d.status != 7)
			throw new Req.Fail(1, "当前状态不能确认收货");
		d.status = 3;
		pay(r, it, d, d.price);
		dealNotice(r, it, it.owner, r.me().nick + " 确认收到了「" + it.name + "」");
		return null;
	}

	/** Proof that the goods went back, for a refund agreed with return: the request waits on the seller again (→6). */
	static Object object_returned(Req r) {
		Item it = r.db.item(r.num("object_id", 0));
		Deal d = myDeal(r, it);
		if (d.status != 8 || d.withReturned != 1)
			throw new Req.Fail(1, "不需要退货");
		d.returnDescription = r.str("description");
		d.returnPics.clear();
		for (String p : r.str("pics").split(";"))
			if (p.trim().length() > 0)
				d.returnPics.add(p.trim());
		d.status = 6;
		d.withReturned = 0;
		dealNotice(r, it, it.owner, r.me().nick + " 已退回「" + it.name + "」");
		return null;
	}

	/** The bidders, highest first, each with the deal of a winner (the seller's bid list). */
	static Object object_bid_list(Req r) {
		Item it = r.db.item(r.num("object_id", 0));
		List<Bid> rank = it.ranking();
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < rank.size(); i++) {
			Bid b = rank.get(i);
			User u = r.db.users.get(b.uid);
			JSONObject o = obj("user_id", u.id, "logo", Shapes.picUrl(r, u.logo()), "nick", u.nick, "orgnization", u.org, "career", u.career, "created_at", b.at,
					"bid_price", b.price, "num", b.n, "current", i < it.stock ? 1 : 0, "to_user_info", Shapes.user(r, u));
			Deal d = it.deal(u.id);
			if (d != null) {
				o.put("status", d.status);
				o.put("with_returned", d.withReturned);
				o.put("transaction_desc", Shapes.rich(u.nick + " 以 " + d.price + " 米粒拍得"));
				JSONArray jl = new JSONArray();
				for (JSONObject j : it.judges)
					if (j.getLongValue("user_id") == u.id || j.getLongValue("to_user_id") == u.id)
						jl.add(j);
				o.put("judge_list", jl);
				o.put("can_modify_judge", Shapes.canModifyJudge(jl, r.viewer()));
			}
			l.add(o);
		}
		JSONObject page = Shapes.page(r, l, 30);
		page.put("extra", obj("current_price", Shapes.price(it), "finished", it.status == 1 ? 0 : 1, "user_info", Shapes.seller(r, r.db.users.get(it.owner))));
		return page;
	}

	// ---- comments

	static Object object_comment(Req r) {
		User me = r.me();
		Item it = r.db.item(r.num("object_id", 0));
		if (r.str("content").trim().length() == 0)
			throw new Req.Fail(1001, "请输入评论内容");
		if (r.db.users.get(it.owner).black.contains(me.id))
			throw new Req.Fail(1001, "卖家已将你加入黑名单");
		Comment c = new Comment();
		c.id = r.db.id();
		c.uid = me.id;
		c.toUid = r.num("to_user_id", 0);
		if (c.toUid > 0)
			r.db.user(c.toUid);
		c.text = r.str("content");
		it.comments.add(c);
		List<Long> told = new ArrayList<Long>();
		told.add(me.id);
		for (long to : new long[] { it.owner, c.toUid })
			if (to > 0 && !told.contains(to)) {
				told.add(to);
				r.db.notify(to, "comment", obj("user_id", me.id, "object_id", it.id, "comment_id", c.id));
			}
		for (Object seg : Shapes.mentions(r, c.text)) {
			JSONObject e = ((JSONObject) seg).getJSONObject("e");
			if (e != null && !told.contains(e.getLong("user_id"))) {
				told.add(e.getLong("user_id"));
				r.db.notify(e.getLongValue("user_id"), "comment", obj("user_id", me.id, "object_id", it.id, "comment_id", c.id));
			}
		}
		return Shapes.comment(r, c);
	}

	static Object object_comment_drop(Req r) {
		User me = r.me();
		Item it = r.db.item(r.num("object_id", 0));
		for (Comment c : it.comments)
			if (c.id == r.num("comment_id", 0)) {
				if (c.uid != me.id && it.owner != me.id)
					throw new Req.Fail(200108, "只能删除自己的评论");
				it.comments.remove(c);
				return null;
			}
		throw new Req.Fail(1, "评论不存在");
	}

	/** Unsigned and wrapped in {"result":...}: the item page's older comments before the cursor. */
	static Object object_comment_list(Req r) {
		Item it = r.db.item(r.num("object_id", 0));
		JSONObject page = Shapes.commentPage(r, it.comments, null, r.num("last_stamp", 0), r.pageSize(20));
		return Req.Raw.json(obj("result", obj("ret", 0, "data", page)));
	}
}
