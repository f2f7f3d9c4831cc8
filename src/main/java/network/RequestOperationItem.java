/*
 * Wraps one request as an OperationItem: execute submits a GET or form POST to its RequestQueue,
 * and the callback stores the outcome in error and json before calling compelete.
 */
package network;

import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.OperationItem;

import java.util.Dictionary;

public class RequestOperationItem extends OperationItem {
	RequestQueue queue;
	private boolean bPost;
	public String url;
	public int error;
	public Object json;
	public Dictionary<String, Object> form_data;

	/**
	 * The constructor fixes the method: without form_data the item sends a GET, and with it a
	 * POST.
	 */
	public RequestOperationItem(RequestQueue router, String url) {
		this.queue = router;
		this.bPost = false;
		this.url = url;
	}
	public RequestOperationItem(RequestQueue router, String url,
			Dictionary<String, Object> form_data) {
		this.queue = router;
		this.bPost = true;
		this.url = url;
		this.form_data = form_data;
	}

	@Override
	public int execute() {
		HttpQueueListener queueListener = new HttpQueueListener() {
			@Override
			public void http_callback(HttpQueue queue, HttpResult hr,
					HttpParameter param, int error) {
				// On HTTP 200 the error becomes the body's integer "ret" field, or -100 if it is
				// missing; any other status is passed on unchanged.
				if (error == 200) {
					RequestOperationItem.this.error = JsonHelper.getIntForKey(hr.hjson, "ret", -100);
				} else {
					RequestOperationItem.this.error = error;
				}
				RequestOperationItem.this.json = hr.hjson;
				compelete(RequestOperationItem.this.error);
			}

			@Override
			public void http_upload_progress(int current, int total,
					HttpParameter param) {
			}

			@Override
			public void http_download_progress(int current, int total,
					HttpParameter param) {
			}
		};
		if (bPost) {
			return queue.post_form(url, form_data, queueListener, null, 0);
		} else {
			return queue.send(url, queueListener, null, 0);
		}
	}

	@Override
	public void cancel() {
		RequestQueue.cancel_task(task_id);
	}

}
