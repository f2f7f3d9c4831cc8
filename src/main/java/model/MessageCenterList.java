/*
 * Builds the GET request URL for a page of notifications, filtered by an optional type, and
 * updates loaded rows in place when friend-add or friend-remove messages arrive. getUrl picks the
 * item count from the type and the page offset. messageHandler acts only when type is
 * "notification": it rewrites the relation field of every matching row and fires one callback if
 * at least one row matched.
 */
package model;

import com.alvoria.mili.util.JsonHelper;

import java.util.Dictionary;

public class MessageCenterList extends SimpleList {
	/**
	 * May be null; then no &type= parameter is added and every page asks for 30 items, e.g.
	 * "/notification/list.json?&accessToken=&num=30".
	 */
	String type;
	public MessageCenterList(String type){
		super();
		this.type = type;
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
		url.append("/notification/list.json?&accessToken=");
		if( type != null ){
			url.append("&type=");
			url.append(type);
		}
		// "show" requests no items on the first page
		if(type != null && type.equals("show")){
			if(lastObjectIndex == 0)
				url.append("&num=0");
			else
				url.append("&num=30");
		}else{
			url.append("&num=30");
		}
		return url;
	}
	@Override
	protected void messageHandler(String message, int sender, int arg1,
			Object arg2) {
		if ("notification".equals(type)){
			if( message.equals("add_friend"))
			{
				// A row matches when its type is 4 and its user_info.user_id equals the Long in
				// arg2. Only when sender is 1 does relation change: -1 becomes 1, 0 becomes 2, and
				// other values are kept.
				long uid = ((Long)arg2).longValue();
		    	int i;
		    	boolean find = false;
		    	for( i = 0; i<list.length; i++ )
		    	{
		    		int tp = JsonHelper.getIntForKey(list[i],"type",0);
		    		if( tp==4 && uid==JsonHelper.getLongForKey(JsonHelper.getJsonForKey(list[i],"user_info"), "user_id", 0) )
		    		{
		    			find = true;
		    			if( sender == 1 )
		    			{
		    				int relation = JsonHelper.getIntForKey(list[i],"relation",0);
		    				if (relation == -1){
		    					relation = 1;
		    				}else if( relation== 0 ){
		    					relation = 2;
		    				}
		    				JsonHelper.setIntForKey(list[i], "relation", relation);
		    			}
		    		}
		    	}
		    	if( find ) execute_callback(0, 4, null,null);
		    }else if( message.equals("remove_friend"))
		    {
		    	// Rows match as in add_friend; with sender 1, relation 2 becomes 0 and 0 becomes
		    	// -1.
		    	long uid = ((Long)arg2).longValue();
		    	int i;
		    	boolean find = false;
		    	for( i = 0; i<list.length; i++ )
		    	{
		    		int tp = JsonHelper.getIntForKey(list[i],"type",0);
		    		if( tp==4 && uid ==JsonHelper.getLongForKey(JsonHelper.getJsonForKey(list[i],"user_info"), "user_id", 0) )
		    		{
		    			find =true;
		    			if( sender==1 )
		    			{
		    				int relation = JsonHelper.getIntForKey(list[i],"relation",0);
		    				if( relation == 2 ) relation = 0;
		    				else if( relation== 0) relation = -1;
		    				JsonHelper.setIntForKey(list[i], "relation", relation);
		    			}
		    		}
		    	}
		    	if( find ) execute_callback(0, 4, null,null);
		    }
		}
	}

}
