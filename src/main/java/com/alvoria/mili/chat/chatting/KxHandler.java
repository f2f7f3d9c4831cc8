/*
 * A Handler that passes each delivered message to every registered callback, in the order they
 * were added, on the handler's thread.
 */
package com.alvoria.mili.chat.chatting;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

public class KxHandler extends Handler {

	List<HandlerCallback> callbackList = new ArrayList<HandlerCallback>();

	public void addCallback(HandlerCallback cb) {
		// Duplicates are detected with equals, so a callback registered twice runs only once.
		if (!callbackList.contains(cb))
			callbackList.add(cb);
	}

	public void clear() {
		callbackList.clear();
	}

	@Override
	public void handleMessage(Message msg) {
		// Null messages reach no callback.
		if (msg == null)
			return;

		for (HandlerCallback cb : callbackList) {
			cb.handleMessage(msg);
		}
	}

	public void removeCallback(HandlerCallback cb) {
		callbackList.remove(cb);
	}

	public static abstract class HandlerCallback {
		public abstract void handleMessage(Message msg);
	}

}
