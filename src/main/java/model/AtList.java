package model;

import com.alvoria.mili.util.JsonHelper;

import network.SimpleRequestOperationQueue;

/**
 * The users one can @-mention: the signed-in user's friends, grouped by initial
 * ({"list":[{"A":[user,...]},...]}, users {user_id, nick, logo, search_py}). getData puts a first
 * group "最近" in front: the user being answered (setUsrObject) and the users picked last time
 * (setSelectObject).
 */
public class AtList extends SimpleWidget {

	private Object usrObject;
	private Object selectObject;
	
	public void setUsrObject(Object usrObject) {
		this.usrObject = usrObject;
	}
	
	public void setSelectObject(Object selectObject) {
		this.selectObject = selectObject;
	}
	
	@Override
	public Object getData() {
		if (data == null)
			return null;
		
		Object recent = JsonHelper.createJson(true);
		if (usrObject != null)
			JsonHelper.addObjectToArray(usrObject, recent);
		for (int i = 0; i < JsonHelper.getCount(selectObject); i++) {
			Object user = JsonHelper.getJsonForIndex(selectObject, i);
			if (usrObject == null || JsonHelper.getLongForKey(user, "user_id", 0) != JsonHelper.getLongForKey(usrObject, "user_id", 0))
				JsonHelper.addObjectToArray(user, recent);
		}
		if (JsonHelper.getCount(recent) == 0)
			return data;
		
		Object list = JsonHelper.createJson(true);
		Object section = JsonHelper.createJson(false);
		JsonHelper.setJsonForKey(section, "最近", recent);
		JsonHelper.addObjectToArray(section, list);
		Object groups = JsonHelper.getJsonForKey(data, "list");
		for (int i = 0; i < JsonHelper.getCount(groups); i++)
			JsonHelper.addObjectToArray(JsonHelper.getJsonForIndex(groups, i), list);
		
		Object result = JsonHelper.createJson(false);
		JsonHelper.setJsonForKey(result, "list", list);
		return result;
	}
	
	@Override
	protected String getCacheFileKey() {
		return null;
	}

	@Override
	protected SimpleRequestOperationQueue refresh_operation() {
		return new SimpleRequestOperationQueue("/user/at_list.json?&accessToken=&num=-1");
	}

}
