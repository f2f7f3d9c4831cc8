package model;

import java.util.Dictionary;

/**
 * A user's badges ({badge_id, name, url, url_big, description}), all in one page.
 */
public class BardgeList extends SimpleList {

	long user_id;
	
	public BardgeList(long user_id)
	{
		super();
		this.user_id = user_id;
	}
	
	@Override
	protected StringBuffer getUrl(int page) {
		StringBuffer url = new StringBuffer();
		url.append("/user/badge_list.json?&accessToken=");
		url.append("&num=-1");
		url.append("&user_id=").append(user_id);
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
