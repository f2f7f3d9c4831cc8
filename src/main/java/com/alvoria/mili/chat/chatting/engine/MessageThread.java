/*
 * Turns one JSON response into a message batch. Each element of "list" becomes a ChatMessage, in
 * order. An optional "polling" object becomes connection details with cookies, and "notification"
 * becomes the unread info.
 */
package com.alvoria.mili.chat.chatting.engine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageThread {
	public ArrayList<ChatMessage> msgList = new ArrayList<ChatMessage>();
	public PollingLoginInfo loginInfo;
	public MessageCenter.UnreadInfo unreadInfo;

	public static MessageThread parse(JSONObject object) {
		MessageThread thread = new MessageThread();

		List<ChatMessage> list = new ArrayList<ChatMessage>();
		JSONArray array = object.optJSONArray("list");
		// A missing "list" gives an empty msgList. A non-object element reaches ChatMessage.parse
		// as null, since optJSONObject returns null for it.
		int count = array == null ? 0 : array.length();
		for (int i = 0; i < count; i++) {
			JSONObject messageJson = array.optJSONObject(i);
			list.add(ChatMessage.parse(messageJson));
		}
		thread.msgList.addAll(list);

		JSONObject pollingInfo = object.optJSONObject("polling");
		JSONObject unreadJson = object.optJSONObject("notification");

		if (pollingInfo != null) {
			thread.loginInfo = PollingLoginInfo
					.parse(pollingInfo);
		}
		// Parsed even when "notification" is absent, in which case null is passed on.
		thread.unreadInfo = MessageCenter.UnreadInfo.parse(unreadJson);
		return thread;
	}

	public static class PollingLoginInfo {
		public final HashMap<String, String> cookies = new HashMap<String, String>();
		public String host;
		public int seq;
		public String category;

		/**
		 * Returns null for null input. Cookies map name to value for each object in "cookie", and
		 * a repeated name keeps its last value. Missing host or category become empty strings and
		 * a missing seq becomes 0, as the org.json opt getters return.
		 */
		public static PollingLoginInfo parse(JSONObject object) {
			PollingLoginInfo loginInfo = null;
			if (object != null) {
				loginInfo = new PollingLoginInfo();
				loginInfo.host = object.optString("host");
				JSONArray cookieArray = object
						.optJSONArray("cookie");
				if ((cookieArray != null) && (cookieArray.length() > 0)) {
					int len = cookieArray.length();
					for (int i = 0; i < len; i++) {
						JSONObject cookieJson = cookieArray
								.optJSONObject(i);
						if (cookieJson != null) {
							String name = cookieJson.optString("name");
							String value = cookieJson.optString("value");
							if ((name != null) || (value != null)) {
								loginInfo.cookies.put(name, value);
							}
						}
					}
				}
				loginInfo.seq = object.optInt("seq");
				loginInfo.category = object.optString("category");
			}
			return loginInfo;
		}
	}
}
