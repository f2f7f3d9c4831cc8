/*
 * Callback that TimerHelper invokes each tick with its estimated server time in milliseconds.
 */
package com.alvoria.mili.util;

public interface TimerListener {
	public void secondPass(long utc);
}
