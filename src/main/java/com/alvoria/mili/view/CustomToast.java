/*
 * Shows a toast whose view is a vertical layout, with a success or failure icon above white
 * centred text, placed at the vertical centre of the screen. It builds everything with the
 * application context, so no activity is needed.
 */
package com.alvoria.mili.view;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;

public class CustomToast {

	public static void showToast(String str, boolean success, boolean LENGTH_LONG) {
		final MiliApplication _app = MiliApplication.getInstance();
		ImageView imageV = new ImageView(_app);
		TextView text_body = new TextView(_app);
		LinearLayout ll = new LinearLayout(_app);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.setBackgroundResource(R.drawable.face_bg);
		text_body.setText(str);
		text_body.setTextColor(Color.WHITE);
		text_body.setGravity(Gravity.CENTER_HORIZONTAL);
		
		Toast toast = null;
		// The flag picks long or short display time. The default view that makeText builds is
		// replaced below by the custom layout.
		if(LENGTH_LONG)
			toast = Toast.makeText(_app, text_body.getText(), Toast.LENGTH_LONG);
		else 
			toast = Toast.makeText(_app, text_body.getText(), Toast.LENGTH_SHORT);

		if (success) {
			imageV.setImageResource(R.drawable.face_succeed);
		} else {
			imageV.setImageResource(R.drawable.face_fail);
		}
		// 成功或者失败 加表情

		ll.addView(imageV);
		ll.addView(text_body);
		// The icon is added before the text, so it appears above it in the vertical layout.
		toast.setView(ll);
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.show();
	}
}
