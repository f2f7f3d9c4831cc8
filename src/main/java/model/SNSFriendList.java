/*
 * Requests up to 30 friends for the one social site given at construction. It sends them as a POST
 * with an empty form, and getUrl ignores the command id.
 */
package model;

import java.util.Dictionary;

public class SNSFriendList extends SimpleList {

	long site_id;
	public SNSFriendList(long site_id)
	{
		this.site_id = site_id;
	}
	
	@Override
	protected StringBuffer getUrl(int i)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("/user/friend_sns.json?&accessToken=");
		sb.append("&num=30");
		sb.append("&site_id=");
		sb.append(site_id);
		
		return sb;
	}
	
	@Override
	protected void setPostFormData(
			Dictionary<String, Object> dataDictionary, int i) {
	}
	
	@Override
	protected boolean isRequestPost() {
		return true;
	}

}
