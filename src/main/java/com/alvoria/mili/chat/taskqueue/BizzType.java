/*
 * Names task-queue business types, each paired with the int stored in the database. valueOf(int)
 * maps a stored int back through Constant.get over values().
 */
package com.alvoria.mili.chat.taskqueue;

import com.alvoria.mili.chat.constant.Constant;
import com.alvoria.mili.chat.util.IWithDbIntValueEnum;

public enum BizzType implements IWithDbIntValueEnum<BizzType> {
	/**
	 * Apart from unknown's 0, every stored value is a single distinct bit.
	 */
	unknown			(0x0),
	multi_pics		(0x80),
	add_photo		(0x4),
	add_comment		(0x100),
	friend_add		(0x200),
	friend_ignore	(0x10000),
	friend_move		(0x800),
	add_action		(0x2000),
	get_primate_mail(0x4000),
	send_primate_mail(0x8000)
	;

	int valueInDatabase;

	BizzType(int valueInDatabase) {
		this.valueInDatabase = valueInDatabase;
	}
	
	
	
	@Override
	public int getValueInDB() {
		return valueInDatabase;
	}



	public static BizzType valueOf(int value) {
		return Constant.get(value, values());
	}
}
