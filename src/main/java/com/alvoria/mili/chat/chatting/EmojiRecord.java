/*
 * Declares an empty public class with no fields or methods.
 */
package com.alvoria.mili.chat.chatting;

public class EmojiRecord {
}
