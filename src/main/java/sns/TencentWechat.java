/*
 * Shares web page links to WeChat. The constructor creates the API object and registers the app
 * id, and isInstall and share both use that same object afterwards. The two scene constants choose
 * between a chat session and the timeline.
 */
package sns;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alvoria.mili.R;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class TencentWechat {

    public final static int WXSceneSession = 0;

    public final static int WXSceneTimeline = 1;

    private static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";

    private IWXAPI mWxApi;

    private Context context;

    public TencentWechat(Context context) {
        if (mWxApi == null) {
            mWxApi = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
            // Registration runs once per instance, here, before share can send anything.
            mWxApi.registerApp(WX_APP_ID);
        }
        this.context = context;
    }

    public boolean isInstall() {
        return mWxApi.isWXAppInstalled();
    }

    public void share(String title, String desc, String url, String imageUrl, int scene) {
        // The thumbnail is the app launcher icon decoded from resources.
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_launcher);
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage();
        msg.title = title;
        msg.description = desc;
        msg.mediaObject = webpage;
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the transaction id, so two shares in the same
        // millisecond would carry the same id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Expected to be WXSceneSession (0) or WXSceneTimeline (1).
        req.scene = scene;
        mWxApi.sendReq(req);
    }

}
