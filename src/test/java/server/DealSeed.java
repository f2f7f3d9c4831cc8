package server;

import java.util.ArrayList;
import java.util.List;

/** The test side of the server's deals: what it stored of a winner's deal, its ratings and an item's hiding. */
public final class DealSeed {
	private DealSeed() {
	}

	/** The buyer's deal as "status retrieve_price/reason/with_returned pics:n returned:description,n". */
	public static String deal(MiliServer s, long oid, long buyer) {
		synchronized (s.db) {
			Store.Deal d = s.db.items.get(oid).deal(buyer);
			return d.status + " " + d.retrievePrice + "/" + d.reason + "/" + d.withReturned + " pics:" + d.pics.size() + " returned:" + d.returnDescription + ","
					+ d.returnPics.size();
		}
	}

	/** The item's ratings, each as "from>to:star:word". */
	public static List<String> judges(MiliServer s, long oid) {
		synchronized (s.db) {
			List<String> l = new ArrayList<String>();
			for (com.alibaba.fastjson.JSONObject j : s.db.items.get(oid).judges)
				l.add(j.getLongValue("user_id") + ">" + j.getLongValue("to_user_id") + ":" + j.getIntValue("star") + ":" + j.getString("word"));
			return l;
		}
	}

	/** One more picture on the item, as an edit of its pictures stores it. */
	public static void addPicture(MiliServer s, long oid) {
		synchronized (s.db) {
			s.db.items.get(oid).pics.add(s.db.savePic(Store.GREY_PNG));
		}
	}

	public static boolean hidden(MiliServer s, long oid) {
		synchronized (s.db) {
			return s.db.items.get(oid).privately > 0;
		}
	}
}
