/*
 * Supplies one fixed GET URL for the history list, "/user/mili_history.json?&accessToken=&num=30";
 * lastObjectIndex is ignored, so every page request uses the same URL and no form is sent.
 */
package model;

import java.util.Dictionary;

//历史发酵粉
public class MiliHistory extends SimpleList {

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
		
		url.append("/user/mili_history.json?");
		url.append("&accessToken=");
		url.append("&num=30");
		return url;
	}

}
