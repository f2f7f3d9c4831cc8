/*
 * Builds a centered, lightly dimmed waiting dialog from the waitting_alert_view layout through two
 * factories, since both constructors are private. createWaittingAlertView returns a non-cancelable
 * dialog without showing it. show sets the message, the cancel behavior and the listener, then
 * displays the dialog. setLoadingText can reveal and change the message later.
 */
package com.alvoria.mili.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alvoria.mili.R;

public class WaittingAlertView extends Dialog {

	private WaittingAlertView(Context context) {
		super(context);
	}
	
	private WaittingAlertView(Context context, int theme) {
        super(context, theme);
    }
	
	/**
	 * The caller must call show(); the message view keeps whatever the layout gives it.
	 */
	public static WaittingAlertView createWaittingAlertView(Context context) {
		WaittingAlertView waitting = new WaittingAlertView(context, R.style.WaitingAlertDialog);
		waitting.setTitle("");
		waitting.setContentView(R.layout.waitting_alert_view);
		waitting.setCancelable(false);
		waitting.setOnCancelListener(null);
		waitting.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = waitting.getWindow().getAttributes();
	    // dimAmount ranges from 0 to 1; 0.2 darkens the screen behind the dialog only slightly.
	    lp.dimAmount = 0.2f;
	    waitting.getWindow().setAttributes(lp);
	    return waitting;
	}

	public static WaittingAlertView show(Context context, CharSequence message, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		WaittingAlertView waitting = new WaittingAlertView(context, R.style.WaitingAlertDialog);
		waitting.setTitle("");
		waitting.setContentView(R.layout.waitting_alert_view);
		// A null or empty message hides the text view, which setLoadingText can make visible
		// again.
		if (message == null || message.length() == 0) {
			waitting.findViewById(R.id.waitting_alert_text).setVisibility(View.GONE);
		} else {
			((TextView) waitting.findViewById(R.id.waitting_alert_text)).setText(message);
		}
		waitting.setCancelable(cancelable);
		waitting.setOnCancelListener(cancelListener);
		waitting.getWindow().getAttributes().gravity = Gravity.CENTER;
		WindowManager.LayoutParams lp = waitting.getWindow().getAttributes();
	    lp.dimAmount = 0.2f;
	    waitting.getWindow().setAttributes(lp);
	    waitting.show();
	    return waitting;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {}
	
	public void setLoadingText(String text) {
		// Null or empty text is ignored, leaving the current message and its visibility as they
		// were.
		if(text != null && text.length() > 0) {
			this.findViewById(R.id.waitting_alert_text).setVisibility(View.VISIBLE);
			((TextView) this.findViewById(R.id.waitting_alert_text)).setText(text);
		}
	}

}
