/*
 * Lists users with a GET, ten per request, adding the token set by setToken; the page number is
 * not used. It also handles "add_friend" messages by updating the friend flag on matching users.
 */
package model;

import com.alvoria.mili.util.JsonHelper;

import java.util.Dictionary;

public class UserIntracity extends SimpleList  {
	
	private String _token;
	
	@Override
	protected boolean isRequestPost() {
		return false;
	}

	@Override
	protected StringBuffer getUrl(int page) {
		StringBuffer url = new StringBuffer();
		url.append("/user/intracity.json?&accessToken=");
		url.append("&num=10");
		url.append("&token="+_token);
		return url;
	}

	@Override
	protected void setPostFormData(Dictionary<String, Object> fomdata, int page) {
		
	}

	@Override
	protected void messageHandler(String sender,int ok_cancel,int value,Object data)
	{
		if(sender.equals("add_friend"))
		{
			boolean changed = false;
			// Data must be a boxed Long user id, or the cast fails.
			long id = (Long)data;
			for(int i=0;i<list.length;i++)
			{
				if(id == JsonHelper.getLongForKey(list[i], "user_id", 0))
				{
					// Only ok_cancel 1 sets is_friend. changed is still set on any id match, so
					// listeners get callback value 4 either way.
					if(1 == ok_cancel)
					{
						JsonHelper.setIntForKey(list[i], "is_friend", 1);
					}
					changed = true;
				}
			}
			
			if(changed)
				execute_callback(0,4,null,null);
			
		}
		
	}

	public void setToken(String token) {
		this._token = token;
	}
}
