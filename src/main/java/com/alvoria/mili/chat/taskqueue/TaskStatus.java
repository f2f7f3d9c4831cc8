/*
 * Lifecycle states of a queued task, each tied to the integer stored in the task table's
 * taskstatus column; valueOf(int) turns a stored integer back into a state.
 */
package com.alvoria.mili.chat.taskqueue;

import com.alvoria.mili.chat.constant.Constant;
import com.alvoria.mili.chat.util.IWithDbIntValueEnum;

public enum TaskStatus implements IWithDbIntValueEnum<TaskStatus> 
{
	waiting(0), uploading(1), failed(2), finished(3);
	
	private TaskStatus(int value)
	{
		this.valueInDatabase = value;
	}
	
	public static TaskStatus valueOf(int type)
	{
		return Constant.get(type, values());
	}
	
	@Override public int getValueInDB() {  	return valueInDatabase;  }

	int valueInDatabase;
}
