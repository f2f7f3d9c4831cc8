/*
 * Keeps a KXEditText informed of its state just before each edit, so the field can compare old and
 * new content later; only the before-change callback does any work.
 */
package com.alvoria.mili.chat.view;

import android.text.Editable;
import android.text.TextWatcher;

final class KXEditTextWatcher implements TextWatcher {
	private KXEditText editText = null;
	KXEditTextWatcher(KXEditText edit) {
		editText = edit;
	}

	@Override
	public final void afterTextChanged(Editable editable) {
	}

	// remember cursor, length and text as they were before the change
	@Override
	public final void beforeTextChanged(CharSequence charsequence, int i, int j, int k) {
	    KXEditText.setSelectionBeforeChange(editText, editText.getSelectionStart());
	    // The length comes from the sequence the framework passes, while the text is read from the
	    // field itself; both still hold the content before the change.
	    KXEditText.setLengthBeforeChange(editText, charsequence.length());
	    KXEditText.setTextBeforeChange(editText, this.editText.getText().toString());
	}

	@Override
	public final void onTextChanged(CharSequence charsequence, int i, int j, int k) {
	}
}
