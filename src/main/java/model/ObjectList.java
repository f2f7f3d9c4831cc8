/*
 * Paged list model that keeps loaded rows in list and one prefetched page in more, driven by
 * asynchronous operation queues that subclasses build. refresh replaces everything from the first
 * page, and get_more either appends a page or prefetches one into more. Each running queue sits in
 * tasks at its operation index with the caller sequences waiting on it, and it is dropped when it
 * finishes or when its last sequence cancels. Paging continues either with a token plus a start
 * offset or with the previous page's last_stamp.
 */
package model;

import android.text.TextUtils;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.OperationQueue;
import com.alvoria.mili.util.OperationQueueListener;
import com.alvoria.mili.util.utils;

import network.RequestOperationItem;

public abstract class ObjectList extends Widget implements OperationQueueListener {
	/**
	 * Rows shown to callers; more holds a prefetched page, which is merged onto the end of list
	 * before any further page is appended.
	 */
	public Object[] list;
	public Object[] more;
	public Object extra;
	public boolean has_more;
	/**
	 * Set to 3 when rows exist, 2 when a load produced none, 4 or 5 for particular error codes, 1
	 * for a failed load while still 0, and 0 by clean.
	 */
	public int status;
	private long lastid;
	private String token;

	/**
	 * Indexed by the OBJECTLIST_OPERATION_* values; a non-null slot means that operation is in
	 * flight.
	 */
	OperationItem[] tasks = new OperationItem[32];
	Object refresh_json;
	Object get_more_json;

	public static final int REFRESH_COMMAND = 0;
	public static final int GET_MORE_COMMAND = 1;
	public static final int OBJECTLIST_UPDATE_TYPE_CHANGE_ALL = 1;
	public static final int OBJECTLIST_UPDATE_TYPE_UPDATE = 2;
	public static final int OBJECTLIST_UPDATE_TYPE_INSERT = 3;
	public static final int OBJECTLIST_UPDATE_TYPE_REMOVE = 4;
	public static final int OBJECTLIST_OPERATION_REFRESH = 1;
	public static final int OBJECTLIST_OPERATION_GET_MORE = 2;
	public static final int OBJECTLIST_OPERATION_PRELOAD = 3;
	public static final int OBJECTLIST_OPERATION_CHANGE = 4;
	public static final int OBJECTLIST_OPERATION_ALL = 5;

	public ObjectList() {
		list = new Object[0];
		more = new Object[0];
	}

	public void clean() {
		list = new Object[0];
		more = new Object[0];
		extra = null;
		has_more = false;
		lastid = 0;
		token = null;
		status = 0;
		System.gc();
	}

	@Override
	void dealloc() {
		for (int i = 0; i < tasks.length; i++) {
			if (tasks[i] != null) {
				tasks[i].task.clean();
				tasks[i] = null;
			}
		}
		clean();
		super.dealloc();
	}

	/**
	 * On success, parses the response, stores it in the cache and sets status by whether any rows
	 * arrived. On failure, any status other than 0 is kept.
	 */
	void callback_refresh(int result_code) {
		if (result_code == 0) {
			parse(refresh_json);
			__save_cache(refresh_json);
			if (list.length + more.length > 0)
				status = 3;
			else
				status = 2;
		} else {
			if (result_code == 200106 || result_code == 200202) {
				status = 4;
			} else if (result_code == 200108 || result_code == 200203) {
				status = 5;
			} else {
				if (status == 0)
					status = 1;
			}
		}
		// The JSON is kept so its error can still be reported; the slot is emptied first, which
		// lets a listener call refresh again from inside the callback.
		Object save_json = refresh_json;
		tasks[OBJECTLIST_OPERATION_REFRESH].task.clean();
		tasks[OBJECTLIST_OPERATION_REFRESH] = null;
		refresh_json = null;
		execute_callback(result_code, OBJECTLIST_OPERATION_REFRESH, JsonHelper.get_error(save_json),
				null);

	}

	/**
	 * On success, the page goes through parse_items and last_stamp is read unless the token key
	 * reports type 4. The finished slot, preload or get-more, is freed before its callback runs.
	 */
	void callback_get_more(int result_code, boolean preload) {
		if (result_code == 0) {
			Object data = JsonHelper.getJsonForKey(get_more_json, "data");
			this.parse_items(preload, data);
			if (JsonHelper.getTypeForKey(data, "token") != 4) {
				this.lastid = JsonHelper.getLongForKey(data, "last_stamp", 0);
			}
		}
		Object save_json = get_more_json;
		if (preload) {
			tasks[OBJECTLIST_OPERATION_PRELOAD].task.clean();
			tasks[OBJECTLIST_OPERATION_PRELOAD] = null;
			execute_callback(result_code, OBJECTLIST_OPERATION_PRELOAD,
					JsonHelper.get_error(save_json), null);
		} else {
			tasks[OBJECTLIST_OPERATION_GET_MORE].task.clean();
			tasks[OBJECTLIST_OPERATION_GET_MORE] = null;
			execute_callback(result_code, OBJECTLIST_OPERATION_GET_MORE,
					JsonHelper.get_error(save_json), null);
		}
	}

