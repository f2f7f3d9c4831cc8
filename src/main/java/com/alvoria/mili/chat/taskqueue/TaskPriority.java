/*
 * Priority levels for queued tasks, each tied to the integer written to the task table's
 * taskpriority column; valueOf(int) maps a stored integer back through Constant.get.
 */
package com.alvoria.mili.chat.taskqueue;

import com.alvoria.mili.chat.constant.Constant;
import com.alvoria.mili.chat.util.IWithDbIntValueEnum;

public enum TaskPriority implements IWithDbIntValueEnum<TaskPriority> 
{
	LOW(-1), NORMAL(1), HIGH(2);
	
	private TaskPriority(int value)
	{
		this.valueInDatabase = value;
	}
	
	public static TaskPriority valueOf(int type)
	{
		return Constant.get(type, values());
	}
	
	@Override public int getValueInDB() {  	return valueInDatabase;  }

	int valueInDatabase;
}
