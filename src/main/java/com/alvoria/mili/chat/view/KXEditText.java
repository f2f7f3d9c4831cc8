package com.alvoria.mili.chat.view;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * EditText that remembers cursor, length and text as they were before the last change (through
 * KXEditTextWatcher), inserts smiley codes at the cursor and exposes its input connection.
 */
public class KXEditText extends EditText {
	private int selectionBeforeChange;
	private int lengthBeforeChange;
	private String textBeforeChange;
	private InputConnection inputConnection;

	public KXEditText(Context context) {
		super(context);
		init();
	}

	public KXEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public KXEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		addTextChangedListener(new KXEditTextWatcher(this));
	}

	static void setSelectionBeforeChange(KXEditText editText, int selection) {
		editText.selectionBeforeChange = selection;
	}

	static void setLengthBeforeChange(KXEditText editText, int length) {
		editText.lengthBeforeChange = length;
	}

	static void setTextBeforeChange(KXEditText editText, String text) {
		editText.textBeforeChange = text;
	}

	/**
	 * Replaces the selection (or inserts at the cursor) with the given text.
	 */
	public void addChar(String text) {
		Editable editable = getText();
		int start = Math.max(getSelectionStart(), 0);
		int end = Math.max(getSelectionEnd(), 0);
		editable.replace(Math.min(start, end), Math.max(start, end), text);
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		inputConnection = super.onCreateInputConnection(outAttrs);
		return inputConnection;
	}

	/**
	 * The connection the input method got; one is made if no input method has asked yet.
	 */
	public InputConnection getInputConnection() {
		if (inputConnection == null) {
			onCreateInputConnection(new EditorInfo());
		}
		return inputConnection;
	}
}
