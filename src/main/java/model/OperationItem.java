/*
 * Pairs a running operation queue with the caller sequence numbers still waiting on it.
 */
package model;

import com.alvoria.mili.util.OperationQueue;

import java.util.Vector;

public class OperationItem {
	OperationQueue task;
	Vector<Integer> seq;

	public OperationItem() {
		seq = new Vector<Integer>();
	}

}
