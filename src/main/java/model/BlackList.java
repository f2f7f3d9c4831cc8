package model;

import java.util.Dictionary;

/**
 * The users the signed-in user has blocked ({user_id, nick, logo}).
 */
public class BlackList extends SimpleList {

	@Override
	protected StringBuffer getUrl(int page) {
		StringBuffer url = new StringBuffer();
		url.append("/user/blacklist.json?&accessToken=");
		url.append("&num=-1");
		return url;
	}

	@Override
	protected boolean isRequestPost() {
		return false;
	}

	@Override
	protected void setPostFormData(Dictionary<String, Object> form, int page) {
	}

}
