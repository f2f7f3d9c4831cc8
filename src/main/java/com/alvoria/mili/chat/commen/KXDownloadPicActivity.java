/*
 * Base activity for screens that show images: it creates a KXImageDownloadProxy in onCreate and
 * passes every ImageHelper display call straight to it. It also ties the proxy to the activity
 * lifecycle, so pending downloads are cancelled in onPause and the proxy is unregistered in
 * onDestroy. When a layout set by resource id contains R.id.title_bar, it builds a TitleBar and
 * registers itself as that bar's button listener. Error tips all pass through
 * showErrorTipBar(String, int). Hiding is scheduled through a Handler message, so subclasses that
 * override the show and hide hooks get delayed hiding for free.
 */
package com.alvoria.mili.chat.commen;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.alvoria.mili.R;
import com.alvoria.mili.chat.commen.ImageDownloader.KxImageUri;
import com.alvoria.mili.chat.commen.KXImageDownloadProxy.ImageSize;
import com.alvoria.mili.chat.constant.Constant.Gender;
import com.alvoria.mili.chat.item.Actor;
import com.alvoria.mili.chat.item.KxActor;
import com.alvoria.mili.chat.view.TitleBar;
import com.alvoria.mili.chat.view.TitleBar.TitleBarButtonClickListener;

/**
 * 所有下载图片的Activity的父类
 *
 */
public abstract class KXDownloadPicActivity extends KXActivity implements
		ImageHelper, TitleBarButtonClickListener {

	public static final String TAG = "KXDownloadPicActivity";
	
	/**
	 * Exists only from onCreate onward; every display method and onPause/onDestroy dereference it.
	 */
	protected KXImageDownloadProxy proxy;
	/**
	 * Stays null unless the layout passed to setContentView(int) has a view with id title_bar, so
	 * every use is null-checked.
	 */
	protected TitleBar mTitleBar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The proxy binds itself to this activity, so images requested from subclasses' onCreate
		// work only after this super call.
		proxy = new KXImageDownloadProxy(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mTitleBar != null) {
			mTitleBar.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels downloads queued with the proxy's handler, so no results arrive while the
		// activity is not in front.
		proxy.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the image registration made when the proxy was built; the proxy should not be
		// used after this.
		proxy.onDestory();
	}

	@Override
	public void displayCircleAvatar(View imageView, KxImageUri iconUri,
			ImageSize logoSize) {
		proxy.displayCircleAvatar(imageView, iconUri, logoSize);
	}

	@Override
	public void displayCircleAvatar(View imageView, KxActor model, ImageSize logoSize) {
		proxy.displayCircleAvatar(imageView, model, logoSize);
	}

	@Override
	public void displayFilePicture(View imageView, String filePath,
			int defaultDrawableId) {
		proxy.displayFilePicture(imageView, filePath, defaultDrawableId);
	}

	@Override
	public void displayLargestAvatar(View imageView, KxActor model) {
		proxy.displayLargestAvatar(imageView, model);
	}

	@Override
	public void displayMirrorCover(View imageView, KxActor model, ImageSize logoSize) {
		proxy.displayMirrorCover(imageView, model, logoSize);
	}

	@Override
	public void displayMobileContactHeadPicture(View imageView, String number,
			int defaultDrawableId) {
		proxy.displayMobileContactHeadPicture(imageView, number, defaultDrawableId);
	}

	@Override
	public void displayMobilePhoto(View imageView, String photoId, int defaultDrawableId) {
		proxy.displayMobilePhoto(imageView, photoId, defaultDrawableId);
	}

	public void displayPicture(View imageView, KxImageUri entity, int defaultDrawableId) {
		proxy.displayPicture(imageView, entity, defaultDrawableId);
	}

	@Override
	public void displayPicture(View imageView, KxImageUri entity,
			ImageSize iconSize, int defaultDrawableId) {
		proxy.displayPicture(imageView, entity, iconSize, defaultDrawableId);
	}

	@Override
	public void displayPicture2(View imageView, KxImageUri entity,
			ImageSize iconSize, int defaultDrawableId) {
		proxy.displayPicture2(imageView, entity, iconSize, defaultDrawableId);
	}

	@Override
	public void displayRoundAvatar(View imageView, KxImageUri iconUri,
			Gender gender, ImageSize logoSize) {
		proxy.displayRoundAvatar(imageView, iconUri, gender, logoSize);
	}

	@Override
	public void displayRoundAvatar(View imageView, Actor model, ImageSize logoSize) {
		proxy.displayRoundAvatar(imageView, model, logoSize);
	}

	@Override
	public void displayUrlPicture(View imageView, String url, int defaultDrawableId) {
		proxy.displayUrlPicture(imageView, url, defaultDrawableId);
	}

	@Override
	public void displayUrlPicture(View imageView, String url, ImageSize logoSize,
			int defaultDrawableId) {
		proxy.displayUrlPicture(imageView, url, logoSize, defaultDrawableId);
	}

	@Override
	public String getSizedUrl(String url, ImageSize logo_600) {
		return proxy.getSizedUrl(url, logo_600);
	}

	/**
	 * Only this resource-id overload sets up the title bar; layouts given as a View go through the
	 * normal Activity path without it.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		// The lookup must follow super.setContentView, because before that the view hierarchy does
		// not exist.
		View titleBarContainer = findViewById(R.id.title_bar);
		if (null != titleBarContainer) {
			initTitleBar(titleBarContainer);
			if (null != mTitleBar) {
				// initTitleBar may be overridden and leave mTitleBar null, hence the second check
				// before wiring clicks back to this activity.
				mTitleBar.setTitleBarButtonClickListener(this);
			}
		}
	}

	/**
	 * 初始化titlebar，子类可覆盖以自定义
	 * @param titleBarContainer
	 */
	protected void initTitleBar(View titleBarContainer) {
		// The bar receives the proxy so it can load its own images through the same download
		// registration as the activity.
		mTitleBar = new TitleBar(proxy,this, titleBarContainer);
		mTitleBar.hideRight();
		mTitleBar.setLeftButtonText(R.string.back);
	}

	public void handleErrorResponse(KXResponse<?> response) {
		// Shows the server message with the default 4000 ms timeout; the response must not be
		// null.
		showErrorTipBar(response.getErrorMessage());
	}

	protected void showErrorTipBar(String string, int timeout) {
        
    }

    protected void hideErrorTipBar(){
        
    }
    
	public void showErrorTipBar(int strId) {
		// The resource id is resolved to text here, so both public overloads end in the same
		// two-argument hook.
		showErrorTipBar(getResources().getString(strId), 4000);
	}

	public void showErrorTipBar(String string) {
		showErrorTipBar(string, 4000);
	}

	/**
	 * 隐藏错误信息条（指定延迟时间）
	 * @param timeout
	 */
    protected void hideErrorTipBarDelay(int timeout) {
        // Drops any earlier pending hide first, so repeated calls restart the countdown instead of
        // hiding at the earliest deadline.
        handler.removeMessages(MSG_HIDE_ERROR_TIP);
        handler.sendEmptyMessageDelayed(MSG_HIDE_ERROR_TIP, timeout);
    }

    protected static final int MSG_HIDE_ERROR_TIP = 1;
    
    /**
     * Created when the activity is constructed, so it runs on that thread's looper, which is the
     * main thread for an Activity.
     */
    protected Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (null == msg) {
                return;
            }
            switch (msg.what) {
            case MSG_HIDE_ERROR_TIP:
                hideErrorTipBar();
                break;
            default:
                break;
            }
            super.handleMessage(msg);
        };
    };

}
