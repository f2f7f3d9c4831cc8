/*
 * Keeps one widget's data, loaded from a single request queue, with an optional disk cache for
 * each account. refresh starts the queue only if none is running and records the caller's sequence
 * number. cancelRefresh removes a number and stops the queue when none remain. On completion, the
 * reply's "data" part replaces data and is cached, and execute_callback reports the queue error
 * and the reply error under OPERATION_REFRESH.
 */
package model;

import android.text.TextUtils;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.OperationQueue;
import com.alvoria.mili.util.OperationQueueListener;

import network.SimpleRequestOperationQueue;

abstract public class SimpleWidget extends Widget implements OperationQueueListener{

	protected abstract String getCacheFileKey();
	
	public boolean isConnection()
	{
		// True from refresh until the queue completes, is cancelled or dealloc runs.
		return task != null;
	}
 	
	OperationItem task;
	Object data;
	
	public Object getData()
	{
		return data;
	}
	
	void loadCache()
	{
		String cache = null;
		
		String key = getCacheFileKey();
		if(!TextUtils.isEmpty(key))
		{
			// The account uid prefix keeps each account's cache entries apart.
			key = uid.hAccount.getUid() + "_" +key;
			cache = MiliApplication.cacheFileManager.getCacheJSONString(key);
		}

		if(cache != null)
		{
			data = JsonHelper.parse(cache);
		}
	}
	
	public void saveCache()
	{
		String key = getCacheFileKey();
		String cache = JsonHelper.toString(data);
		
		// Nothing is saved when the key is null or empty, or when data cannot be turned into a
		// string.
		if(!TextUtils.isEmpty(key) && cache != null)
		{
			key = uid.hAccount.getUid() + "_" +key;
			MiliApplication.cacheFileManager.storeRowJSON(key, cache);
		}
	}
	
	public void cancelRefresh(int seq)
	{
		if(task != null){
			task.seq.removeElement(seq);
			
			// The queue stops only when the last waiting caller cancels; while others remain, it
			// keeps running.
			if(task.seq.size() == 0)
			{
				task.task.clean();
				task = null;
			}
		}
	}
	
	//这里代表网络请求或者其他操作数据请求执行
 	public static final int OPERATION_REFRESH		= 0;
 
	protected abstract SimpleRequestOperationQueue refresh_operation();
 
	@SuppressWarnings("unchecked")
	public void refresh(int seq)
	{
		//网络请求
		if(task == null )
		{
			task = new OperationItem();
			task.task = refresh_operation();
			task.task.start(null);
			task.task.listener = this;
		}
		
		
		Integer seq_ = seq;
		// Removing before adding keeps each seq in the list once, so calling refresh(5) twice
		// needs only one cancelRefresh(5).
		task.seq.removeElement(seq_);
		task.seq.addElement( seq_ );
	}
		
	
	@Override
	public void operationCompelete(OperationQueue _task, Object arg1) {
	
		//如果是当前的刷新网络请求
		if(task != null && _task == task.task){

			Object json = ((SimpleRequestOperationQueue)_task).json;
			Object reply = JsonHelper.getJsonForKey(json, "data");
			
			// data is replaced only when a JSON reply exists; otherwise the previous data stays,
			// but the callback below still runs.
			if(json != null)
			{
				data = reply;
				saveCache();
			}
			
			task.task.clean();
			task = null;
			
			execute_callback(_task.error,OPERATION_REFRESH,JsonHelper.get_error(reply),null);
 		
		}
		
	}
	
	@Override
	public void dealloc()
	{
		super.dealloc();
		
		if(task != null)
		{
			task.task.clean();
			task.seq = null;
			task.task = null;
			task = null;
		}
	}
}
