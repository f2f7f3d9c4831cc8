/*
 * Contact-invite request. url() URL-encodes the stored phone string into the query. compelete
 * shows a success toast when "ret" is 0, or otherwise the server's "error" text with a fallback;
 * it broadcasts nothing.
 */
package operation;

import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CustomToast;

public class InviteContactItem extends StaticOperation {
	private String phoneString;

	public InviteContactItem(String phoneString) {
		this.phoneString = phoneString;
	}

	@Override
	public void compelete(Object json) {
		int ret = JsonHelper.getIntForKey(json, "ret", -100);
		if (ret == 0) {
			CustomToast.showToast("通讯录邀请成功", false, false);
		} else {
			String errorMsg = JsonHelper.getStrForKey(json, "error", "网络错误，请稍候重试");
			CustomToast.showToast(errorMsg, false, false);
		}
	}

	@Override
	public String url() {
		// Encoding keeps separators or plus signs in the phone string from breaking the query.
		return "/user/friend_invite_mobile.json?&accessToken=&mobiles="+utils.URLEncode(phoneString);
	}
}
