/*
 * Settings screen that fills three sections of layout rows with titles, counts and click handlers,
 * and offers logout, app rating, an update check and APK download. onCreate gets four model
 * widgets from Global's manager. Setting, SnsList and BlackList are listened to only between
 * onResume and onPause and are refreshed on every resume. UpdateInfo is listened to from onCreate
 * until onDestroy. widgetCallback rewrites the bound-network count, the blacklist count and the
 * version-row icon as those widgets report, and onDestroy releases all four widgets.
 */
package com.alvoria.mili.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.profile.BlackListActivity;
import com.alvoria.mili.activities.profile.SnsBindListActivity;
import com.alvoria.mili.oauth.OpenApi;
import com.alvoria.mili.util.DownloadAndInstallApkUtil;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.TitleBar;
import com.alvoria.mili.view.WaittingAlertView;

import java.io.File;

import model.BlackList;
import model.Global;
import model.Setting;
import model.SnsList;
import model.UpdateInfo;
import model.Widget;
import model.WidgetListener;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class SettingActivity extends MiliBaseActivity implements WidgetListener{
	/**
	 * Created in onCreate and released in onDestroy. The row builders and widgetCallback read
	 * these, so they must exist before getDataSource1 and getDataSource3 run.
	 */
	Setting setting;
	SnsList snslist;
	BlackList blacklist;
	private Button btn1;
	/**
	 * Its data's "url" and "version" keys decide whether the version row offers a download and
	 * which icon that row shows.
	 */
	private UpdateInfo info;

	/**
	 * True only when the application's channel name equals "m360". It decides whether the fifth
	 * row of section two and its divider are shown.
	 */
	private Boolean check360Channel(){
		if (MiliApplication.instance.getChannelName().equals("m360")){
			return true;
		}
		return false;
	}
	
	/**
	 * Shows a waiting view, then runs the download on a new thread. The listener's error,
	 * completion and progress callbacks post their view and toast work to a Handler created here
	 * on the calling thread. installApk is called directly in onComplete, on whichever thread
	 * invokes the listener.
	 */
	private void downloadApk(String url) {
		final WaittingAlertView waittingView = WaittingAlertView.createWaittingAlertView(this);
		waittingView.setLoadingText("已下载0%");
		
		final DownloadAndInstallApkUtil downloader = new DownloadAndInstallApkUtil(SettingActivity.this);
		final Handler uiHandler = new Handler();
		
		downloader.setDownloadParams(url);
		downloader.setListener(new DownloadAndInstallApkUtil.DownloadListener() {
			
			@Override
			public void onError(final String info, final int error) {
				
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						CustomToast.showToast(info + ", error code:"
								+ error, false,true);
						waittingView.dismiss();
					}
				});
			}
			
			@Override
			public void onComplete(File file) {
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
						waittingView.dismiss();
					}
				});

				downloader.installApk(file);
			}
			
			@Override
			public void onProcess(final int persent) {
				
				uiHandler.post(new Runnable() {
					
					@Override
					public void run() {
				
						// For example, persent 42 sets the label to "已下载42%".
						waittingView.setLoadingText("已下载" + persent + "%");
					}
				});
				
			}
		});

		waittingView.show();
		
		// downLoadFile runs off the calling thread. The waiting view is already shown before this
		// thread starts, so progress posts always have a view to update.
		Thread tr = new Thread() {
			public void run() {
				downloader.downLoadFile();
			}
		};
		tr.start();
	}
	

	private boolean updateAvailable(String newestVer) {
		String curVer = OpenApi.getApi_ver();

		if (newestVer == null || newestVer.equals(curVer))
			return false;
		
		String [] vers = curVer.trim().split("[.]");
		String [] verd = newestVer.trim().split("[.]");
		
		int len = vers.length > verd.length ? vers.length: verd.length;
		
		for(int i = 0; i < len; i++) {
			if (i < vers.length && i < verd.length) {
				if (utils.getint(vers[i]) < utils.getint(verd[i]))
					return true;
			}
		}
		return false;
	}
	
    /**
     * Logout button handler. After confirmation it finishes this screen and sends the logout
     * request. The account is logged out and the dashboard is opened on "tab_browse" only inside
     * the HTTP callback, whatever the response code.
     */
    private View.OnClickListener myBtnListener = new View.OnClickListener(){
	 

		@Override
 	   public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
			builder.setMessage("你确定退出登录吗？下次登录依然可以使用本帐号");
			builder.setPositiveButton("退出登录", new DialogInterface.OnClickListener() {          
	            @Override
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	finish();
	            	// The device's ANDROID_ID is sent as the device_id parameter.
	            	String apiAddress = "/user/logout.json?&accessToken=&device_id=" + Settings.Secure.getString(SettingActivity.this.getContentResolver(), Settings.Secure.ANDROID_ID);
	
	    			Global.getSharedInstance().multiRequest.send(apiAddress,
	    			new HttpQueueListener() {
	    				@Override
	    				public void http_callback(HttpQueue queue,HttpResult result, 
	    						HttpParameter parameter, int rsp) {
	    					Global.getSharedInstance().getAccount().logout();
	    					DashboardActivity.executeAction(SettingActivity.this, "tab_browse", null);
	    				}
	    				
	    				@Override
	    				public void http_download_progress(int current, int total, HttpParameter parameter) {
	    				}
	    				
	    				@Override
	    				public void http_upload_progress(int current, int total, HttpParameter parameter) {
	    				}
	    			}, 
	    			null, 0);
	            }
	        });
	        builder.setNegativeButton("取消", null);
	        builder.show();
	    }
    };
	
    /**
     * Section one holds the message push, contact matching and social-network binding rows.
     * snslist must already exist because its bound count is read right away.
     */
    public void getDataSource1() {
		//row1
		View section1 = findViewById(R.id.section1);
		View row1 = section1.findViewById(R.id.row1);
		((TextView) row1.findViewById(R.id.item_title)).setText("消息推送");
		((ImageView) row1.findViewById(R.id.imageArrow)).setImageResource(R.drawable.arrow);
		row1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View row) {
				Intent settingMessage = new Intent();
				settingMessage.setClass(SettingActivity.this, Setting_message.class);
				SettingActivity.this.startActivity(settingMessage);
			}
			
		});
				
		//row2
		View row2 = section1.findViewById(R.id.row2);
		((TextView) row2.findViewById(R.id.item_title)).setText("手机通讯录匹配");
		((ImageView) row2.findViewById(R.id.imageArrow)).setImageResource(R.drawable.arrow);		
		row2.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The contact matching flag is read at tap time from the "contact" object's
				// "enabled" key, defaulting to 0. It therefore reflects the latest Setting
				// refresh.
				Object data = setting.getData();
				Object contact = JsonHelper.getJsonForKey(data, "contact");
	        	int contactOpen = JsonHelper.getIntForKey(contact, "enabled", 0);
	        	ContactsMatchingActivity.launch(SettingActivity.this, contactOpen);
				
			}
			
		});

		//row3
		int snsnum = snslist.bindSnsCount();
		// A count of zero shows blank text and any other count shows the number; for example, 2
		// bound networks show "2". widgetCallback rewrites this same text view when snslist
		// reports.
		View row3 = section1.findViewById(R.id.row3);
		((TextView) row3.findViewById(R.id.item_title)).setText("绑定社交网络");
		((TextView) row3.findViewById(R.id.item_content)).setText(snsnum>0?String.valueOf(snsnum):"");
		((ImageView) row3.findViewById(R.id.imageArrow)).setImageResource(R.drawable.arrow);		
		row3.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent settingSns = new Intent();
				settingSns.setClass(SettingActivity.this, SnsBindListActivity.class);
				SettingActivity.this.startActivity(settingSns);
				
			}
			
		});	
		

	}
    
	/**
	 * Section two holds the rating, help, feedback and version rows, plus the row shown only for
	 * one channel.
	 */
	public void getDataSource2(boolean update) {
		
		//row1
		View view = findViewById(R.id.section2);
		View section2_row1 = view.findViewById(R.id.row1);
		((TextView) section2_row1.findViewById(R.id.item_title)).setText("赏个5星好评");
		section2_row1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Uri uri = Uri.parse("market://details?id=" + getPackageName());
				final Intent marketIntent = new Intent(Intent.ACTION_VIEW, uri);
				// Exceptions from startActivity, such as no app handling market links, are
				// swallowed, so the tap then does nothing.
				try {
					startActivity(marketIntent);
				}
				catch (Exception e) {
				}
			}
			
		});
		
		//row2
		View row2 = view.findViewById(R.id.row2);
		((TextView) row2.findViewById(R.id.item_title)).setText("帮助");
		((ImageView) row2.findViewById(R.id.imageArrow)).setImageResource(R.drawable.arrow);
		row2.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View row) {
				Intent settingHelp = new Intent();
				settingHelp.setClass(SettingActivity.this, Setting_help.class);
				SettingActivity.this.startActivity(settingHelp);
			}
			
		});
		
		//row3
		View row3 = view.findViewById(R.id.row3);
		((TextView) row3.findViewById(R.id.item_title)).setText("意见反馈");
		((ImageView) row3.findViewById(R.id.imageArrow)).setImageResource(R.drawable.arrow);
		row3.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				Intent feedback = new Intent();
				feedback.setClass(SettingActivity.this, Setting_feedback.class);
				SettingActivity.this.startActivity(feedback);
			}
			
		});
		
		//row4
		View row4 = view.findViewById(R.id.row4);
		((TextView) row4.findViewById(R.id.item_title)).setText("版本");
		((TextView) row4.findViewById(R.id.item_content)).setText(MiliApplication.getVersionName());
		row4.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View row) {
				// Uses whatever UpdateInfo holds at tap time. An empty or missing "url" shows the
				// up-to-date toast. Otherwise a confirm dialog naming "version" leads to
				// downloadApk.
				final Object ver = info.getData();
				final String url = JsonHelper.getStrForKey(ver, "url", "");
				final String version = JsonHelper.getStrForKey(ver, "version", "");
				if (url.length() == 0)
				{
					CustomToast.showToast("已经是最新版", true, false);
				}
				else
				{
					new AlertDialog.Builder(SettingActivity.this)
                    .setMessage((CharSequence)("有新版本" +  version + ",现在更新吗？"))
                    .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        	downloadApk(url);
                        }
                    })
                    .setNegativeButton(R.string.action_no, null)
                    .show();
				}
			}
			
		});
		
		View row5 = view.findViewById(R.id.row5);
		// The divider line4 and row5 are shown together only for the m360 channel. Otherwise both
		// are set to GONE so they take no space.
		if (check360Channel()){
			view.findViewById(R.id.line4).setVisibility(View.VISIBLE);
			
			((ImageView)row5.findViewById(R.id.logo)).setImageResource(R.drawable.setting_360_logo);
			((TextView)row5.findViewById(R.id.item_content)).setText("下载360手机助手");
			row5.setVisibility(View.VISIBLE);
			
			row5.setOnClickListener(new View.OnClickListener(){
			
				@Override
				public void onClick(View row) {
					
					new AlertDialog.Builder(SettingActivity.this)
	                    .setMessage((CharSequence)("确定下载360手机助手吗？"))
	                    .setPositiveButton(R.string.action_yes, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int whichButton) {
	                        	final String url = "http://openbox.mobilem.360.cn/channel/getUrl?src=cp&app=360box";
	                        	downloadApk(url);
	                        }
	                    })
	                    .setNegativeButton(R.string.action_no, null)
	                    .show();
				}
					
			});			
		}else{
			view.findViewById(R.id.line4).setVisibility(View.GONE);
			row5.setVisibility(View.GONE);
		}	
		
	}
	
	/**
	 * Section three shows the blacklist count, blank for zero. It reads blacklist.list directly,
	 * so that array must be non-null when onCreate calls this method.
	 */
	public void getDataSource3() {
		
		View view = findViewById(R.id.section3);
		
		int blackNum = blacklist.list.length;
		
		View row1 = view.findViewById(R.id.row1);
		((TextView) row1.findViewById(R.id.item_title)).setText("黑名单");
		((TextView) row1.findViewById(R.id.item_content)).setText(blackNum>0?String.valueOf(blackNum):"");
		row1.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				BlackListActivity.launch(SettingActivity.this);
			}
			
		});

	}
	
	protected TitleBar mTitleBar = null;
	/**
	 * The back button sets RESULT_CANCELED and finishes. The right button is hidden, and its
	 * callback does nothing.
	 */
	protected void initTitleBar(View view) {
		
		mTitleBar = new TitleBar(this, view);
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.hideRight();
		mTitleBar.setCenterText(R.string.setting);

		mTitleBar.setTitleBarButtonClickListener(new TitleBar.TitleBarButtonClickListener() {
			
			@Override
			public void onRightButtonClick() {
			}
			
			@Override
			public void onLeftButtonClick() {
				SettingActivity.this.setResult(RESULT_CANCELED);
				SettingActivity.this.finish();
			}

			@Override
			public void clickCallBack(View view, TitleBar.TitleMotionEvent motionEvent) {
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		
		View title = findViewById(R.id.title_bar);
		if (title!=null) {
			initTitleBar(title);
		}
		
		// The widgets are created before the getDataSource calls because those calls read snslist
		// and blacklist immediately.
		setting = (Setting) Global.getSharedInstance().manager.create_widget("model.Setting", null);
    	snslist = (SnsList) Global.getSharedInstance().manager.create_widget("model.SnsList", null);
    	blacklist = (BlackList) Global.getSharedInstance().manager.create_widget("model.BlackList", null);

        getDataSource1();
        
        getDataSource2(false);
        
        getDataSource3();

        btn1 = (Button) findViewById(R.id.btnInvite);
        btn1.setOnClickListener(myBtnListener);
        // Switches to the pressed background on down and restores it on up or cancel. Returning
        // false lets myBtnListener still receive the click.
        btn1.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					btn1.setBackgroundResource(R.drawable.global_btn_red_pressed);
			    }
			    else if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
			    	btn1.setBackgroundResource(R.drawable.global_btn_red);
			    }
				return false;
			}
		});	
         
        // UpdateInfo gets its listener here rather than in onResume. An update result that arrives
        // while the screen is paused still reaches widgetCallback and sets the version-row icon.
        info = (UpdateInfo)Global.getSharedInstance().manager.create_widget("model.UpdateInfo", null);
    	info.add_listener(this);
    	info.refresh(hashCode());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// All four widgets are released. info's listener is removed here because it was added in
		// onCreate rather than onResume.
		setting.release();
		setting = null;
		snslist.release();
		snslist = null;
		blacklist.release();
		blacklist = null;
		info.remove_listener(this);
		info.release();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// These removals pair with add_listener in onResume, so Setting, SnsList and BlackList
		// callbacks arrive only while the screen is in the foreground.
		setting.remove_listener(this);
		snslist.remove_listener(this);
		blacklist.remove_listener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		setting.add_listener(this);
		snslist.add_listener(this);
		blacklist.add_listener(this);
		// Every resume refreshes the three widgets, passing this activity's hash code. Counts
		// changed on the binding or blacklist screens are therefore shown on return.
		snslist.refresh(hashCode());
		blacklist.refresh(hashCode());
		setting.refresh(hashCode());
	
	}
	
	@Override
	public void widgetCallback(Widget widget, int data_type, int list_size, String error, Object[] list)
	{
		// Widgets are matched by identity. The SnsList count is redrawn only when data_type is 0,
		// while the BlackList count is redrawn for any data_type.
		if (widget == snslist) {
			if(data_type == 0) {
				int snsnum = snslist.bindSnsCount();
				//row3
				View section1 = findViewById(R.id.section1);
				View row3 = section1.findViewById(R.id.row3);
				((TextView) row3.findViewById(R.id.item_content)).setText(snsnum>0?String.valueOf(snsnum):"");
			}
		} 
		else if (widget == blacklist) {
			int blackNum = blacklist.list.length;
			//row1
			View section3 = findViewById(R.id.section3);
			View row1 = section3.findViewById(R.id.row1);
			((TextView) row1.findViewById(R.id.item_content)).setText(blackNum>0?String.valueOf(blackNum):"");
			
		} else if (widget == info) {
			// A non-empty "url" puts the new-version image on row4; an empty one clears that
			// image.
			final Object data = info.getData();
			String url = JsonHelper.getStrForKey(data, "url", "");
			if (url.length() > 0) {
				//row4
				View section2 = findViewById(R.id.section2);
				View row4 = section2.findViewById(R.id.row4);
				((ImageView) row4.findViewById(R.id.imageArrow)).setImageResource(R.drawable.mili_newversion_update);
				
			} else {
				View section2 = findViewById(R.id.section2);
				View row4 = section2.findViewById(R.id.row4);
				((ImageView) row4.findViewById(R.id.imageArrow)).setImageDrawable(null);
			}
		}
	}	

}
