/*
 * Per-item hooks that OperationQueue calls when an item starts and when it finishes.
 */
package com.alvoria.mili.util;

public interface OperationItemListener {
	void command_start(OperationItem item);
	void command_compelete(OperationItem item);
}
