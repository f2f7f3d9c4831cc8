/*
 * Front door for the friend, follow and invite operations. Each factory returns the operation
 * already pending under its key, or creates one, starts it, and files it in its table. Callers can
 * attach listeners to the returned instance. The Is* methods report whether a request for a key is
 * still in flight; an entry disappears when the operation's HTTP callback removes it.
 */
package operation;

import java.util.Dictionary;
import java.util.Hashtable;

// Keeps at most one pending operation per key; each operation removes itself when done.
public class StaticOperationHelper {
	/**
	 * Friend tables are keyed by user id, follow tables by object id, and invites by phone string.
	 * Long keys are autoboxed from the long arguments.
	 */
	static Dictionary<Long, StaticOperation> add_friend = new Hashtable<Long, StaticOperation>();
	static Dictionary<Long, StaticOperation> remove_friend = new Hashtable<Long, StaticOperation>();
	static Dictionary<Long, StaticOperation> follow_item = new Hashtable<Long, StaticOperation>();
	static Dictionary<Long, StaticOperation> unfollow_item = new Hashtable<Long, StaticOperation>();
	static Dictionary<String, StaticOperation> invite_sms = new Hashtable<String, StaticOperation>();

	/**
	 * A second call for the same user while the first is pending returns that same instance and
	 * sends no new request. opes and key are set here so the callback can remove the entry.
	 */
	public final static StaticOperation AddFriend(long user_id) {
		StaticOperation ope = add_friend.get(user_id);
		if (ope == null) {
			ope = new AddFriend(user_id);
			ope.execute();
			ope.opes = add_friend;
			ope.key = user_id;
			add_friend.put(user_id, ope);
		}
		return ope;
	}

	public final static StaticOperation FollowItem(long user_id, long object_id) {
		// Keyed by object_id only, so two user ids following the same object share one pending
		// entry.
		StaticOperation ope = follow_item.get(object_id);
		if (ope == null) {
			ope = new FollowItem(user_id, object_id);
			ope.execute();
			ope.opes = follow_item;
			ope.key = object_id;
			follow_item.put(object_id, ope);
		}
		return ope;
	}

	/**
	 * True only between the request starting and its callback removing the entry.
	 */
	public final static boolean IsAddFriend(long user_id) {
		StaticOperation ope = add_friend.get(user_id);
		return ope != null;
	}

	/**
	 * The follow table is keyed by object ids, so the argument is matched against object ids.
	 */
	public final static boolean IsFollowItem(long user_id) {
		StaticOperation ope = follow_item.get(user_id);
		return ope != null;
	}

	public final static boolean IsRemoveFriend(long user_id) {
		StaticOperation ope = remove_friend.get(user_id);
		return ope != null;
	}

	/**
	 * The unfollow table is keyed by object ids, so the argument is matched against object ids.
	 */
	public final static boolean IsUnFollowItem(long user_id) {
		StaticOperation ope = unfollow_item.get(user_id);
		return ope != null;
	}

	public final static StaticOperation RemoveFriend(long user_id) {
		StaticOperation ope = remove_friend.get(user_id);
		if (ope == null) {
			ope = new RemoveFriend(user_id);
			ope.execute();
			ope.opes = remove_friend;
			ope.key = user_id;
			remove_friend.put(user_id, ope);
		}
		return ope;
	}

	public final static StaticOperation UnFollowItem(long user_id,
			long object_id) {
		// Keyed by object_id, like the follow table, but in a separate table, so a follow and an
		// unfollow for one object can both be pending.
		StaticOperation ope = unfollow_item.get(object_id);
		if (ope == null) {
			ope = new UnfollowItem(user_id, object_id);
			ope.execute();
			ope.opes = unfollow_item;
			ope.key = object_id;
			unfollow_item.put(object_id, ope);
		}
		return ope;
	}

	/**
	 * Keyed by the raw, unencoded phone string; an identical string passed while pending reuses
	 * the existing request.
	 */
	public static final StaticOperation inviteContactItem(String phoneStr) {
		StaticOperation ope = invite_sms.get(phoneStr);
		if (ope == null) {
			ope = new InviteContactItem(phoneStr);
			ope.key = phoneStr;
			ope.opes = invite_sms;
			ope.execute();
			invite_sms.put(phoneStr, ope);
		}
		return ope;
	}

	public final static boolean isInvitingItem(String phoneStr) {
		StaticOperation ope = invite_sms.get(phoneStr);
		return ope != null;
	}
}
