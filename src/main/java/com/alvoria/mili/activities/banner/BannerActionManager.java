/*
 * Turns a banner action code into the matching handler, gives it the context and payload, and runs
 * it at once. A new handler is built on each call, and a code other than the two constants does
 * nothing.
 */
package com.alvoria.mili.activities.banner;

import android.content.Context;

/**
 * 动作管理器
 */
public class BannerActionManager {
	
	/**
	 * 跳转类型动作
	 */
	public static final int BANNER_ACTION_OBJECT = 0;
	
	/**
	 * WAP类型动作
	 */
	public static final int BANNER_ACTION_WAP = 1;

	/**
	 * 动作处理
	 *
	 * @param context
	 * @param action
	 * @param data
	 */
	public static void doAction(Context context, int action, Object data) {
		BannerActionBase actionHandle = null;
		switch (action) {
		case BANNER_ACTION_OBJECT:
			actionHandle = new BannerActionObject(context, data);
			break;
		case BANNER_ACTION_WAP:
			actionHandle = new BannerActionWap(context, data);
			break;
		default:
			break;
		}
		if (actionHandle != null) {
			actionHandle.doAction();
		}
	}
		
	
}
