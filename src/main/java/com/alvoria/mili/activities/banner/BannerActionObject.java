/*
 * Opens the UGC detail screen for the object and user ids in a banner payload. Each id may be
 * stored as a number or as a numeric string.
 */
package com.alvoria.mili.activities.banner;

import android.content.Context;

import com.alvoria.mili.activities.ugc.UGCFinalActivity;
import com.alvoria.mili.util.JsonHelper;

/**
 * 对象类型的动作处理
 */
public class BannerActionObject extends BannerActionBase{
	public BannerActionObject(Context context, Object data) {
		this.context = context;
		this.data = data;
	}
	
	@Override
	public void doAction() {
		if (data != null) {
			long objectId = JsonHelper.getLongForKey(data, "object_id", 0L);
			long userId = JsonHelper.getLongForKey(data, "user_id", 0L);
			// A zero object id makes both keys be read again as strings and parsed: "42" and "7"
			// give 42 and 7, while an empty default string throws and ends the action.
			if (objectId == 0L) {
				String objectId1 = JsonHelper.getStrForKey(data, "object_id", "");
				String userId1 = JsonHelper.getStrForKey(data, "user_id", "");
				try {
					objectId = Long.parseLong(objectId1);
					userId = Long.parseLong(userId1);
				} catch (NumberFormatException e) {
					return;
				}
			}
			if (objectId > 0 && userId > 0) {
				UGCFinalActivity.launch(context, objectId, userId);
			}
		}
	}
}
