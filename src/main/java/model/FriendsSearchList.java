/*
 * Searches users by the list's refresh keywords and keeps the is_friend flag of the shown rows in
 * step with add-friend and remove-friend events.
 */
package model;

import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;

import java.util.Dictionary;

public class FriendsSearchList extends SimpleSearchList {
	
	@Override
	protected StringBuffer getUrl(int page) {
		StringBuffer buf = new StringBuffer();
		buf.append("/user/friend_search.json?&accessToken=&num=30");
		// Without keywords, the key parameter is left out.
		if (refresh_keywords != null)
		{
			buf.append("&key=");
			buf.append(utils.URLEncode(refresh_keywords));
		}
		return buf;
	}

	@Override
	protected boolean isRequestPost() {
		return true;
	}

	@Override
	protected void messageHandler(String action, int result, int arg,
			Object obj) {
		if (action.equals("add_friend"))
		{
			boolean isChange = false;
			// Every row whose user_id matches is visited, but is_friend changes only when result
			// is 1. Callback code 4 fires whenever a row matched, even on failure.
			long to_user_id = ((Long) obj).longValue();
			for (int i = 0; i < list.length; i++)
			{
				if (to_user_id == JsonHelper.getLongForKey(list[i], "user_id", 0))
				{
					isChange = true;
					if (result == 1)
						JsonHelper.setIntForKey(list[i], "is_friend", 1);
				}
			}
			if (isChange)
				execute_callback(0, 4, null, null);
		}
		else if (action.equals("remove_friend"))
		{
			boolean isChange = false;
			long to_user_id = ((Long) obj).longValue();
			for (int i = 0; i < list.length; i++)
			{
				if (to_user_id == JsonHelper.getLongForKey(list[i], "user_id", 0))
				{
					isChange = true;
					if (result == 1)
						JsonHelper.setIntForKey(list[i], "is_friend", 0);
				}
			}
			if (isChange)
				execute_callback(0, 4, null, null);
		}
	}

	@Override
	protected void setPostFormData(Dictionary<String, Object> mForms, int page) {
	}
}
