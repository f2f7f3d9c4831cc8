package server;

import com.alibaba.fastjson.JSONObject;

/** The test side of the server for the account jobs: a user another phone made, and what the server keeps of one. */
public final class AccountSeed {
	private AccountSeed() {
	}

	/** A user who signed in on the site's login page (site 1) before and finished the profile. */
	public static long returning(MiliServer s, String nick) {
		return returning(s, nick, 0);
	}

	/** The same, having got as far as this login step (6: the mobile number is still to verify). */
	public static long returning(MiliServer s, String nick, int step) {
		synchronized (s.db) {
			Req r = new Req();
			r.db = s.db;
			Store.User u = UserApi.snsUser(r, 1, nick, nick, s.db.token(8), Store.now() + 86400);
			u.step = step;
			return u.id;
		}
	}

	/** The user as the server keeps it: nick, gender, sign, city, mobile, logos (count), invited_by, step, invite_code, sms_code. */
	public static JSONObject user(MiliServer s, long uid) {
		synchronized (s.db) {
			Store.User u = s.db.users.get(uid);
			return Shapes.obj("nick", u.nick, "gender", u.gender, "sign", u.sign, "city", u.city, "mobile", u.mobile, "logos", u.logos.size(),
					"invited_by", u.invitedBy, "step", u.step, "invite_code", u.inviteCode, "sms_code", u.code);
		}
	}

	/** Whether the server still takes this access token. */
	public static boolean session(MiliServer s, String token) {
		synchronized (s.db) {
			return s.db.sessions.containsKey(token);
		}
	}
}
