/*
 * Holds one emotion's image position and its bracketed text value.
 */
package com.alvoria.mili.commons.richtext;

/**
 * 表情值
 */
public class SmileValue {

	/**
	 * 图片位置
	 */
	public int pos = 0;

	/**
	 * 值
	 */
	public String smileValue = null;

	SmileValue() {
	}
}
