/*
 * A clickable text span that passes each click, together with itself, to an optional listener.
 * clickInfo carries caller data for that listener to read, and the span draws its text in
 * clickTextColor without an underline.
 */
package com.alvoria.mili.commons.richtext;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

public class KXClickableSpan extends ClickableSpan {
	public Object clickInfo;
	public int clickBgColor;
	public int clickTextColor;
	private OnSpanClickListener listener;

	public KXClickableSpan(){
	}
	
	public KXClickableSpan(int txtColor, int bgColor) {
		super();
		this.clickTextColor = txtColor;
		this.clickBgColor = bgColor;
	}

	@Override
	public void onClick(View widget) {
		// With no listener set, a click does nothing.
		if(listener != null)
			listener.onClick(this, widget);
	}
	
	public void setOnSpanClickListener(OnSpanClickListener listener){
		this.listener = listener;
	}
	
	public static interface OnSpanClickListener{
		public void onClick(KXClickableSpan span, View view);
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// The no-argument constructor leaves this at 0 unless a subclass sets it, as AtUserSpan
		// does.
		ds.setColor(clickTextColor);
		ds.setUnderlineText(false);
	}
	
}
