/*
 * Adds keywords to a SimpleList. When a refresh step (id 0) starts, it copies them into
 * refresh_keywords before the URL is built, so a later setKeywords call does not change what that
 * refresh asked for.
 */
package model;

public abstract class SimpleSearchList extends SimpleList 
{
	String keywords;
	String refresh_keywords;
	
	public void setKeywords(String keywords)
	{
		this.keywords = keywords;
	}
	
	@Override
	public void command_start(com.alvoria.mili.util.OperationItem task)
    {
		
		if(task.command_id == 0)
		{
			refresh_keywords = keywords;
		 
		}
		
		super.command_start(task);
	}
}
