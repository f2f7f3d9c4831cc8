/*
 * Friend-add request. url() builds the endpoint for the stored user id. compelete reads the JSON
 * reply and broadcasts "add_friend" with 1 on success, or with 0 after showing an error toast.
 */
package operation;

import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.CustomToast;

import model.Global;

public class AddFriend extends StaticOperation {
	long user_id;

	public AddFriend(long user_id) {
		this.user_id = user_id;
	}

	@Override
	public void compelete(Object json) {
		// A reply without a "ret" key yields -100 and takes the failure branch.
		int ret = JsonHelper.getIntForKey(json, "ret", -100);
		if (ret == 0) {
			Global.getSharedInstance().manager.board_cast_message( null, null,
					"add_friend", 1, 0, user_id);
		} else {
			// Prefers the server's "error" text and falls back to a fixed message when the key is
			// absent.
			String errorMsg = JsonHelper.getStrForKey(json, "error", "网络错误，请稍候重试");
			CustomToast.showToast(errorMsg, false, false);
			Global.getSharedInstance().manager.board_cast_message( null, null,
					"add_friend", 0, 0, user_id);
		}
	}

	@Override
	public String url() {
		return "/user/friend_add.json?&accessToken=&user_id=" + user_id;
	}
}
