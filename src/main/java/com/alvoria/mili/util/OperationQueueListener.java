/*
 * Called by OperationQueue when a run ends, either all items done or stopped by a failure.
 */
package com.alvoria.mili.util;

public interface OperationQueueListener {
	void operationCompelete(OperationQueue queue, Object param);
}
