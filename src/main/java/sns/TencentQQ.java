/*
 * Wraps the Tencent QQ SDK for login and sharing. login and share both create the SDK instance
 * lazily on first use and keep it for later calls. isInstall checks for the QQ client package the
 * same way the Weibo wrapper does.
 */
package sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public final class TencentQQ {

    // QQ APP id
    private static final String QQ_APP_ID = "YOUR_QQ_APP_ID";
    /**
     * Comma-separated permission list sent with every login request.
     */
    private final static String SCOPE = "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,add_share,add_topic,list_album,upload_pic,add_album,set_user_face,get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo";
    public final static long SITE_ID = 4;

    private Tencent mTencent;

    /**
     * True only when the package manager resolves the QQ client package; NameNotFoundException
     * yields false.
     */
    public static boolean isInstall(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.tencent.mobileqq", 0);
            if (info != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    public void login(Context context, TencentQQListener listener) {
        if (mTencent == null) {
            mTencent = Tencent.createInstance(QQ_APP_ID, context);
        }
        // A null listener is replaced with a fresh TencentQQListener, whose callbacks do nothing,
        // so the SDK always receives a listener.
        mTencent.login((Activity) context, SCOPE, listener != null ? listener : new TencentQQListener());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mTencent != null) {
        }
    }

    public void share(Activity activity, String title, String summary, String url, String iconUrl) {
        if (mTencent == null) {
            mTencent = Tencent.createInstance(QQ_APP_ID, activity);
        }
        // Share fields are passed as Bundle string entries under the keys the SDK reads; iconUrl
        // becomes the image and url the link target.
        Bundle bundle = new Bundle();
        bundle.putString("title", title);// 标题
        bundle.putString("imageUrl", iconUrl);// 图片链接
        bundle.putString("targetUrl", url);// 内容跳转链接
        bundle.putString("summary", summary);// 内容
        bundle.putString("site", "米粒");// 来源
        bundle.putString("appName", "米粒");// 分享来源
        // The result listener discards cancel, completion and error, so callers get no feedback on
        // the share outcome.
        mTencent.shareToQQ(activity, bundle, new IUiListener() {

            @Override
            public void onCancel() {

            }

            @Override
            public void onComplete(JSONObject arg0) {

            }

            @Override
            public void onError(UiError arg0) {

            }

        });
    }

}
