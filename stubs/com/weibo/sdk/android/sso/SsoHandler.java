// Stand-in for the Sina Weibo SDK's SsoHandler (login through the Weibo app). As the SDK does, authorize
// asks the Weibo app's sign-on screen for a token (an activity result), and authorizeCallBack hands the
// answer's extras (access_token, uid, expires_in) to the listener. The app calls these only when the
// Weibo app is installed; otherwise it logs in through its WebView.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

public class SsoHandler {
	private static final int REQUEST_CODE = 32973;
	private final Activity activity;
	private WeiboAuthListener listener;

	public SsoHandler(Activity activity, Weibo weibo) {
		this.activity = activity;
	}

	public void authorize(WeiboAuthListener listener) {
		this.listener = listener;
		activity.startActivityForResult(new Intent().setClassName("com.sina.weibo", "com.sina.weibo.SSOActivity"), REQUEST_CODE);
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || listener == null)
			return;
		if (resultCode == Activity.RESULT_OK && data != null)
			listener.onComplete(data.getExtras());
		else
			listener.onCancel();
	}
}
