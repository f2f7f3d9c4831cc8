/*
 * Requests a show list sized by num as a GET with no form data. num is 10 unless setNum changes
 * it.
 */
package model;

import java.util.Dictionary;

public class ShowList extends SimpleList {
	
	int num = 10;
	public void setNum(int num)
	{
		this.num = num;
	}
	
	@Override
	protected StringBuffer getUrl(int i)
	{
		StringBuffer sb = new StringBuffer();
		sb.append("/show/list.json?&accessToken=");
		// With the default, this appends "&num=10".
		sb.append("&num=" + num);
		
		return sb;
	}
	@Override
	protected void setPostFormData(
			Dictionary<String, Object> dataDictionary, int i) {
		
	}
	
	@Override
	protected boolean isRequestPost() {
		return false;
	}
}
