/*
 * No-op implementation of all three QQ UI callbacks; TencentQQ.login falls back to it when given
 * null.
 */
package sns;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class TencentQQListener implements IUiListener {

    @Override
    public void onCancel() {
    }

    @Override
    public void onComplete(JSONObject object) {
    }

    @Override
    public void onError(UiError error) {
    }

}
