/*
 * Lists a user's objects with a GET. The constructor fixes the user id and a numeric type,
 * setTypes gives a type string that overrides it, and setNum changes the page size from its
 * default of 30.
 */
package model;

import java.util.Dictionary;

public class UserItemList extends SimpleList  {
	long user_id;
	int type;
	int num = 30;
	private String types;
	
	public UserItemList(long user_id,int type)
	{
		this.type = type;
		this.user_id=  user_id;
	}

	public String getTypes() {
		return this.types;
	}

	public long getUid() {
		return user_id;
	}

	@Override
	protected void setPostFormData(Dictionary<String, Object> fomdata, int page) {
	}

	@Override
	protected boolean isRequestPost() {
		return false;
	}
	
	@Override
	protected StringBuffer getUrl(int page) {
		StringBuffer url = new StringBuffer();
		url.append("/user/object_list.json?&accessToken=");
		// A non-null types string replaces the numeric type. Example: with types null, type 2 and
		// num 30, the query gets "&type=2&num=30&user_id=" followed by the id.
		if(types!=null)
			url.append("&type="+types);
		else
			url.append("&type="+String.valueOf(type));
		url.append("&num="+ this.num);
		url.append("&user_id="+user_id);
		return url;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public void setTypes(String types) {
		this.types = types;
	}
}
