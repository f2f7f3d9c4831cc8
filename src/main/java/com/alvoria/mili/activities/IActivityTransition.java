package com.alvoria.mili.activities;

import android.content.Intent;

/**
 * Launch helpers that choose the open animation. finish() is declared here so holders of this type
 * close with the matching close animation.
 */
public interface IActivityTransition {
	
	/**
	 * 为了自定义Activity之间的切换转场动画
	 * @param intent Activity的跳转的Intent
	 */
	public void startActivityWithStandTransition(Intent intent);
	
	/**
	 * 淡淡的动画转场
	 * @param intent Activity的跳转的Intent
	 */
	public void startActivityWithFadeTransition(Intent intent);

	/**
	 * 从下向上做Activity的Slide进入
	 * @param intent Activity的跳转的Intent
	 */
	public void startActivityWithModalTransition(Intent intent);

	/**
	 * 按指定的转场类型启动Activity
	 * @param intent Activity的跳转的Intent
	 * @param transitionType 转场动画类型
	 */
	public void startActivityWithAnimation(Intent intent, int transitionType);
	
	/**
	 * @see android.app.Activity#finish()
	 */
	public void finish();

}
