/*
 * Runs a data engine's synchronous request on an AsyncTask background thread and delivers the
 * outcome on the UI thread. setEngine must be called before execute, because doInBackground uses
 * the engine it stores. A null result goes to onCancleTask. A RESULT_SECURITY_ERR result reaches
 * neither callback. Every other result goes to onResponse.
 */
package com.alvoria.mili.chat.commen;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Map;

/**
 * 网络请求异步任务
 * @param <T>
 */
public abstract class KXHttpRequestAsynTask<T> extends
		AsyncTask<Void, Void, KXResponse<T>> {
	IKXDataEngine<T> engine;
	Map<String, Object> requestParameter;
	
	Context context;

	@Override
	protected KXResponse<T> doInBackground(Void... arg0) {
		return engine.execSync();
	}

	@Override
	protected void onPostExecute(KXResponse<T> result) {
		if (null == result) {
			onCancleTask();
		} else if (result.getResultCode() != KXResponse.RESULT_SECURITY_ERR) {
			onResponse(result);
		}
	}

	protected abstract void onCancleTask();

	protected abstract void onResponse(KXResponse<T> result);

	/**
	 * 设置数据引擎并初始化请求参数
	 * @param context
	 * @param engine
	 */
	public void setEngine(Context context, IKXDataEngine<T> engine) {
		// Keeps the application context, so the task does not hold an Activity for the length of
		// the request.
		this.context = context.getApplicationContext();
		this.engine = engine;
		// The parameter map is taken from the engine and then handed back to init, so the engine
		// fills the same map instance it reports.
		requestParameter = engine.getRequestParameter();
		engine.init(context, requestParameter);
	}

	TaskExtraData taskExtraData;

	public void setTaskExtraData(TaskExtraData taskExtraData) {
		this.taskExtraData = taskExtraData;
	}

	public TaskExtraData getTaskExtraData() {
		return taskExtraData;
	}
	
	/**
	 * Free-form data a caller can attach to a task: a start time, a purpose (one of the two
	 * constants) and any tag object.
	 */
	public static class TaskExtraData{
	    /** 任务目的为预加载，非用户主动发起*/
        public static final int TASK_FOR_PRELOAD = 0;
        /** 任务目的为加载，用户主动发起*/
        public static final int TASK_FOR_LOAD = 1;
	    
		public long start;
        public int taskPurpose;
		public Object tag;
	}
}
