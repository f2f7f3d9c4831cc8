/*
 * Builds the explorer search GET URL from the filters given at construction, adding each one only
 * when it is set. It also keeps the response's extra so that the next first-page load can resume
 * from its offset.
 */
package model;

import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.utils;

import java.util.Dictionary;

import network.RequestOperationItem;

public class ExplorerList extends SimpleList {
	int type;
	int mail;
	String keyword;
	long category_id;
	
	public ExplorerList(long category_id, String keyword, int type, int mail)
	{
		super();
		this.category_id = category_id;
		this.keyword = keyword;
		this.type = type;
		this.mail = mail;
	}

	@Override
	public void command_compelete(com.alvoria.mili.util.OperationItem item) {
		super.command_compelete(item);
		Object data = JsonHelper.getJsonForKey(((RequestOperationItem)item).json, "data");
		extra = JsonHelper.getJsonForKey(data, "extra");
	}

	@Override
	protected StringBuffer getUrl(int page) {
		StringBuffer buf = new StringBuffer();
		buf.append("/object/find.json?&accessToken=&num=20");
		// start is sent only on page 1, and only when the last response reported an offset above
		// zero.
		if (extra != null && page == 1 && JsonHelper.getIntForKey(extra, "offset", 0) > 0)
		{
			buf.append("&start=");
			buf.append(String.valueOf(JsonHelper.getIntForKey(extra, "offset", 0)));
		}
		// A category, type or mail value of zero or below, and a null keyword, leave that filter
		// out of the URL.
		if (category_id > 0)
		{
			buf.append("&category_id=");
			buf.append(String.valueOf(category_id));
		}
		if (keyword != null)
		{
			buf.append("&keyword=");
			buf.append(utils.URLEncode(keyword));
		}
		if (type > 0)
		{
			buf.append("&type=");
			buf.append(String.valueOf(type));
		}
		if (mail > 0)
		{
			buf.append("&mail=");
			buf.append(String.valueOf(mail));
		}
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
