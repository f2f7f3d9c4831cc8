package com.alvoria.mili.chat.view;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.alvoria.mili.activities.WebViewActivity;

/**
 * Link in chat text; a tap opens the URL in the app's web page screen.
 */
public class KXURLSpan extends ClickableSpan {
	private final Context context;
	private final String url;

	public KXURLSpan(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	@Override
	public void onClick(View widget) {
		Intent intent = new Intent(context, WebViewActivity.class);
		intent.putExtra("url", url);
		// The context may be the application, which needs a new task to start an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
