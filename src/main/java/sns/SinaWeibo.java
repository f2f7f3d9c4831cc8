/*
 * Wraps Sina Weibo single sign-on. isInstall looks for the Weibo client package, and login lazily
 * builds the SDK instance and SSO handler and starts authorization. The hosting Activity must
 * forward its onActivityResult here so the handler can finish the flow.
 */
package sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.sso.SsoHandler;

public class SinaWeibo {

    public final static long SITE_ID = 2;

    private final static String WEIBO_APP_ID = "YOUR_WEIBO_APP_KEY";// app key

    private final static String WEIBO_REDIRECT_URI = "http://redirect.example/sns/end.php";

    private Weibo _weibo;

    private SsoHandler _handler;

    /**
     * Returns true only when the package manager finds the client package; a missing package
     * raises NameNotFoundException and yields false.
     */
    public static boolean isInstall(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo("com.sina.weibo", 0);
            if (info != null) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

    public void login(Context context, SinaWeiboListener listener) {
        if (_weibo == null) {
            _weibo = Weibo.getInstance(WEIBO_APP_ID, WEIBO_REDIRECT_URI);
        }
        if (_handler == null) {
            // Built once and then reused, so it stays bound to the first context passed in, which
            // must be an Activity or the cast fails.
            _handler = new SsoHandler((Activity) context, _weibo);
        }
        try {
            // Exceptions from authorize are caught here and never reach the caller.
            _handler.authorize(listener);
        } catch (Exception ex) {
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Before any login there is no handler, so results are ignored.
        if (_handler != null) {
            _handler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
