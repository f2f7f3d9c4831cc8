/*
 * Requests the category list with a GET to a fixed URL, thirty items per request; the page number
 * is ignored and no form data is sent.
 */
package model;

import java.util.Dictionary;

public class UgcTypeList extends SimpleList{

	@Override
	protected boolean isRequestPost() {
		return false;
	}

	@Override
	protected StringBuffer getUrl(int page) {
		StringBuffer url = new StringBuffer();
		url.append("/object/category_list.json?&accessToken=");
		url.append("&num=30");
		return url;
	}

	@Override
	protected void setPostFormData(Dictionary<String, Object> fomdata, int page) {
		
	}

}
