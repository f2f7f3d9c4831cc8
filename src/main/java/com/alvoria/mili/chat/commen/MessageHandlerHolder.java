/*
 * Process-wide singleton that broadcasts a message to every registered Handler. Handlers are held
 * through weak references, so registering does not keep them alive. All three operations lock the
 * list, so handlers can be added or removed from any thread.
 */
package com.alvoria.mili.chat.commen;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * handler消息池，用于消息监听
 *
 */
public class MessageHandlerHolder {

	protected ArrayList<WeakReference<Handler>> handlers = new ArrayList<WeakReference<Handler>>();

	private MessageHandlerHolder() {
	}

	protected static MessageHandlerHolder inst = new MessageHandlerHolder();

	public static MessageHandlerHolder getInstance() {
		return inst;
	}

	public boolean addHandler(Handler handler) {
		synchronized (handlers) {
			// Duplicates are not checked, so a handler added twice receives each fired message
			// twice.
			return handlers.add(new WeakReference<Handler>(handler));
		}
	}

	public void fireMessage(Message msg) {
		synchronized (handlers) {
			for (WeakReference<Handler> handler : handlers) {
				if (null == handler) {
					continue;
				} else {
					Handler h;
					try {
						h = handler.get();
						if (null != h) {
							Message message = Message.obtain();
							// Each handler gets its own copy, because one Message instance can be
							// queued only once; the caller's msg is never sent itself.
							message.copyFrom(msg);
							h.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
		}
	}

	public boolean removeHandler(Handler handler) {
		synchronized (handlers) {
			int index = handlers.size() - 1;
			while (index > -1) {
				WeakReference<Handler> weakHandler = handlers.get(index);
				// Walks from the end so that removals do not shift indexes still to be visited.
				// Entries whose handler has been collected are pruned too. The method always
				// returns true.
				if (weakHandler == null || weakHandler.get() == null
						|| weakHandler.get() == handler) {
					handlers.remove(index);
				}
				index--;
			}
		}
		return true;
	}
}
