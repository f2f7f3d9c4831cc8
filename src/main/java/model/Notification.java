/*
 * Holds per-category unread counts in the inherited data object and exposes them through getters.
 * refresh_operation fetches the counts from /notification/info.json, setNotification replaces them
 * directly, and a logout message clears them; the last two each fire a callback.
 */
package model;

import com.alvoria.mili.util.JsonHelper;

import network.SimpleRequestOperationQueue;

public class Notification extends SimpleWidget {

	@Override
	protected void messageHandler(String message, int sender, int arg1,
	Object arg2) {
		if( message.equals("logout") )
		{
			data = null;
			execute_callback(0, 0, "logout",null);
		}
	}
	
	@Override
	protected String getCacheFileKey(){
		return null;
	}
	
	public int totalNum(){
		// Adds up the seven counts the getters below read; a missing key contributes the 0 passed
		// as fallback, so notification 2 and message 3 with the rest absent give 5.
		int ret = JsonHelper.getIntForKey(data, "notification", 0)+JsonHelper.getIntForKey(data, "message", 0)+JsonHelper.getIntForKey(data, "send", 0)+JsonHelper.getIntForKey(data, "bid", 0)+JsonHelper.getIntForKey(data, "follow", 0)+JsonHelper.getIntForKey(data, "comment", 0)+JsonHelper.getIntForKey(data, "show", 0);
		return ret;
	}
	
	public int notifinationNum(){
		return JsonHelper.getIntForKey(data, "notification", 0);
	}
	public int messsageNum(){
		return JsonHelper.getIntForKey(data, "message", 0);
	}
	public int sendNum(){
		return JsonHelper.getIntForKey(data, "send", 0);
	}
	public int bidNum(){
		return JsonHelper.getIntForKey(data, "bid", 0);
	}
	public int followNum(){
		return JsonHelper.getIntForKey(data, "follow", 0);
	}
	public int commentNum(){
		return JsonHelper.getIntForKey(data, "comment", 0);
	}
	public int showNum(){
		return JsonHelper.getIntForKey(data, "show", 0);
	}

	@Override
	protected SimpleRequestOperationQueue refresh_operation() {
		return new SimpleRequestOperationQueue("/notification/info.json?&accessToken=");
	}
	public void setNotification(Object new_data){
		data = new_data;
		execute_callback(0,0, null, null);
	}

}
