/*
 * Shares a web page to a WeChat chat, WeChat moments or QQ through their SDKs, chosen by shareTo's
 * type. WeChat messages carry a thumbnail, taken first from the disk image cache, then from the
 * memory cache at several widths, and last the app icon. QQ sharing runs on a new thread and
 * reports back through this object's IUiListener methods, which forward to an optional
 * IShareListener and show a toast. When WeChat returns, handleWxIntent hands the intent to the SDK
 * and posts a statistics request. Both SDK objects are created on first use and reused.
 */
package model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.image.util.ImageCache;
import com.alvoria.mili.util.ImageQueryQueue;
import com.alvoria.mili.util.QueryQueueHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.InputStream;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import org.json.JSONObject;

public class SnsShareManager implements IUiListener {
	/**
	 * 微信分享
	 */
	public static final int TYPE_WECHAT = 0;
	/**
	 * 微信朋友圈分享
	 */
	public static final int TYPE_WECHAT_CIRCLE = 1;
	/**
	 * QQ分享
	 */
	public static final int TYPE_QQ = 2;
	
	private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
	private static final String WX_APP_ID = "YOUR_WX_APP_ID";
	private Tencent mTencent;
	private IWXAPI mWx;
	private IShareListener shareListener;
	
	/**
	 * For example, "img" at time 1000 gives "img1000"; a null type gives only the time.
	 */
	private String buildTransaction(final String type) {
		return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	private Bundle createBundle(String title, String summary, String targetUrl, String imageUrl) {
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putString("imageUrl", imageUrl);
		bundle.putString("targetUrl", targetUrl);
		bundle.putString("summary",  summary);
		bundle.putString("site",  "米粒");
		bundle.putString("appName",  "米粒");
		return bundle;
	}
	
	private WXMediaMessage createWXMsg(String title, String content, String webpageUrl, String imgUrl) {
		try {
		    Bitmap bmp = null;
		    InputStream fis = null;
		    // The image URL is first mapped to its disk cache key.
		    String key = ImageQueryQueue.get_file_cache_for_key(imgUrl);
			try {
				fis = MiliApplication.cacheFileManager.getImageCacheWorker().getInputStream(key);
				if (fis != null)
				{
					bmp = BitmapFactory.decodeStream(fis);
					fis.close();
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				// If close throws here, the outer catch takes it and the method returns null.
				if (fis != null)
					fis.close();
			}
			if (bmp == null)
			{
				// Tries each width in QueryQueueHelper.width[0] in order and stops at the first
				// cached bitmap.
				for (int i = 0, length = QueryQueueHelper.width[0].length; i < length; i++) 
				{
					String fileUrl = QueryQueueHelper.construct_url_with_img_width(imgUrl, QueryQueueHelper.width[0][i]);
					bmp = ImageCache.getInstance().loadMemoryCacheImage(fileUrl);
					if (bmp != null)
						break;
				}
			}
			if (bmp == null)
			{
				// Falling back to the app icon means the message always gets a thumbnail.
				bmp = BitmapFactory.decodeResource(MiliApplication.getInstance().getResources(), R.drawable.ic_launcher);
			}
			
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = webpageUrl;
			WXMediaMessage wxMediaMsg = new WXMediaMessage(webpage);
			wxMediaMsg.title = title;
			wxMediaMsg.description = content;
			wxMediaMsg.setThumbImage(bmp);
			return wxMediaMsg;
		}
		catch (Exception e) {
			// Any failure makes the method return null, which both WeChat callers report with a
			// toast.
			e.printStackTrace();
		}	
		return null;
	}
	
	/**
	 * The API object is created once, but registerApp runs on every share, and its result decides
	 * whether the install prompt appears.
	 */
	private boolean initWx(Context context) {
		if (mWx == null) {
			mWx = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
		}
		return mWx.registerApp(WX_APP_ID);
	}
	
	private void sendStatisticsRequest(long userId, long postId, String sites)
	{
		// Reports the shared object and the site ids. The empty listener ignores the response.
		String apiUrl = "/object/share.json?user_id="+userId+"&object_id=" + postId 
				+ "&accessToken=&word=" + utils.URLEncode("");
		apiUrl += "&site_ids="+sites;
		// 发起网络统计请求
		network.RequestQueue queue = Global.getSharedInstance().multiRequest;
		queue.post_form(apiUrl, null, new HttpQueueListener(){
			@Override
			public void http_callback(HttpQueue _task,
					HttpResult result, HttpParameter parameter, int seq) {
				
			}

			@Override
			public void http_upload_progress(int total_size,
					int downloaded_size, HttpParameter parameter) {
			}

			@Override
			public void http_download_progress(int total_size,
					int downloaded_size, HttpParameter parameter) {
			}
		}, null, 0);
	}
	
	private void sendWXReq(WXMediaMessage msg, int type) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;
		// shareToWechat passes scene 0 for a chat, and shareToWechatCircle passes 1 for moments.
		req.scene = type;
		mWx.sendReq(req);
	}
	
	private void shareToQQ(final Activity activity, final String title, final String content, final String url, final String imgUrl) {
		if (mTencent == null) {
			// The Tencent instance is created with the first activity and reused afterwards.
			mTencent = Tencent.createInstance(QQ_APP_ID, activity);
		}
		final IUiListener listener = this;
		// The share call runs off the calling thread, and its result arrives in onComplete,
		// onCancel or onError.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				mTencent.shareToQQ(activity, createBundle(title, content, url, imgUrl), listener);
			}
		}).start();
		
	}
	
	private void shareToWechat(Context context,String title, String content, String url, String imgUrl) {
		// Execution goes on after this toast, so the message is built and sent either way.
		if (!initWx(context)) {CustomToast.showToast("请先安装微信客户端", false, false);}
		WXMediaMessage msg = createWXMsg(title, content, url, imgUrl);
		if (msg != null) {
			sendWXReq(msg, 0);
		}else {
			CustomToast.showToast("分享到微信失败", false, false);
		}
	}
	
	
	private void shareToWechatCircle(Context context, String title, String content, String url, String imgUrl) {
		if (!initWx(context)) {CustomToast.showToast("请先安装微信客户端", false, false);}
		WXMediaMessage msg = createWXMsg(title, content, url, imgUrl);
		if (msg != null) {
			sendWXReq(msg, 1);
		}else {
			CustomToast.showToast("分享到朋友圈失败", false, false);
		}
	}
	
	public Tencent getTencent() {
		return mTencent;
	}
	
	public IWXAPI getWXApi() {
		return mWx;
	}
	
	public void handleWxIntent(Intent intent, IWXAPIEventHandler handler, long userId, long postId) {
		// Does nothing unless a WeChat share in this instance has created mWx. Otherwise it shows
		// the success toast and reports site id "16" to statistics.
		if (mWx != null) {
			mWx.handleIntent(intent, handler);
			CustomToast.showToast("分享成功", true, false);
			sendStatisticsRequest(userId, postId, "16");
		}
	}

	@Override
	public void onCancel() {
		// The listener is optional, and the toast is shown either way.
		if (shareListener != null) {
			shareListener.onCancel();
		}
		CustomToast.showToast("分享失败", false, false);
	}

	@Override
	public void onComplete(JSONObject json) {
		if (shareListener != null) {
			shareListener.onSuccess();
		}
		CustomToast.showToast("分享成功", true, false);
	}

	@Override
	public void onError(UiError error) {
		if (shareListener != null) {
			shareListener.onError();
		}
		CustomToast.showToast("分享失败", false, false);
	}
	
	public void onQQActivityResult(int requestCode, int resultCode, Intent data, long userId, long postId) {
		if (mTencent != null) {
	     }
	}
	
	public void setShareListener(IShareListener listener) {
		this.shareListener = listener;
	}
	
	public void shareTo(Activity context,int type, String title, String content, String url, String imgUrl) {
		// Types other than the three constants do nothing.
		switch (type) {
		case TYPE_WECHAT:
			shareToWechat(context, title, content, url, imgUrl);
			break;
		case TYPE_WECHAT_CIRCLE:
			shareToWechatCircle(context, title, content, url, imgUrl);
			break;
		case TYPE_QQ:
			shareToQQ(context, title, content, url, imgUrl);
			break;
		default:
			break;
		}
	}
	
	public void unsetShareListener() {
		this.shareListener = null;
	}
	
	/**
	 * Receives QQ share results forwarded from this manager. It is set with setShareListener and
	 * cleared with unsetShareListener.
	 */
	public static interface IShareListener {
		void onSuccess();
		void onCancel();
		void onError();
	}
}
