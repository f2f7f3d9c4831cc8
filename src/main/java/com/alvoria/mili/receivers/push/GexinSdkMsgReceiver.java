/*
 * Handles broadcasts from the push service, where the int "action" extra picks the branch. One
 * branch stores the client id handed over on registration; the other turns a JSON byte payload
 * into a notification. A payload becomes a notification only when it has a non-empty "msg" and the
 * app is in the background or the screen is locked. The custom_payload "a" value then chooses
 * which activity the notification opens.
 */
package com.alvoria.mili.receivers.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.activities.msgCenter.MessageCenterActivity;
import com.alvoria.mili.activities.show.ShowListActivity;
import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.commons.AppUtils;
import com.alvoria.mili.util.JsonHelper;

public class GexinSdkMsgReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		switch (bundle.getInt("action")) {
		case 10001:
			// 获取透传数据
			byte[] payload = bundle.getByteArray("payload");

			if (payload != null) {
				Object json = JsonHelper.parse(payload);
				Object custompayload = JsonHelper.getJsonForKey(json,
						"custom_payload");
				String tackerText = JsonHelper.getStrForKey(json, "msg", null);
				// The action type first comes from "a" read as an int. When "a" is instead a comma
				// string with at least three parts, its first part wins: "8,123,456" gives type 8
				// with user 123 and object 456.
				int actionType = JsonHelper.getIntForKey(custompayload, "a", 0);
				String aStr = JsonHelper.getStrForKey(custompayload, "a", "");
				String[] arr = aStr.split(",");
				if (arr.length >= 3) {
					actionType = Integer.parseInt(arr[0]);
				}

				if(!TextUtils.isEmpty(tackerText)
						&&(!AppUtils.isAppInForground(context)||AppUtils.isScreenLocked(context))){
					//如果应用不在前台或者屏幕被锁定的情况下，通知栏
					NotificationCompat.Builder builder = new NotificationCompat.Builder(
							context).setSmallIcon(R.drawable.ic_launcher)
							.setContentTitle("米粒");

					Intent iintent = null;
					PendingIntent mPendIntent = null;
						
					// Types 6 and 7 and any unmatched type open DashboardActivity, as does type 8
					// with fewer than three parts.
					if (actionType == 5) {
						iintent = new Intent();
						iintent.setClass(context, MessageCenterActivity.class);
						mPendIntent = PendingIntent.getActivity(
								context, 0,
								iintent, 0);
					} else if (actionType == 6) {
						iintent = new Intent();
						iintent.setClass(context, DashboardActivity.class);
						mPendIntent = PendingIntent.getActivity(
								context, 0,
								iintent, 0);
					} else if (actionType == 7) {
						iintent = new Intent();
						iintent.setClass(context, DashboardActivity.class);
						mPendIntent = PendingIntent.getActivity(
								context, 0,
								iintent, 0);
					} else if (actionType == 8 && arr.length >= 3) {
						iintent = new Intent();
						Bundle bundleInser = new Bundle();
						bundleInser.putLong("user_id",
								Long.parseLong(arr[1]));
						bundleInser.putLong("object_id",
								Long.parseLong(arr[2]));
						iintent.setClass(context, UGCFinalActivity.class);
						iintent.putExtras(bundleInser);
						// Every branch uses request code 0, so a pending intent for the same
						// activity is reused. FLAG_UPDATE_CURRENT makes a reused one carry this
						// message's user and object ids instead of the earlier ones.
						mPendIntent = PendingIntent.getActivity(context, 0,
								iintent, PendingIntent.FLAG_UPDATE_CURRENT);
					} else if (actionType == 9) {
						iintent = new Intent();
						iintent.setClass(context, ShowListActivity.class);
						mPendIntent = PendingIntent.getActivity(
								context, 0,
								iintent, 0);
					} else {
						iintent = new Intent();
						iintent.setClass(context, DashboardActivity.class);
						mPendIntent = PendingIntent.getActivity(
								context, 0,
								iintent, 0);
					}
					
					// A fresh id per message keeps earlier notifications instead of replacing
					// them.
					int mNotificationId = MiliApplication.instance.getUniqueId();
					
					// Auto-cancel removes the notification once it is tapped.
					Notification n = builder
							.setContentIntent(mPendIntent)
							.setTicker(tackerText)
							.setContentText(tackerText)
							.setDefaults(Notification.DEFAULT_SOUND)
							.setAutoCancel(true).getNotification();
					NotificationManager mNotifyMgr = (NotificationManager) context
							.getSystemService(Context.NOTIFICATION_SERVICE);
					mNotifyMgr.notify(mNotificationId, n);
				}
			}
			break;
		case 10002:
			// 获取ClientID(CID)
			String cid = bundle.getString("clientid");
			// Stores the client id on the shared application instance as the push token.
			MiliApplication.instance.setPushToken(cid);
			break;
		default:
			break;
		}

	}
}
