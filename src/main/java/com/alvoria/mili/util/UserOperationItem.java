/*
 * An OperationItem whose execute just returns a new utils.getUniqueID value and whose cancel does
 * nothing.
 */
package com.alvoria.mili.util;

public class UserOperationItem extends OperationItem {

	public int execute()
	{
		return utils.getUniqueID();
	}
	
	public void cancel() 
	{
		//nothing to do
	}
	
}
