/*
 * Supplies the single GET URL for the user's logo list; the page number is ignored.
 */
package model;

import java.util.Dictionary;

public class LogoList extends SimpleList {

	@Override
	protected StringBuffer getUrl(int page) {
		StringBuffer buf = new StringBuffer();
		buf.append("/user/logo_list.json?&accessToken=");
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
