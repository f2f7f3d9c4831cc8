/*
 * Wraps one HTTP request in an operation queue. Each constructor builds a single
 * RequestOperationItem on the shared multiRequest client, with or without form data. It registers
 * this queue as that item's listener and queues the item at position 0. When the item finishes,
 * command_compelete copies its parsed JSON into the public json field.
 */
package network;

import com.alvoria.mili.util.OperationItem;
import com.alvoria.mili.util.OperationItemListener;
import com.alvoria.mili.util.OperationQueue;

import java.util.Dictionary;

import model.Global;

public class SimpleRequestOperationQueue extends OperationQueue implements
		OperationItemListener {

	public SimpleRequestOperationQueue(String url) {
		this.url = url;
		RequestOperationItem item = new RequestOperationItem(
				Global.getSharedInstance().multiRequest, url);
		item.listener = this;
		AddCommand(0, item);
	}

	public SimpleRequestOperationQueue(String url, Dictionary<String, Object> data) {
		this.url = url;
		this.form_data = data;
		RequestOperationItem item = new RequestOperationItem(
				Global.getSharedInstance().multiRequest, url, data);
		item.listener = this;
		AddCommand(0, item);
	}

	public String url;
	public Dictionary<String, Object> form_data;
	/**
	 * Set by command_compelete from the finished item; it stays null until the request completes.
	 */
	public Object json;

	@Override
	public void command_compelete(OperationItem operationItem) {
		// The cast holds because both constructors register this queue only on
		// RequestOperationItem instances.
		RequestOperationItem item = (RequestOperationItem) operationItem;
		json = item.json;
	}

	@Override
	public void command_start(OperationItem item) {

	}
}
