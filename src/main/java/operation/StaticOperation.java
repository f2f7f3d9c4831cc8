/*
 * Base for one-shot HTTP operations. execute posts url() through the shared multiRequest client.
 * When the callback arrives, it passes the "ret" code to every registered listener, clears them,
 * removes this operation from the pending table it was filed under, and then hands the JSON to the
 * subclass's compelete. StaticOperationHelper sets the table and key.
 */
package operation;

import com.alvoria.mili.util.JsonHelper;

import java.util.Dictionary;
import java.util.Vector;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public abstract class StaticOperation {
	/**
	 * Callers may add listeners while the request is pending; each is notified once, then the list
	 * is emptied.
	 */
	public Vector<StaticOperationListener> listeners = new Vector<StaticOperationListener>();

	public abstract void compelete(Object json);

	public abstract String url();

	/**
	 * Pending table holding this operation, set by StaticOperationHelper; it must be non-null when
	 * the HTTP callback runs.
	 */
	Dictionary<?, StaticOperation> opes;
	/**
	 * Key under which this operation sits in opes.
	 */
	Object key;

	/**
	 * The request carries no form data; everything the server needs is in the query string from
	 * url().
	 */
	public void execute() {
		Global.getSharedInstance().multiRequest.post_form(url(), null,
				new HttpQueueListener() {

					@Override
					public void http_upload_progress(int done, int total,
							HttpParameter parameter) {

					}

					@Override
					public void http_download_progress(int done, int total,
							HttpParameter parameter) {

					}

					@Override
					public void http_callback(HttpQueue queue,
							HttpResult result, HttpParameter parameter,
							int errorCode) {
						// A reply without "ret" gives -100, which listeners receive as the failure
						// code.
						int ret = JsonHelper.getIntForKey(result.hjson, "ret",
								-100);
						for (StaticOperationListener ope : listeners) {
							ope.Compelete(ret);
						}
						listeners.removeAllElements();
						// the operation is finished, so drop it from the table of pending ones
						opes.remove(key);
						opes = null;
						// Runs after listeners and after removal, so the subclass's toast and
						// broadcast happen once the operation is no longer pending.
						compelete(result.hjson);
					}
				}, null, 0);
	}
}