	/**
	 * Completes a get-more that prefetched rows can serve, with no request: more is appended to
	 * list, e.g. 30 + 30 rows become 60 in list and 0 in more.
	 */
	void callback_preload() {
		Object[] m = new Object[list.length + more.length];
		System.arraycopy(list, 0, m, 0, list.length);
		System.arraycopy(more, 0, m, list.length, more.length);
		list = m;
		more = new Object[0];
		tasks[OBJECTLIST_OPERATION_GET_MORE].task.clean();
		tasks[OBJECTLIST_OPERATION_GET_MORE] = null;
		execute_callback(0, OBJECTLIST_OPERATION_GET_MORE, null, null);
	}

	/**
	 * clean resets the token, last_stamp and all rows first, so one response fully defines the
	 * list. A null argument changes nothing.
	 */
	void parse(Object data) {
		if (data != null) {
			data = JsonHelper.getJsonForKey(data, "data");
			clean();
			extra = JsonHelper.getJsonForKey(data, "extra");
			this.parse_items(false, data);
			if (JsonHelper.getTypeForKey(data, "token") == 4) {
				this.token = JsonHelper.getStrForKey(data, "token", null);
			} else {
				this.lastid = JsonHelper.getLongForKey(data, "last_stamp", 0);
			}
		}
	}

	/**
	 * has_more is true only for has_more == 1, and it is forced false when the page is empty,
	 * which leaves the rows untouched. Example with list 30, more 30 and a page of 30: a preload
	 * gives list 60 and more 30; otherwise list becomes 90 and more 0.
	 */
	void parse_items(boolean preload, Object data) {
		this.has_more = JsonHelper.getIntForKey(data, "has_more", 0) == 1;
		data = JsonHelper.getJsonForKey(data, "list");
		int c = JsonHelper.getCount(data);
		if (c > 0) {
			Object[] new_items, old_items;
			if (preload) {
				old_items = this.list;
				new_items = new Object[old_items.length + more.length];
				System.arraycopy(old_items, 0, new_items, 0, old_items.length);
				System.arraycopy(more, 0, new_items, old_items.length,
						more.length);
				this.list = new_items;
				this.more = new Object[c];
				for (int i = 0; i < c; i++) {
					Object obj = JsonHelper.getJsonForIndex(data, i);
					this.more[i] = obj;
				}
			} else {
				old_items = this.list;
				new_items = new Object[old_items.length + c + more.length];
				System.arraycopy(old_items, 0, new_items, 0, old_items.length);
				System.arraycopy(more, 0, new_items, old_items.length,
						more.length);
				for (int i = 0; i < c; i++) {
					Object obj = JsonHelper.getJsonForIndex(data, i);
					new_items[old_items.length + i + more.length] = obj;
				}

				this.list = new_items;
				this.more = new Object[0];
			}
		} else {
			this.has_more = false;
		}
	}

	/**
	 * Does nothing without a subclass cache key; the key is prefixed with the signed-in account's
	 * uid, so accounts do not share entries.
	 */
	void __save_cache(Object json) {
		String k = getCacheFileKey();
		if (!TextUtils.isEmpty(k)) {
			String json_c = JsonHelper.toString(json);
			String key = uid.hAccount.getUid() + "_" + k;
			MiliApplication.cacheFileManager.storeRowJSON(key, json_c);
		}
	}

	public void load_cache() {
		String k = getCacheFileKey();
		if (!TextUtils.isEmpty(k)) {
			Object json_o = null;
			String key = uid.hAccount.getUid() + "_" + k;
			String json_c = MiliApplication.cacheFileManager
					.getCacheJSONString(key);
			if (json_c != null)
				json_o = JsonHelper.parse(json_c);
			if (json_o != null) {
				// parse reads under "data". extra and has_more are then read again from under
				// "data", which is the layout both refresh and save_cache write.
				parse(json_o);
				if (list.length > 0)
					status = 3;
				else
					status = 2;
				Object cached_data = JsonHelper.getJsonForKey(json_o, "data");
				extra = JsonHelper.getJsonForKey(cached_data, "extra");
				has_more = JsonHelper.getIntForKey(cached_data, "has_more", 0) == 1;
			}
		} else {
			// Without a key the list resets to empty with status 0; with a key but no readable
			// entry, the state stays as it was.
			list = new Object[0];
			more = new Object[0];
			has_more = false;
			status = 0;
		}
	}

