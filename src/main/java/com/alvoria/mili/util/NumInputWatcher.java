/*
 * Keeps an EditText holding a whole number between a minimum and a maximum: after each edit it
 * parses the text, clamps it and writes the result back with the cursor at the end.
 */
package com.alvoria.mili.util;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * 正整数输入的限制
 */
public class NumInputWatcher implements TextWatcher {
    private EditText mEditText;
    private int mMin;
    private int mMax;

    public NumInputWatcher(EditText editText, int min, int max) {
        mEditText = editText;
        mMin = min;
        mMax = max;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Empty text is left alone, so the field can be cleared while typing.
        if (s == null || TextUtils.isEmpty(s.toString()))
            return;
        try {
            formatNum(trimText(s.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            // Non-numeric text, or a number beyond int range, makes parseInt throw; the field then
            // shows mMax for an all-digit overflow and mMin otherwise.
            formatNum(s.toString().trim().matches("\\d+") ? mMax : mMin);
        }

    }

    private int trimText(String text) {
        // Leading zeros are dropped first, and an all-zero entry ends up empty and maps to mMin;
        // with min 1 and max 99, "0050" gives 50, "150" gives 99 and "000" gives 1.
        String str = text.trim().replaceAll("^(0+)", "");
        int result = mMin;
        if (TextUtils.isEmpty(str)) {
            return result;
        }
        int num = Integer.parseInt(str);
        if (num <= mMin) {
            result = mMin;
        } else if (num > mMax) {
            result = mMax;
        } else {
            result = num;
        }
        return result;
    }

    private void formatNum(int num) {
        // Detached before setText, because setText would otherwise re-enter afterTextChanged; a
        // new watcher with the same bounds is attached afterwards.
        mEditText.removeTextChangedListener(this);
        String s = String.valueOf(num);
        mEditText.setText(s);
        mEditText.setSelection(s.length());
        mEditText.addTextChangedListener(new NumInputWatcher(mEditText, mMin, mMax));
    }
}
