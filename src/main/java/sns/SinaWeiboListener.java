/*
 * Implements every Weibo authorization callback as a no-op, so login can take this directly or a
 * subclass that overrides only the callbacks it needs.
 */
package sns;

import android.os.Bundle;

import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

public class SinaWeiboListener implements WeiboAuthListener {

    @Override
    public void onCancel() {
    }

    @Override
    public void onComplete(Bundle values) {
    }

    @Override
    public void onError(WeiboDialogError e) {
    }

    @Override
    public void onWeiboException(WeiboException e) {
    }

}
