/*
 * Lists the user's linked social sites. It loads them from the "sns" cache at construction and
 * fetches up to 30 entries by GET. bindSnsCount, bindSite and the "unbind" message read or change
 * the is_bind and is_expired flags on the entry with the matching site_id, and the changes save
 * the cache.
 */
package model;

import com.alvoria.mili.util.JsonHelper;

import java.util.Dictionary;

public class SnsList extends SimpleList {
	
	public SnsList() 
	{
		load_cache();
	}

	public int bindSnsCount()
	{
		int count = 0;
		for(int i= 0; i < this.list.length; i++)
		{
			int is_bind = JsonHelper.getIntForKey(list[i], "is_bind", 0);
			int is_expired = JsonHelper.getIntForKey(list[i], "is_expired", 0);
			// An entry with is_bind 1 and is_expired 0 counts. One with is_bind 1 and is_expired 1
			// does not. Missing keys read as 0.
			if(is_bind !=0 && is_expired == 0)
			{
				count++;
			}
		}
		
		return count;
	}
	
	public void bindSite(long siteId)
	{
		for(int i= 0; i < this.list.length; i++)
		{
			long item_id = JsonHelper.getLongForKey(list[i], "site_id", 0L);
			
			// Only the first match is changed; if nothing matches, the list and the cache are left
			// as they were.
			if( item_id == siteId)
			{
				JsonHelper.setIntForKey(list[i], "is_expired", 0);
				JsonHelper.setIntForKey(list[i], "is_bind", 1);
				
				save_cache();
				
				break;
			}
		}
		
		
	}
	
	@Override
	protected StringBuffer getUrl(int i) {
		StringBuffer sb = new StringBuffer();
		sb.append("/user/sns_list.json?&accessToken=");
		sb.append("&num=30");
		return sb;
	}
	
	@Override
	protected void setPostFormData(
			Dictionary<String, Object> dataDictionary, int i) {
	}
	
	@Override
	protected boolean isRequestPost()
	{
		return false;
	}

	@Override
	protected String getCacheFileKey() {

		return "sns";
	}

	@Override
	protected void messageHandler(String key, int int1, int int2, Object data)
	{
		if(key.equals("unbind"))
		{
			// The message is acted on only when int1 is 1.
			if(int1 == 1)
			{
				// data must be a Long site id, and it is compared after narrowing to int.
				int site_id = ((Long)data).intValue();
				
				for(int i= 0; i < this.list.length; i++)
				{
					long item_id = JsonHelper.getLongForKey(list[i], "site_id", 0L);
					
					if( item_id == site_id)
					{
						JsonHelper.setIntForKey(list[i], "is_expired", 0);
						JsonHelper.setIntForKey(list[i], "is_bind", 0);
						
						save_cache();
						
						// Code 4 is reported to listeners only when an entry matched.
						execute_callback(0, 4, null, null);
						break;
 					}
				}
			}
			
		}
	}
}
