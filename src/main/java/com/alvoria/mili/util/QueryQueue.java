/*
 * Keeps an ordered list of URL requests and sends them through subclass hooks, either one URL per
 * call or many URLs merged into one combined call per batch. request first asks item_checker for
 * cached data; otherwise it appends an entry and calls tick, which starts a call only when the
 * head entry has not already been sent. When a call finishes, queue_http_callback reports to each
 * finished entry's listener, removes those entries and calls tick again, so calls run one after
 * another. The cancel methods remove entries and report QUERY_CANCEL, and transaction_begin and
 * transaction_end hold back combined sends until the outermost end.
 */
package com.alvoria.mili.util;

import java.util.Iterator;
import java.util.Vector;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public abstract class QueryQueue {
	/**
	 * Pending and in-flight entries in arrival order; the head entry carries the task id of the
	 * current call, and its bDownload flag decides whether tick may start a new one.
	 */
	Vector<QUERY_QUEUE_PARAM> downloadlist = new Vector<QUERY_QUEUE_PARAM>();
	public static final int QUERY_SUCCESSFULL = 0;
	public static final int QUERY_FAIL = 1;
	public static final int QUERY_CANCEL = 2;
	/**
	 * True after the no-argument constructor, where each URL gets its own call; false after the
	 * combining constructor.
	 */
	boolean single = true;
	int combine_number;
	/**
	 * Batch number of the latest combined call; tick stamps every entry it sends with
	 * query_counter + 1, and the completion callback matches entries against that number.
	 */
	int query_counter;
	
	/**
	 * Nesting depth of open transactions; combined sends wait while it is above zero.
	 */
	int transaction_level;
	
	public QueryQueue(int combine_number)
	{
		single = false;
		this.combine_number = combine_number;
	}
	
	public QueryQueue()
	{
		single = true;
	}
	
	/**
	 * 该方法用来判断需要取消请求的队列是不是现在处理中的队列中。
	 */
	static boolean check_seq(int[] now, int[] cancel)
	{
		// An entry with no seqs matches every cancel request, and a null cancel list matches
		// nothing; otherwise cancel must be a prefix of now, e.g. now {3, 7, 9} matches cancel {3,
		// 7} but not {3, 8}.
		if (now == null)
			return true;
		if (cancel == null)
			return false;
		if (now.length < cancel.length)
			return false;
		for (int i = 0; i < cancel.length; i++) {
			if (now[i] != cancel[i])
				return false;
		}
		
		return true;
	}
	
	/**
	 * 请求字符串，单个结构体生成方法，该函数需要在子类实现，子类必须实现。
	 */
	protected abstract String item_combine_url(String[] list);
	
	/**
	 * 检查是否数据已经存在，如果已经存在就把数据返回，如果返回null，则表明数据没有存在，需要做下载。
	 */
	protected abstract Object item_checker(String url);
	
	/**
	 * 合并请求解析函数，这些函数需要在子类中实现，子类必须实现。
	 * 参数：http请求HttpResult
	 */
	protected abstract void item_analysis_data_from_combine(HttpResult obj);
	
	/**
	 * 单个请求的回调函数，该函数需要在子类实现，子类必须实现。
	 * 参数：数据url和数据obj
	 * 返回：返回实际的数据。
	 */
	protected abstract Object item_handler(String url, HttpResult obj, int size);

	
	/**
	 * 取消某次请求的回调函数，子类必须实现。
	 * 参数：正在做下载状态的任务ID
	 */
	protected abstract void cancel_cell_action(int task);
	
	/**
	 * 请求单次下载的函数。
	 */
	protected abstract int execute_cell_action(String url, HttpQueueListener listener, HttpParameter param);
	
	/**
	 * 返回正在下载的任务是否是真正的处理任务，子类必须实现。
	 */
	protected abstract boolean is_cell_action_real_execute(int task);

	/**
	 *获得下载文件的进度，按照id。
	 *@return int(0位置是pos，1位置是total);
	 */
	public int[] get_download_progress(int id)
	{
		// Returns {0, 0} when no entry has this id; the values are those last written by
		// queue_download_progress or copied in request.
		int pro_array[] = new int[2];
		for (QUERY_QUEUE_PARAM obj : downloadlist)
		{
			if (obj.handle_id == id)
			{
				pro_array[0] = obj.download_size;
				pro_array[1] = obj.download_total_size;
				break;
			}
		}
		return pro_array;
	}
	
	/**
	 *获得上传文件的进度，按照id。
	 *@return int(0位置是pos，1位置是total);
	 */
	public int[] get_upload_progress(int id) {
		int[] pro_array = new int[2];
		for (QUERY_QUEUE_PARAM obj : downloadlist) {
			if (obj.handle_id == id) {
				pro_array[0] = obj.upload_size;
				pro_array[1] = obj.upload_total_size;
				break;
			}
		}
		return pro_array;
	}

	void handle_cancel_list(Vector<QUERY_QUEUE_PARAM> array)
	{
		// Wrapping the callbacks in a transaction keeps a combined send from starting while
		// listeners react; transaction_end then calls tick so the queue resumes after the removed
		// entries.
		transaction_begin();
		QUERY_QUEUE_PARAM obj_in_array;
		for (int i = 0; i < array.size(); i++) {
			obj_in_array = array.elementAt(i);
			if (obj_in_array.listener != null)
				obj_in_array.listener.queue_callback(this, null,
						obj_in_array.handle_id, obj_in_array.param, QUERY_CANCEL);
			obj_in_array.listener = null;
			obj_in_array.seqs = null;
			obj_in_array.url = null;
			obj_in_array.param = null;
		}
		transaction_end();
	}
	
	public void cancel_with_url(int[] seqs, String url)
	{
		Vector<QUERY_QUEUE_PARAM> array = new Vector<QUERY_QUEUE_PARAM>();
		if (url != null) {
			int nCount = downloadlist.size();
			for (int i = 0; i < nCount; i++) {
				QUERY_QUEUE_PARAM obj = downloadlist.elementAt(i);
				// Only entries that mark_a_cell_cancel reports as not really executing are removed
				// here; the others stay listed with their cancel already reported and their
				// listener detached.
				if (obj.url.equals(url) && check_seq(obj.seqs, seqs)) {
					if (mark_a_cell_cancel(obj)) {
						array.add(obj);
						// After removing index i, both i and nCount step back so the element that
						// slid into slot i is still checked.
						downloadlist.removeElementAt(i);
						nCount--;
						i--;
					}
				}
			}
		}
		handle_cancel_list(array);
	}
	
	public void cancel_with_handle(int handle_id)
	{
		Vector<QUERY_QUEUE_PARAM> array = new Vector<QUERY_QUEUE_PARAM>();
		// Same removal as cancel_with_url, keyed by the id that request wrote into its handle_id
		// array.
		int nCount = downloadlist.size();
		for (int i = 0; i < nCount; i++) {
			QUERY_QUEUE_PARAM obj = downloadlist.elementAt(i);
			if (obj.handle_id == handle_id) {
				if (mark_a_cell_cancel(obj)) {
					array.add(obj);
					downloadlist.removeElementAt(i);
					nCount--;
					i--;
				}
			}
		}
		handle_cancel_list(array);
	}
	
	/**
	 *将一些任务取消，对应的array是一数组，取消后完成代理回调，回调类型为QUERY_CANCEL。
	 */
	public void cancel_with_seqs(int[] seqs) {
		// Cancels every entry whose seqs start with the given seqs, or that has no seqs at all, as
		// check_seq decides.
		Vector<QUERY_QUEUE_PARAM> array = new Vector<QUERY_QUEUE_PARAM>();
		QUERY_QUEUE_PARAM obj;
		int nCount = downloadlist.size();
		for (int i = 0; i < nCount; i++) {
			obj = downloadlist.elementAt(i);
			if (check_seq(obj.seqs, seqs)) {
				if (mark_a_cell_cancel(obj)) {
					array.add(obj);
					downloadlist.removeElementAt(i);
					nCount--;
					i--;
				}
			}
		}
		
		handle_cancel_list(array);
	}
	
	boolean mark_a_cell_cancel(QUERY_QUEUE_PARAM obj) {
		// is_cell_action_real_execute picks between two cases: a call that is not really executing
		// is cancelled and the entry is handed back for removal, while a real one keeps running.
		if (!is_cell_action_real_execute(obj.task)) {
			cancel_cell_action(obj.task);
			// The aborted call carried the whole batch, so its other entries must be sent again.
			if (!single && obj.bDownload && downloadlist.indexOf(obj) == 0) {
				for (QUERY_QUEUE_PARAM other : downloadlist)
					if (other.query_counter == obj.query_counter)
						other.bDownload = false;
			}
			return true;
		}
		
		// For a really executing call the entry stays queued so its response can still arrive, but
		// its listener gets QUERY_CANCEL now and is detached, so the later completion reaches no
		// listener; false tells callers not to remove it.
		QueryQueueListener listener = obj.listener;
		obj.listener = null;
		obj.seqs = null;
		if (listener != null)
			listener.queue_callback(this, null, obj.handle_id, obj.param,
					QUERY_CANCEL);
		obj.param = null;
		return false;
	}

	
	void queue_download_progress(int pos, int total, HttpParameter param) {
		QUERY_QUEUE_PARAM q = (QUERY_QUEUE_PARAM) param.obj;
		// Progress is forwarded only for single calls (arg2 0); every queued entry with the same
		// URL shares the one transfer and gets the same pos and total.
		if (param.arg2 == 0) {
			QUERY_QUEUE_PARAM config;
			for (int i = 0; i < downloadlist.size(); i++) {
				config = downloadlist.elementAt(i);
				if (config == q || config.url.equals(q.url)) {
					config.download_size = pos;
					config.download_total_size = total;
					if (config.listener != null)
						config.listener.queue_download_progress(this,
								config.handle_id, config.param, pos, total);
				}
			}
		}
	}

	void queue_upload_progress(int pos, int total, HttpParameter param) {
		QUERY_QUEUE_PARAM q = (QUERY_QUEUE_PARAM) param.obj;
		// Mirrors queue_download_progress for the upload counters.
		if (param.arg2 == 0) {
			QUERY_QUEUE_PARAM config;
			for (int i = 0; i < downloadlist.size(); i++) {
				config = downloadlist.elementAt(i);
				if (config == q || config.url.equals(q.url)) {
					config.upload_size = pos;
					config.upload_total_size = total;
					if (config.listener != null)
						config.listener.queue_upload_progress(this,
								config.handle_id, config.param, pos, total);
				}
			}
		}
	}

	/**
	 * 一次http请求完毕后的回调函数。
	 */
	void queue_http_callback(HttpQueue http, HttpResult obj, HttpParameter param, int size) {
		QUERY_QUEUE_PARAM q = (QUERY_QUEUE_PARAM) param.obj;
		Vector<QUERY_QUEUE_PARAM> array = new Vector<QUERY_QUEUE_PARAM>();
		int count = 0;

		if (param.arg2 == 0) { // single http for query queue.
			// item_handler turns the response into data; null means failure, and then only the
			// entry that owned this call is failed, leaving same-URL entries queued so tick can
			// send them again.
			Object object = item_handler(q.url, obj, size);
			if (object == null) {
				count = downloadlist.size();
				for (int i = 0; i < count; i++) {
					QUERY_QUEUE_PARAM config = downloadlist.elementAt(i);
					if (config == q) {
						array.addElement(config);
						downloadlist.removeElementAt(i);
						i--;
						count--;
					}
				}
				for (int i = 0; i < array.size(); i++) {
					QUERY_QUEUE_PARAM config = array
							.elementAt(i);
					if (config.listener != null)
						config.listener.queue_callback(this, object,
								config.handle_id, config.param, QUERY_FAIL);
					config.listener = null;
					config.url = null;
					config.seqs = null;
					config.param = null;
				}
			} else {
				count = downloadlist.size();
				for (int i = 0; i < count; i++) {
					QUERY_QUEUE_PARAM config = downloadlist.elementAt(i);
					// On success every entry with the same URL, not only the sender, receives the
					// one result.
					if (config == q || config.url.equals(q.url)) {
						array.addElement(config);
						downloadlist.removeElementAt(i);
						i--;
						count--;
					}
				}
				for (int i = 0; i < array.size(); i++) {
					QUERY_QUEUE_PARAM config = array
							.elementAt(i);
					if (config.listener != null)
						config.listener.queue_callback(this, object,
								config.handle_id, config.param, QUERY_SUCCESSFULL);
					config.listener = null;
					config.url = null;
					config.seqs = null;
					config.param = null;
				}
			}
		} else { // multi http for query queue.
			// Parsing comes first because the loop below reads each entry's result back through
			// item_checker.
			item_analysis_data_from_combine(obj);

			count = downloadlist.size();
			for (int i = 0; i < count; i++) {
				QUERY_QUEUE_PARAM config = downloadlist.elementAt(i);
				// Entries stamped with this batch number (arg3) are finished, and so is any other
				// entry whose URL item_checker can already answer; each gets QUERY_FAIL if its
				// data is still missing.
				if (config.query_counter == param.arg3
						|| item_checker(config.url) != null) {
					array.addElement(config);
					downloadlist.removeElementAt(i);
					i--;
					count--;
				}
			}
			for (int i = 0; i < array.size(); i++) {
				QUERY_QUEUE_PARAM config = array
						.elementAt(i);
				Object result = item_checker(config.url);
				if (config.listener != null)
					config.listener.queue_callback(this, result,
							config.handle_id, config.param,
							(result == null) ? QUERY_FAIL : QUERY_SUCCESSFULL);
				config.listener = null;
				config.url = null;
				config.seqs = null;
				config.param = null;
			}
		}

		// Starts the next call now that the finished entries are gone.
		tick(); // tick for the next loop
	}
	
	/**
	 * 请求函数，主要是实现将请求列表中的请求桶（无论是通过合并方式还是单请求方式），放入到HttpQueue队列中去。
	 */
	void tick() {
		// Nothing is sent while the head entry is already out, which keeps one call in flight at a
		// time; entries added meanwhile wait behind it.
		if (downloadlist.size() > 0
				&& !downloadlist.elementAt(0).bDownload) {

			// Routes HTTP events back into this queue; the status argument is passed on as size to
			// queue_http_callback.
			HttpQueueListener listener = new HttpQueueListener() {
				@Override
				public void http_callback(HttpQueue http, HttpResult result, HttpParameter param, int status) {
					queue_http_callback(http, result, param, status);
				}

				@Override
				public void http_download_progress(int pos, int total, HttpParameter param) {
					queue_download_progress(pos, total, param);
				}

				@Override
				public void http_upload_progress(int pos, int total, HttpParameter param) {
					queue_upload_progress(pos, total, param);
				}
			};
			HttpParameter param = new HttpParameter();
			// param.obj ties the call to the head entry, whose URL the single-path callback uses.
			param.obj = downloadlist.elementAt(0);

			if (single) {
				QUERY_QUEUE_PARAM _config = downloadlist.elementAt(0);
				// Single mode ignores transaction_level and sends only the head URL; the returned
				// task id is what cancel_cell_action later receives.
				downloadlist.elementAt(0).task = execute_cell_action(_config.url, listener, param);
				_config.bDownload = true;
			} else {
				if (transaction_level == 0) {
					// handle merge data
					Vector<String> merge_url = new Vector<String>();
					QUERY_QUEUE_PARAM _config;

					// Every queued entry, duplicates included, joins this batch, while merge_url
					// keeps each distinct URL once, so entries a, b, a give a combined list of a
					// and b.
					for (int i = 0; i < downloadlist.size(); i++) {
						_config = downloadlist.elementAt(i);
						if (merge_url.indexOf(_config.url) == -1)
							merge_url.addElement(_config.url);
						_config.query_counter = query_counter + 1;
						_config.bDownload = true;
					}

					if (merge_url.size() > 0) {
						// arg2 1 marks the combined path for the callbacks, and arg3 carries the
						// batch number they match against.
						param.arg2 = 1;
						param.arg3 = query_counter + 1;
						String combine = item_combine_url(merge_url.toArray(new String[0]));
						downloadlist.elementAt(0).task = execute_cell_action(combine, listener, param);
						query_counter++;
					}
				}
			}
		}
	}
	
	public void dealloc() {
		// Drains from the head, reporting QUERY_CANCEL to each listener.
		while (downloadlist.size() > 0) {
			QUERY_QUEUE_PARAM info = downloadlist.elementAt(0);
			downloadlist.removeElementAt(0);
			if (info.listener != null) {
				info.listener.queue_callback(this, null, info.handle_id, info.param,  QUERY_CANCEL);
			}
			info.param = null;
			info.url = null;
			info.listener = null;
			info.seqs = null;
		}
	}

	/**
	 *  需要将url添加到QueryQueue请求队列中去。
	 */
	public Object request(String _url, QueryQueueListener _callback,
			Object param, int[] seqs, int[] handle_id) {
		// A null URL is ignored and yields null.
		if (_url == null)
			return null;
		{
			// Cached data is returned at once with no listener callback; a null return otherwise
			// means the result will arrive through the listener.
			Object obj = without_requesting(_url);
			if (obj != null) {
				return obj;
			}

			int download_pos = 0;
			int download_total = 0;
			int upload_pos = 0;
			int upload_total = 0;
			// if the url is already in the download queue, then use the inner
			// download pos and total for initializing.
			Iterator iterator = downloadlist.iterator();
			QUERY_QUEUE_PARAM config;
			while (iterator.hasNext()) {
				config = (QUERY_QUEUE_PARAM) iterator.next();
				// A repeat request for a URL already queued starts with that entry's progress,
				// since progress updates are shared by URL.
				if (config.url.equals(_url)) {
					download_pos = config.download_size;
					download_total = config.download_total_size;
					upload_pos = config.upload_size;
					upload_total = config.upload_total_size;
					break;
				}
			}

			config = new QUERY_QUEUE_PARAM();
			config.seqs = seqs;
			config.param = param;
			config.bDownload = false;
			config.task = 0;
			config.query_counter = 0;
			config.listener = _callback;
			config.download_size = download_pos;
			config.download_total_size = download_total;
			config.upload_size = upload_pos;
			config.upload_total_size = upload_total;
			config.handle_id = utils.getUniqueID();
			config.url = _url;

			downloadlist.addElement(config);

			// handle_id is an optional out parameter; the id is what cancel_with_handle and the
			// progress getters take.
			if (handle_id != null && handle_id.length > 0)
				handle_id[0] = config.handle_id;

			// tick may send at once, before request returns.
			tick();
		}
		return null;
	}

	public Object without_requesting(String _url) {
		return item_checker(_url);
	}

	/**
	 * Transactions may nest; only the outermost transaction_end triggers tick.
	 */
	public void transaction_begin() {
		transaction_level++;
	}

	public void transaction_end() {
		if (--transaction_level == 0)
			tick();
	}

}
