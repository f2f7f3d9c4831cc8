/*
 * The last step after publishing shows a titled screen with both title-bar buttons hidden and
 * offers share buttons. The wx_timeline, wx and qq buttons call share with types 1, 0 and 2; the
 * qq button works only when the SnsList entry with site_id 4 is bound and not expired, and
 * otherwise opens the binding list. share signs a link through getUrl and passes title,
 * description, link and first image to snsShareManager. Confirm closes the screen and tells the
 * dashboard to refresh its browse tab.
 */
package com.alvoria.mili.activities.publish;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.alvoria.mili.R;
import com.alvoria.mili.activities.DashboardActivity;
import com.alvoria.mili.activities.MiliBaseActivity;
import com.alvoria.mili.activities.profile.SnsBindListActivity;
import com.alvoria.mili.chat.util.BASE64Encoder;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.MD5;
import com.alvoria.mili.view.TitleBar;

import java.io.Serializable;
import java.util.HashMap;

import model.Global;
import model.Profile;
import model.SnsList;
import model.WIDGET_UID;

import org.json.JSONObject;

/**
 * 分享物品的窗口
 * 
 */
public class ShareActivity extends MiliBaseActivity {

	protected TitleBar mTitleBar;
	
	/**
	 * The item is optional; without "info", refreshDashboard and share do nothing.
	 */
	public static void launch(Context context, String title, Object dashboardItem){
		Intent it = new Intent();
		it.putExtra("title", title);
		if (dashboardItem != null) {
			it.putExtra("info", (Serializable)dashboardItem);
		}
		it.setClass(context, ShareActivity.class);
		context.startActivity(it);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_share);
		
		// init title bar
		mTitleBar = new TitleBar(this, findViewById(R.id.title_bar));
		mTitleBar.hideLeft();
		mTitleBar.hideRight();
		String title = getIntent().getExtras().getString("title");
		mTitleBar.setCenterText(title);
		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			@Override
			public void onRightButtonClick() {
				
			}
			
			@Override
			public void onLeftButtonClick() {
				
			}

			@Override
			public void clickCallBack(View v, TitleBar.TitleMotionEvent motion) {
				
			}
		});
		
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish only schedules the close, so refreshDashboard can still read this
				// activity's intent.
				ShareActivity.this.finish();
				refreshDashboard();
			}
		});
		
		initShareBtn();
	}
	
	/**
	 * Loads the poster's Profile by user_id: an empty bind_list sends type "bindhint", otherwise
	 * an empty type. The first picture's url is added when present, and refresh=1 is always set.
	 */
	private void refreshDashboard(){
		Object info = getIntent().getExtras().get("info");
		if (info != null) {
			String user_id = "user_id";
			WIDGET_UID uid = new WIDGET_UID();
			uid.uid = JsonHelper.getLongForKey(info, user_id, -1L);
			Profile profile = (Profile) Global.getSharedInstance().manager.create_widget("model.Profile", uid);
			Object data = profile.getData();
			Object bindList = JsonHelper.getJsonForKey(data, "bind_list");
			
			HashMap<String, String> param = new HashMap<String, String>();
			if(JsonHelper.getCount(bindList) > 0) {
				param.put("type", "");
			}else {
				param.put("type", "bindhint");
			}
			Object picList = JsonHelper.getJsonForKey(info, "pic_list");
			Object oneObj = JsonHelper.getJsonForIndex(picList, 0);
			String img = JsonHelper.getStrForKey(oneObj, "url", null);
			if (img != null) {
				param.put("url", img);
			}
			param.put("refresh", "1");
			DashboardActivity.executeAction(this, "tab_browse", param);
		}
	}
	
	SnsList sns;
	/**
	 * Only the first entry with site_id 4 changes the qq button, then the loop stops; if there is
	 * no such entry, qq gets no listener. Entries that fail to parse are logged and skipped.
	 */
	private void initShareBtn() {
		sns = (SnsList) Global.getSharedInstance().manager
				.create_widget("model.SnsList", null);
		findViewById(R.id.wx_timeline).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						share(1);
					}
				});
		findViewById(R.id.wx).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				share(0);
			}
		});
		for (int i = 0; i < sns.list.length; i++) {
			Object obj = sns.list[i];
			try {
				JSONObject jsonObj = new JSONObject(obj.toString());
				int siteId = jsonObj.getInt("site_id");
				if (siteId == 4) {
					boolean bind = JsonHelper.getIntForKey(obj, "is_bind", 0) != 0;
					boolean expired = JsonHelper.getIntForKey(obj, "is_expired", 0) != 0;
					if (bind && !expired) {
						findViewById(R.id.qq).setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										share(2);
									}
								});
						
					} else {
						findViewById(R.id.qq).setBackgroundResource(R.drawable.mili_share_object_qq_logo_gray);
						findViewById(R.id.qq).setOnClickListener(bind_tengxunweibo);
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	View.OnClickListener bind_tengxunweibo = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent it = new Intent();
			it.setClass(ShareActivity.this, SnsBindListActivity.class);
			startActivity(it);
		}
	};
	
	/**
	 * Hashes "user_object_key_time" with MD5, then Base64-encodes "md5_user_object_time". Example:
	 * user 7, object 9, time t gives md5 + "_7_9_t" before encoding.
	 */
	private String getUrl(long user_id, long object_id) {
		long time = System.currentTimeMillis();
		
		StringBuilder sb = new StringBuilder();
		String key = "YOUR_SHARE_SIGN_KEY";
		String sign = user_id + "_" + object_id + "_"
				+ key + "_" + time;
		String md5 = MD5.getMD5(sign);
		sign = md5 + "_" + user_id + "_" + object_id + "_"
				+ time;
		
		BASE64Encoder encoder = new BASE64Encoder();
		String encode = encoder.encode(sign.getBytes());
		
		// Makes the token URL-safe: '+' becomes '-' and '/' becomes '_'.
		String replace = encode.replace('+', '-').replace('/', '_');
		// 去掉末尾的'='填充
		int index = replace.lastIndexOf('=');
		// Base64 padding can only appear at the end, so removing the last character while any '='
		// remains strips exactly the padding.
		while (index!=-1){
			replace = replace.substring(0, replace.length() - 1);
			index = replace.lastIndexOf('=');
		}
		sb.append("http://www.share.example/mili/object_info.php?object_token=").append(replace);
		return sb.toString();
	}
	
	private void share(int type) {
		Object info = getIntent().getExtras().get("info");
		if (info != null) {
			long userId = JsonHelper.getLongForKey(info, "user_id", -1L);
			long oid = JsonHelper.getLongForKey(info, "object_id", -1L);
			String title = RichTextUtils.parseRichJson(JsonHelper.getJsonForKey(info, "name"), 0) + "";
			String desc = RichTextUtils.parseRichJson(JsonHelper.getJsonForKey(info, "description"), 0) + "";
			String url = getUrl(userId, oid);
			
			Object picList = JsonHelper.getJsonForKey(info, "pic_list");
			Object oneObj = JsonHelper.getJsonForIndex(picList, 0);
			// With no pictures the image is an empty string.
			String img = JsonHelper.getStrForKey(oneObj, "url", "");
			Global.getSharedInstance().snsShareManager.shareTo(this, type, title,
					desc, url, img);
		}
	}
	
}
