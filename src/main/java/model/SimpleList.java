/*
 * Base class for lists that load through one HTTP step per operation: a refresh uses command id 0
 * and loading more uses id 1. When a step starts, command_start asks the subclass for the URL and,
 * for POST, the form data. When a step completes, command_compelete stores its JSON in
 * refresh_json or get_more_json. Subclasses supply getUrl, setPostFormData and isRequestPost.
 */
package model;

import com.alvoria.mili.util.OperationItemListener;
import com.alvoria.mili.util.OperationQueue;

import java.util.Dictionary;
import java.util.Hashtable;

import network.RequestOperationItem;

public abstract class SimpleList extends ObjectList implements OperationItemListener
{
	@Override
	protected boolean message_handler(String action, int source, int data,
			Object[] object) 
	{
		// Accepts every message without acting on it.
		return true;
	}

	@Override
	protected OperationQueue get_more_operation() 
	{
		OperationQueue task = new OperationQueue();
		RequestOperationItem http_task = null;
		// The three-argument constructor is used for POST and the two-argument one for GET. This
		// must agree with isRequestPost, which command_start checks again.
		if(isRequestPost())
			http_task = new RequestOperationItem(Global.getSharedInstance().multiRequest, null, null);
		else{
			http_task = new RequestOperationItem(Global.getSharedInstance().multiRequest, null);
		}
		task.AddCommand(1, http_task);
		http_task.listener = this;
		return task;
	}

	@Override
	protected OperationQueue refresh_operation() 
	{
		OperationQueue task = new OperationQueue();
		RequestOperationItem http_task = null;
		
		if(isRequestPost())
			http_task = new RequestOperationItem(Global.getSharedInstance().multiRequest, null, null);
		else{
			http_task = new RequestOperationItem(Global.getSharedInstance().multiRequest, null);
		}
			
		task.AddCommand(0, http_task);
		// Setting the listener makes command_start and command_compelete run on this list for the
		// step.
		http_task.listener = this;
		return task;
	}

	@Override
	public void command_compelete(com.alvoria.mili.util.OperationItem task)
	{
		// Command ids other than 0 and 1 are ignored.
		if (task.command_id == 0) 
		{
			refresh_json = ((RequestOperationItem) task).json;
		}
		else if (task.command_id == 1)
		{
			get_more_json = ((RequestOperationItem) task).json;
		}
	}

	@Override
	public void command_start(com.alvoria.mili.util.OperationItem task) 
	{
		// The URL is built when the step starts, so fields changed between queueing and starting
		// are used.
		StringBuffer url = getUrl(task.command_id);
		
		if(isRequestPost())
		{
			Hashtable<String,Object> form = new Hashtable<String,Object>();
			setPostFormData(form, task.command_id);
			
			((RequestOperationItem)task).form_data = form;
		}
		
		if (task.command_id == 0) 
		{
			((RequestOperationItem) task).url = url.toString();
		}
		else if (task.command_id == 1)
		{
			// Only more-requests have paging information appended to the same buffer before it
			// becomes the URL.
			get_more_url_information(url);
			
			((RequestOperationItem) task).url = url.toString();
		}
	}
	
	/**
	 * i is the command id: 0 for refresh, 1 for more.
	 */
	protected abstract StringBuffer getUrl(int i);
	
	protected abstract void setPostFormData(Dictionary<String, Object> dataDictionary, int i);
	
	protected abstract boolean isRequestPost();
	
	
}
