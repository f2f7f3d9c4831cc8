package server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The test side of the server's chat and notices: what other users do, and what the server stored. */
public final class ChatSeed {
	private ChatSeed() {
	}

	/** A user who signed up on another phone. */
	public static long user(MiliServer s, String nick) {
		synchronized (s.db) {
			return s.db.newUser(nick).id;
		}
	}

	/** The user signs in on his phone (and so is online). */
	public static void signIn(MiliServer s, long uid) {
		synchronized (s.db) {
			s.db.newSession(s.db.users.get(uid));
		}
	}

	/** A text message from one user to another, as /message/new.json stores and pushes it. */
	public static long say(MiliServer s, long from, long to, String text) {
		synchronized (s.db) {
			Store.Message m = new Store.Message();
			m.id = s.db.id();
			m.from = from;
			m.to = to;
			m.content = Shapes.obj("type", 1, "message", Shapes.rich(text));
			s.db.messages.add(m);
			s.db.chatEvent(to, MoreApi.chatMessage(req(s), m));
			return m.id;
		}
	}

	/** An item on sale by this user, with one picture, at the first known place. */
	public static long item(MiliServer s, long owner, String name) {
		synchronized (s.db) {
			Store.Item it = new Store.Item();
			it.id = s.db.id();
			it.owner = owner;
			it.name = name;
			it.startPrice = 5;
			it.endTime = Store.now() + 86400;
			it.pics.add(s.db.savePic(Store.GREY_PNG));
			it.location = Shapes.obj("name", s.db.pois.get(0).name, "x", s.db.pois.get(0).x, "y", s.db.pois.get(0).y);
			it.x = s.db.pois.get(0).x;
			it.y = s.db.pois.get(0).y;
			s.db.items.put(it.id, it);
			return it.id;
		}
	}

	/** A comment on the item as /object/comment.json stores it (without its notice). */
	public static long comment(MiliServer s, long uid, long oid, String text) {
		synchronized (s.db) {
			Store.Comment c = new Store.Comment();
			c.id = s.db.id();
			c.uid = uid;
			c.text = text;
			s.db.items.get(oid).comments.add(c);
			return c.id;
		}
	}

	static Req req(MiliServer s) {
		Req r = new Req();
		r.db = s.db;
		r.host = s.getBaseUrl().substring(7);
		return r;
	}

	/** The reader opened the conversation on its phone: the messages from the sender are read. */
	public static void read(MiliServer s, long reader, long from) {
		synchronized (s.db) {
			for (Store.Message m : s.db.messages)
				if (m.to == reader && m.from == from)
					m.status = 3;
		}
	}

	/** A notice in one category of the message centre. */
	public static void notice(MiliServer s, long uid, String cat, String payload) {
		synchronized (s.db) {
			s.db.notify(uid, cat, JSONObject.parseObject(payload));
		}
	}

	/** A follow as /user/friend_add.json stores it (with its notice). */
	public static void follow(MiliServer s, long from, long to) {
		synchronized (s.db) {
			s.db.users.get(from).follows.add(to);
			s.db.notify(to, "notification", Shapes.obj("type", 4, "user_id", from));
		}
	}

	public static boolean follows(MiliServer s, long from, long to) {
		synchronized (s.db) {
			return s.db.users.get(from).follows.contains(to);
		}
	}

	/** Puts whom on (or off) who's blacklist. */
	public static void block(MiliServer s, long who, long whom, boolean on) {
		synchronized (s.db) {
			if (on)
				s.db.users.get(who).black.add(whom);
			else
				s.db.users.get(who).black.remove(whom);
		}
	}

	/** What the sender sent to the receiver, oldest first, as "type:status:content". */
	public static List<String> sent(MiliServer s, long from, long to) {
		synchronized (s.db) {
			List<String> l = new ArrayList<String>();
			for (Store.Message m : s.db.messages)
				if (m.from == from && m.to == to)
					l.add(m.content.getIntValue("type") + ":" + m.status + ":" + m.content.toJSONString());
			return l;
		}
	}
}
