/*
 * Builds a GET URL listing one user's friends or fans: type "follow" selects friend_list.json, any
 * other type selects fans_list.json, and a null type throws NullPointerException at equals. For
 * user 42 with "follow" the result is "/user/friend_list.json?&accessToken=&num=-1&user_id=42" for
 * every page.
 */
package model;

import java.util.Dictionary;

public class MyProfileFriendList extends SimpleList {

	String type;
	long user_id;
	
	public MyProfileFriendList(String type, long user_id)
	{
		super();
		this.type = type;
		this.user_id = user_id;
	}
	
	@Override
	protected boolean isRequestPost() {
		return false;
	}
	@Override
	protected void setPostFormData(Dictionary<String, Object> form,int lastObjectIndex){
	}
	
	@Override
	protected StringBuffer getUrl(int lastObjectIndex) {
		StringBuffer url = new StringBuffer();
		if (type.equals("follow"))
			url.append("/user/friend_list.json?");
		else
			url.append("/user/fans_list.json?");
			
		url.append("&accessToken=");
		url.append("&num=-1");
		url.append("&user_id=");
		url.append(String.valueOf(user_id));
	    return url;
	}

}