	public void save_cache() {
		// Only a list with rows is written, and only list, not more, wrapped under "data" in the
		// shape parse reads back.
		if (status == 3) {
			Object datalist = JsonHelper.createJson(true);
			for (int i = 0; i < list.length; i++) {
				JsonHelper.addObjectToArray(list[i], datalist);
			}
			Object root = JsonHelper.createJson(false);
			JsonHelper.setJsonForKey(root, "list", datalist);
			JsonHelper.setIntForKey(root, "has_more", has_more ? 1 : 0);
			JsonHelper.setJsonForKey(root, "extra", extra);
			Object wrapper = JsonHelper.createJson(false);
			JsonHelper.setJsonForKey(wrapper, "data", root);
			__save_cache(wrapper);
		}
	}

	/**
	 * Only one refresh runs at a time; a further call just registers its sequence, and
	 * remove-then-add keeps each sequence once.
	 */
	public void refresh(int sequence) {
		if (tasks[OBJECTLIST_OPERATION_REFRESH] == null) {
			tasks[OBJECTLIST_OPERATION_REFRESH] = new OperationItem();
			tasks[OBJECTLIST_OPERATION_REFRESH].task = refresh_operation();
			tasks[OBJECTLIST_OPERATION_REFRESH].task.start(null);
			tasks[OBJECTLIST_OPERATION_REFRESH].task.listener = this;
		}
		Integer s = Integer.valueOf(sequence);
		tasks[OBJECTLIST_OPERATION_REFRESH].seq.removeElement(s);
		tasks[OBJECTLIST_OPERATION_REFRESH].seq.addElement(s);
	}

	public boolean get_more(boolean preload, int sequence) {
		// A new page starts only when no preload, get-more or refresh is running and the server
		// reported more rows.
		if (tasks[OBJECTLIST_OPERATION_PRELOAD] == null
				&& tasks[OBJECTLIST_OPERATION_GET_MORE] == null
				&& tasks[OBJECTLIST_OPERATION_REFRESH] == null
				&& have_more()) {
			boolean run = false;
			if (preload) {
				if (more.length == 0)
					run = true;
			} else {
				if (more.length == 0) {
					run = true;
				} else {
					// already preloaded: a placeholder queue just merges the preloaded items
					OperationQueue _task = new OperationQueue();
					RequestOperationItem tmp = new RequestOperationItem(
						Global.getSharedInstance().multiRequest,
						"http://preload.example");
					_task.AddCommand(0, tmp);

					tasks[OBJECTLIST_OPERATION_GET_MORE] = new OperationItem();
					_task.start(null);
					_task.listener = new OperationQueueListener() {

						@Override
						public void operationCompelete(OperationQueue sender,
								Object result) {
							ObjectList.this.callback_preload();
						}
					};
					tasks[OBJECTLIST_OPERATION_GET_MORE].task = _task;
				}
			}
			if (run) {

				OperationQueue _task = get_more_operation();
				_task.start(preload);
				_task.listener = this;
				if (preload) {
					tasks[OBJECTLIST_OPERATION_PRELOAD] = new OperationItem();
					tasks[OBJECTLIST_OPERATION_PRELOAD].task = _task;
				} else {
					tasks[OBJECTLIST_OPERATION_GET_MORE] = new OperationItem();
					tasks[OBJECTLIST_OPERATION_GET_MORE].task = _task;
				}
			}
		}

		// Returns true when a task of the requested kind exists, new or already running, and the
		// sequence now waits on it; returns false when none could start.
		Integer s = Integer.valueOf(sequence);
		if (preload) {
			if (tasks[OBJECTLIST_OPERATION_PRELOAD] != null) {
				tasks[OBJECTLIST_OPERATION_PRELOAD].seq.removeElement(s);
				tasks[OBJECTLIST_OPERATION_PRELOAD].seq.addElement(s);
				return true;
			}
		} else {
			if (tasks[OBJECTLIST_OPERATION_GET_MORE] != null) {
				tasks[OBJECTLIST_OPERATION_GET_MORE].seq.removeElement(s);
				tasks[OBJECTLIST_OPERATION_GET_MORE].seq.addElement(s);
				return true;
			}
		}
		return false;
	}

