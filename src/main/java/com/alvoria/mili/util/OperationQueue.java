/*
 * Runs OperationItems in dependency order. Each item is added with a command id and the ids it
 * depends on. After start, every waiting item whose dependencies are complete is launched. Items
 * report back through command_compelete: success launches newly ready items, and an error stops
 * the run. Either way the queue listener gets the start param at the end.
 */
package com.alvoria.mili.util;

import java.util.Iterator;
import java.util.Vector;

public class OperationQueue {
	Vector<OperationItem> list;
	private boolean bStart;
	private Object param;
	public int error;
	public OperationQueueListener listener;

	public OperationQueue () {
		list = new Vector<OperationItem>();
	}

	/**
	 * With no dependency ids the array is empty and the item is ready at once; adding while
	 * running launches it immediately.
	 */
	public void AddCommand(int command_id, OperationItem item, int ... dependent) {
		if (item != null) {
			item.operation = this;
			item.pre = dependent;
			item.command_id = command_id;
			item.status = OperationItem.COMMAND_WAIT;
			list.addElement(item);
			
			if (bStart) {
				start_command();
			}
		}
	}
	
	public void cancel() {
		// Only a started queue is cancelled. Running items go back to waiting and are detached, so
		// their late compelete no longer reaches the queue. Completed items keep their status for
		// a later start.
		if (bStart) {
			bStart = false;
			param = null;
			for (OperationItem item : list) {
				if (item.status == OperationItem.COMMAND_EXECUTE) {
					item.status = OperationItem.COMMAND_WAIT;
					item.cancel();
					item.task_id = 0;
					item.operation = null;
				}
			}
		}
	}
	
	boolean check_command_can_execute(OperationItem item) {
		if (item.status == OperationItem.COMMAND_WAIT) {
			int count = item.pre != null ? item.pre.length : 0;
			for (int i = 0; i < count; i++) {
				// An id not in the list reads as waiting, so an item that depends on it never
				// runs.
				if (get_command_status(item.pre[i]) != OperationItem.COMMAND_COMPELETE) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public void clean() {
		cancel();
		for (OperationItem item : list) {
			if (item.status == OperationItem.COMMAND_EXECUTE) {
				item.cancel();
				item.task_id = 0;
			}
			item.listener = null;
			item.operation = null;
			item.pre = null;
		}
		list.removeAllElements();
		listener = null;
	}
	
	public void command_compelete(OperationItem item, int error) {
		item.task_id = 0;
		// Holds the most recently reported code, whichever item sent it.
		this.error = error;
		item.operation = null;
		if (item.status == OperationItem.COMMAND_EXECUTE) {
			item.status = OperationItem.COMMAND_WAIT;
			// The item listener sees the item as waiting; success marks it complete only after the
			// callback.
			if (item.listener != null) {
				item.listener.command_compelete(item);
			}
			if (error == 0) {
				item.status = OperationItem.COMMAND_COMPELETE;
			}
			
			if (item.status == OperationItem.COMMAND_COMPELETE) {
				start_command();
			} else {
				// cancel() clears param, so it is kept first and a running queue reports failure
				// to its listener with the start param.
				Object startParam = param;
				cancel();
				if (listener != null) {
					listener.operationCompelete(this, startParam);
				}
			}
		} else {
			// An item not marked executing still records success, but its failure stops and
			// reports the run only while the queue is started.
			item.status = OperationItem.COMMAND_WAIT;
			if (error == 0) {
				item.status = OperationItem.COMMAND_COMPELETE;
			}
			if (item.status != OperationItem.COMMAND_COMPELETE) {
				if (bStart) {
					cancel();
					if (listener != null) {
						listener.operationCompelete(this, param);
					}
				}
			}
		}
	}
	
	int get_command_status(int command_id) {
		for (OperationItem item : list) {
			if (item.command_id == command_id) {
				return item.status;
			}
		}
		return OperationItem.COMMAND_WAIT;
	}
	
	public void start(Object param) {
		if (!bStart) {
			bStart = true;
			this.param = param;
			start_command();
		}
	}
	
	void start_command() {
		
		for (OperationItem item : list) {
			if (check_command_can_execute(item)){
				// Marked executing before execute runs, so a completion reported from inside
				// execute is handled as a normal finish.
				item.status = OperationItem.COMMAND_EXECUTE;
				item.operation = this;
				if (item.listener != null) {
					item.listener.command_start(item);
				}
				item.task_id = item.execute();
			}
		}

		boolean finish = true;
		// An empty list counts as finished, so starting a queue with no items reports completion
		// at once.
		for (OperationItem item : list) {
			if (item.status != OperationItem.COMMAND_COMPELETE) {
				finish = false;
				break;
			}
		}
		
		if (finish) {
			bStart = false;
			if (listener != null) {
				listener.operationCompelete(this, param);
			}
			param = null;
		}
	}
}
