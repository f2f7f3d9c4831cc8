/*
 * One unit of work for OperationQueue: subclasses start work in execute, whose result becomes
 * task_id, stop it in cancel, and report through compelete, where error 0 means success.
 */
package com.alvoria.mili.util;

public abstract class OperationItem {

	final public static int COMMAND_WAIT = 0;
	final public static int COMMAND_EXECUTE = 1;
	final public static int COMMAND_COMPELETE = 2;
	
	public int command_id;
	public int task_id;
	public int status;
	public int[] pre;
	public OperationItemListener listener;
	public abstract int execute();
	public abstract void cancel();
	OperationQueue operation;
	
	public void compelete(int error) {
		if (operation != null) {
			operation.command_compelete(this, error);
			operation = null;
		}
		listener = null;
	}
}
