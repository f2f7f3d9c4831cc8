/*
 * Gives access to the app's one private preferences file, for reading or for writing through an
 * editor.
 */
package com.alvoria.mili.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.alvoria.mili.MiliApplication;

/**
 * 系统配置文件操作类
 */
public class PreferenceUtil {

	private static String FILE_NAME_ACTIVITY_ATTEND = "CommonData";
	//上传列表页面参加活动标示
	public static String KEY_UGC_ACTIVITY_ATTEND = "ugc_send_activity_attend";

	/**
	 * 获取配置文件编辑器
	 */
	@SuppressLint("CommitPrefEdits")
	public static SharedPreferences.Editor getEditor() {
		// A fresh editor is made on each call; its changes are saved only when the caller commits
		// or applies it.
		SharedPreferences.Editor edit = MiliApplication.getInstance().getSharedPreferences(FILE_NAME_ACTIVITY_ATTEND, Context.MODE_PRIVATE).edit();
		return edit;
	}


	/**
	 * 获取配置文件读取器
	 */
	public static SharedPreferences getPreferences() {
		SharedPreferences preferences = MiliApplication.getInstance().getSharedPreferences(FILE_NAME_ACTIVITY_ATTEND, Context.MODE_PRIVATE);
		return preferences;
	}

}
