/*
 * Holds one user's profile under the "basic" key of the inherited data, fetched from
 * /user/info.json, and caches it only when that user is the signed-in account. Friend-add and
 * friend-remove messages for this user update basic.relation, save the cache and notify listeners
 * with OPERATION_RELATION_CHANGE.
 */
package model;

import com.alvoria.mili.util.JsonHelper;

import network.SimpleRequestOperationQueue;

public class Profile extends SimpleWidget {
	/**
	 * This user's id; it hides the inherited uid, whose hAccount gives the signed-in account
	 * through super.
	 */
	long uid;

	public static final int GENDER_MALE = 0;
	public static final int GENDER_FEMALE = 1;
	
	public static final int OPERATION_RELATION_CHANGE = 1; 
	
	
	public Profile(long uid) {
		this.uid = uid;
		if (uid==super.uid.hAccount.getUid())
			loadCache();
	}

	@Override
	protected String getCacheFileKey(){
		return uid==super.uid.hAccount.getUid()?"profile"+uid:null;
	}

	@Override
	protected void messageHandler(String message, int sender, int arg1,
			Object arg2) {
		if( message.equals("add_friend") )
		{
			long fuid = ((Long)arg2).longValue();
			if( fuid == uid )
			{
				// A missing relation counts as -1. With sender 1, -1 becomes 1 and 0 becomes 2;
				// any other sender reports -100 and changes nothing.
				int relation = JsonHelper.getIntForKey(JsonHelper.getJsonForKey(data, "basic"), "relation", -1);
				if( sender == 1 )
				{
					if (relation == -1)
						relation = 1;
					else if( relation == 0 )
						relation = 2;
					JsonHelper.setIntForKey(JsonHelper.getJsonForKey(data, "basic"), "relation", relation);
					saveCache();
					execute_callback(0, OPERATION_RELATION_CHANGE, null, null);
				}else
				{
					execute_callback(-100, OPERATION_RELATION_CHANGE, null, null);
				}
			}
		}else if( message.equals("remove_friend"))
		{
			long fuid = ((Long)arg2).longValue();
			if( fuid == uid )
			{
				int relation = JsonHelper.getIntForKey(JsonHelper.getJsonForKey(data, "basic"), "relation", -1);
				if( sender == 1 )
				{
					// With sender 1, 2 becomes 0 and 1 becomes -1, and other values are kept.
					if (relation==2)
						relation = 0;
					else if (relation==1)
						relation = -1;
					JsonHelper.setIntForKey(JsonHelper.getJsonForKey(data, "basic"), "relation", relation);
					saveCache();
					execute_callback(0, OPERATION_RELATION_CHANGE, null, null);
				}else
				{
					execute_callback(-100, OPERATION_RELATION_CHANGE, null, null);
				}
			}
		}
	}

	@Override
	protected SimpleRequestOperationQueue refresh_operation() {
		StringBuffer url = new StringBuffer();
		url.append("/user/info.json?user_id=");
		url.append(uid);
		url.append("&resident_rich_text=1");
		url.append("&accessToken=");
		return new SimpleRequestOperationQueue(url.toString());
	}

	public void setData(Object new_data) {
		// Wraps the given object under "basic", where messageHandler reads relation, and then
		// saves it.
		Object json = JsonHelper.createJson(false);
		JsonHelper.setJsonForKey(json, "basic", new_data);
		data = json;
		saveCache();
	}
}
