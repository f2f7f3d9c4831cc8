/*
 * Opens a web page for a banner whose payload has an httpurl value, passing that URL to
 * WebViewActivity as the "url" extra.
 */
package com.alvoria.mili.activities.banner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.alvoria.mili.activities.WebViewActivity;
import com.alvoria.mili.util.JsonHelper;

/**
 * Wap类型的动作处理
 */
public class BannerActionWap extends BannerActionBase {
	public BannerActionWap(Context context, Object data) {
		this.context = context;
		this.data = data;
	}
	
	@Override
	public void doAction() {
		String url = JsonHelper.getStrForKey(data, "httpurl", "");
		// An empty or missing httpurl starts nothing.
		if (!TextUtils.isEmpty(url)) {
			Intent intent = new Intent();  
			Bundle bundle = new Bundle();
            bundle.putString("url", url);
			intent.setClass(context, WebViewActivity.class);
			intent.putExtras(bundle);
            context.startActivity(intent);
		}
	}

}
