/*
 * Wraps a caller's TextWatcher for the chat field and forwards all three callbacks to it
 * unchanged. After each edit it enables the footer's send button with opaque white text only when
 * the trimmed text is non-empty; otherwise it disables the button with half-transparent text.
 */
package com.alvoria.mili.chat.chatting;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

final class ChatTextWatcher implements TextWatcher {
	private TextWatcher textWatcher = null;
	private ChatFooter chatFooter = null;
	
	ChatTextWatcher(ChatFooter footer, TextWatcher textWatcher) {
		this.chatFooter = footer;
		this.textWatcher = textWatcher;
		// Send is disabled on creation whatever the field holds; only the next edit re-evaluates
		// it.
		ChatFooter.getSendBtn(chatFooter).setEnabled(false);
	}
	
	@Override
	public final void afterTextChanged(Editable editText) {
		this.textWatcher.afterTextChanged(editText);
		
		// Whitespace-only text such as "   " counts as empty.
		if(TextUtils.isEmpty(editText.toString().trim())){
			ChatFooter.getSendBtn(chatFooter).setEnabled(false);
			ChatFooter.getSendBtn(chatFooter).setTextColor(0x80FFFFFF);// 半透明白色
		}else{
			ChatFooter.getSendBtn(chatFooter).setEnabled(true);
			ChatFooter.getSendBtn(chatFooter).setTextColor(0xFFFFFFFF);
		}
		
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
		this.textWatcher.beforeTextChanged(s, start, count, after);
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		this.textWatcher.onTextChanged(s, start, before, count);
	}

}
