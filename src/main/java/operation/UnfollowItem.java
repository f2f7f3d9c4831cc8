/*
 * Unfollow request for one object. url() puts both ids in the query. compelete shows a toast and
 * broadcasts "unfollow_item" with the object id: 1 when "ret" is 0, otherwise 0 after showing the
 * server's error text.
 */
package operation;

import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.CustomToast;

import model.Global;

public class UnfollowItem extends StaticOperation {
	long user_id;
	long object_id;

	public UnfollowItem(long user_id, long object_id) {
		this.user_id = user_id;
		this.object_id = object_id;
	}

	@Override
	public void compelete(Object json) {
		// A missing "ret" yields -100 and is treated as failure.
		int ret = JsonHelper.getIntForKey(json, "ret", -100);
		if (ret == 0) {
			CustomToast.showToast( "已取消收藏", true, false);
			// Listeners receive the object id so they can update the matching item.
			Global.getSharedInstance().manager.board_cast_message( null, null,
					"unfollow_item", 1, 0, object_id);
		} else {
			String errorMsg = JsonHelper.getStrForKey(json, "error", "网络错误，请稍候重试");
			CustomToast.showToast(errorMsg, false, false);
			Global.getSharedInstance().manager.board_cast_message( null, null,
					"unfollow_item", 0, 0, object_id);
		}
	}

	@Override
	public String url() {
		return "/object/unfollow.json?&accessToken=&user_id=" + user_id
				+ "&object_id=" + object_id;
	}
}
