/*
 * Whether a stored task is a single task or a group; when a row is read, separated builds one task
 * and any other value builds a group with its children loaded.
 */
package com.alvoria.mili.chat.taskqueue;

import com.alvoria.mili.chat.constant.Constant;
import com.alvoria.mili.chat.util.IWithDbIntValueEnum;

public enum TaskType implements IWithDbIntValueEnum<TaskType> 
{
	separated(0),grouped(1);
	
	private TaskType(int value)
	{
		this.valueInDatabase = value;
	}
	
	public static TaskType valueOf(int type)
	{
		return Constant.get(type, values());
	}
	
	@Override public int getValueInDB() {  	return valueInDatabase;  }

	int valueInDatabase;
}
