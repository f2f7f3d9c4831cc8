/*
 * Supplies a fixed GET URL for friend suggestions; the page number is ignored, so every page
 * requests the same address.
 */
package model;

import java.util.Dictionary;

public class FriendSuggest extends SimpleList {

	@Override
	protected StringBuffer getUrl(int page) {
		StringBuffer buf = new StringBuffer();
		buf.append("/user/friend_suggest.json?&accessToken=");

		return buf;
	}

	@Override
	protected boolean isRequestPost() {
		return false;
	}

	@Override
	protected void setPostFormData(Dictionary<String, Object> mForms, int page) {
	}
}
