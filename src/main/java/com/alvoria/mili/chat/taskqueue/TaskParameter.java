/*
 * One stored key/value request parameter of a task, with a type tag that tells whether the value
 * is plain text or a File. setObjValue infers the tag from the value, getValueForDB flattens the
 * value to text (a File becomes its absolute path), and setValue turns a FILE-tagged string back
 * into a File.
 */
package com.alvoria.mili.chat.taskqueue;

import com.alvoria.mili.chat.constant.Constant;
import com.alvoria.mili.chat.util.IWithDbIntValueEnum;

import java.io.File;

public class TaskParameter {
	public enum ParameterValueType implements IWithDbIntValueEnum<ParameterValueType>{
		STRING(0), FILE(1);
		public static ParameterValueType valueOf(int valueInDatabase) {
			// Maps a stored int back to the enum constant by looking it up among all values.
			return Constant.get(valueInDatabase, values());
		}

		public static ParameterValueType typeOf(Object value) {
			// Only File values are tagged FILE; everything else, null included, is tagged STRING.
			if (value instanceof File) {
				return ParameterValueType.FILE;
			} else {
				return ParameterValueType.STRING;
			}
		}

		public int mValueInDatabase;

		ParameterValueType(int valueInDatabase) {
			this.mValueInDatabase = valueInDatabase;
		}

		@Override
		public int getValueInDB() {
			return mValueInDatabase;
		}
	}

	private long taskId;
	private String key;
	public ParameterValueType valueType = ParameterValueType.STRING;
	private Object value;

	public String getKey() {
		return key;
	}

	public long getTaskId() {
		return taskId;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * @return FILE 则返回绝对路径
	 */
	public String getValueForDB() {
		// A null value is written as an empty string.
		if (value == null) {
			return "";
		}
		return valueType == ParameterValueType.FILE ? ((File) value).getAbsolutePath() : value.toString();
	}

	public void setKey(String k) {
		this.key = k;
	}

	public void setObjValue(Object value) {
		this.valueType = ParameterValueType.typeOf(value);
		this.value = value;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public void setValue(String value, ParameterValueType type) {
		this.valueType = type;
		// A null string stays null even when it is tagged FILE.
		if (value != null && this.valueType == ParameterValueType.FILE) {
			this.value = new File(value);
		} else {
			this.value = value;
		}
	}
}