	/**
	 * A queue is cleaned only after every sequence waiting on it has cancelled; repert 5,
	 * OBJECTLIST_OPERATION_ALL, removes the sequence from every slot.
	 */
	public void cancel_request(int repert, int sequence) {
		Integer seq = Integer.valueOf(sequence);
		if (repert == 5) {
			for (int i = 0; i < tasks.length; i++) {
				if (tasks[i] != null) {
					tasks[i].seq.removeElement(seq);
					if (tasks[i].seq.size() == 0) {
						tasks[i].task.clean();
						tasks[i] = null;
					}
				}
			}
		} else {
			if (tasks[repert] != null) {
				tasks[repert].seq.removeElement(seq);
				if (tasks[repert].seq.size() == 0) {
					tasks[repert].task.clean();
					tasks[repert] = null;
				}
			}
		}
	}

	public boolean is_connection(int op) {
		if (op == OBJECTLIST_OPERATION_ALL) {
			for (int i = 0; i < tasks.length; i++) {
				if (tasks[i] != null)
					return true;
			}
			return false;
		} else {
			return tasks[op] != null;
		}
	}

	public void insert_fake_row(Object insert_obj) {
		this.status = 3;
		Object[] new_items;
		Object[] old_items;
		old_items = this.list;
		new_items = new Object[old_items.length + 1];
		System.arraycopy(old_items, 0, new_items, 0, old_items.length);
		new_items[old_items.length] = insert_obj;
		this.list = new_items;
	}

	public void insert_fake_row_to_ahead(Object insert_obj) {
		if (insert_obj != null) {
			Object[] new_items;
			Object[] old_items;
			old_items = this.list;
			new_items = new Object[old_items.length + 1];
			System.arraycopy(old_items, 0, new_items, 1, old_items.length);
			new_items[0] = insert_obj;
			this.list = new_items;
			this.status = 3;
		}
	}

	/**
	 * Out-of-range indexes are ignored. Removing index 1 from [a, b, c] gives [a, c]; status
	 * becomes 2 only when the list empties and has_more is false.
	 */
	public void remove_row(int index) {
		if (index < 0 || index >= list.length)
			return;
		list[index] = null;
		Object[] new_items = new Object[list.length - 1];
		System.arraycopy(list, 0, new_items, 0, index);
		System.arraycopy(list, index + 1, new_items, index, list.length - index
				- 1);
		list = new_items;
		if (list.length == 0 && !has_more) {
			status = 2;
		}
	}

	/**
	 * Token paging appends the URL-encoded token and, unless the URL already has one, a start
	 * offset counting list and more (30 + 30 gives &start=60). Otherwise the last_stamp seen last
	 * is sent.
	 */
	public void get_more_url_information(StringBuffer url) {
		if (token != null) {
			url.append("&token=");
			url.append(utils.URLEncode(token));
			if (url.indexOf("&start=") == -1) {
				url.append("&start=");
				url.append(list.length + more.length);
			}
		} else {
			url.append("&last_stamp=");
			url.append(lastid);
		}
	}

	public boolean have_more() {
		return has_more;
	}

	public int status() {
		return status;
	}

	protected String getCacheFileKey() {
		return null;
	}

	protected abstract OperationQueue get_more_operation();

	protected abstract OperationQueue refresh_operation();

	protected abstract boolean message_handler(String message, int sender,
			int arg1, Object[] arg2);

	/**
	 * A completion counts as a refresh only if it comes from the queue in the refresh slot; any
	 * other completion with a null result is ignored.
	 */
	@Override
	public void operationCompelete(OperationQueue sender, Object result) {
		if (tasks[OBJECTLIST_OPERATION_REFRESH] != null
				&& tasks[OBJECTLIST_OPERATION_REFRESH].task == sender) {
			callback_refresh(sender.error);
		} else {
			if (result != null) {
				boolean preload = ((Boolean) result).booleanValue();
				callback_get_more(sender.error, preload);
			}
		}
	}

	protected void messageHandler(String message, int sender, int arg1,
			Object[] arg2) {
		// Acts only when message_handler returns true and arg2[0] is the same object as the
		// current account. Logout empties the list, login reloads the cache, and both notify with
		// OBJECTLIST_UPDATE_TYPE_REMOVE.
		if (message_handler(message, sender, arg1, arg2)) {
			if (message.equals("logout")) {
				if (uid.hAccount == arg2[0]) {
					clean();
					execute_callback(0, OBJECTLIST_UPDATE_TYPE_REMOVE, null,
							null);
				}
			} else if (message.equals("login")) {
				if (uid.hAccount == arg2[0]) {
					load_cache();
					execute_callback(0, OBJECTLIST_UPDATE_TYPE_REMOVE, null,
							null);
				}
			}
		}
	}

}
