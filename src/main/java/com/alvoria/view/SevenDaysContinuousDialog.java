package com.alvoria.view;

import android.app.AlertDialog;
import android.content.Context;

import com.alvoria.mili.util.JsonHelper;

/**
 * The "seven days continuous sign-in" reward dialog. data is the "continuous" object of
 * /user/acquire.json: rewarded (mili got so far), finished (1 once the seven days are done).
 */
public class SevenDaysContinuousDialog {

	public static void show(Context context, Object data) {
		StringBuilder msg = new StringBuilder("连续7天，每天登录就送米。");
		if (JsonHelper.getIntForKey(data, "finished", 0) == 1) {
			msg.append("\n你已完成连续7天登录！");
		}
		msg.append("\n已获得").append(JsonHelper.getIntForKey(data, "rewarded", 0)).append("米");
		new AlertDialog.Builder(context).setTitle("连续登陆").setMessage(msg.toString())
				.setPositiveButton("知道了", null).show();
	}
}
