/*
 * Abstract banner action: each subclass gets a context and a payload, and acts on them in
 * doAction.
 */
package com.alvoria.mili.activities.banner;

import android.content.Context;

/**
 * 动作处理基类
 */
public abstract class BannerActionBase {
	
	protected Context context;
	
	protected Object data;
	
	/**
	 * 动作处理接口
	 */
	abstract public void doAction();
	
}
