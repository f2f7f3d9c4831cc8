package com.alvoria.mili.chat.util;

/**
 * An enum stored in the database as an int. Constant.get(int, E[]) looks values up by it.
 */
public interface IWithDbIntValueEnum<E> {
	int getValueInDB();
}
