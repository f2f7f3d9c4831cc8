/*
 * Mutable holder pairing a position with a smiley string value.
 */
package com.alvoria.mili.chat.chatting;

public class SmileValue
{
	public int pos = 0;
	public String smileValue = null;

	SmileValue() {}
}
