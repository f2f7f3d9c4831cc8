/*
 * A queued unit of work that wraps a data engine and its request parameters, runs it
 * synchronously, and records tries, timing, status and error details. execute resets the per-run
 * state, delegates to executeInternal, runs the onPostFinished hook unless cancelled, then sets
 * finished or failed according to checkFinishedInternal. Status and parameter changes go to the
 * listener passed to execute, and POST engines report upload progress back through transferred.
 * Subclasses override executeInternal, checkFinishedInternal, onPostFinished and getStepCount to
 * change how a run happens and what counts as success.
 */
package com.alvoria.mili.chat.taskqueue;

import android.content.Context;
import android.util.Log;

import com.alvoria.mili.chat.commen.KXDataEngine;
import com.alvoria.mili.chat.commen.KXResponse;
import com.alvoria.mili.chat.network.HttpProgressListener;

import java.util.HashMap;
import java.util.Map;

public class QueuedTask implements HttpProgressListener {
	final static String TAG = "queuedtask";

	public KXDataEngine<?> getEngine() {
		return engine;
	}

	/**
	 * Receives status and progress events; the change codes have distinct bit values (1, 2, 4), so
	 * a listener can tell which kind of change occurred.
	 */
	public static interface TaskStateListener {
		static final int STATE_CHANGE = 1;
		static final int STEP_CHANGE = 2;
		static final int PARAMETER_CHANGE = 4;

		public void onTaskStatusChanged(QueuedTask task, int change);

		public void onTaskProgressChanged(QueuedTask task, int progress);
	}

	/**
	 * Chooses the subclass by business type: send_primate_mail gets QueuedPrimateMsgTask, and any
	 * other type gets a plain QueuedTask.
	 */
	public static QueuedTask getTask(BizzType type) {
		if (type == BizzType.send_primate_mail) {
			return new QueuedPrimateMsgTask();
		} else {
			return new QueuedTask();
		}
	}

	/**
	 * Replaced on each execute call; the notify methods do nothing while it is null, for example
	 * before the first run.
	 */
	TaskStateListener mTaskStateListener;

	/** 运行状态 */
	boolean canceledOutside, progressEnabled = false;
	long uid;
	int progress;// 0-100

	/**
	 * Starts as QueueManager.NO_TASK_ID. equals and hashCode compare only this id, so two tasks of
	 * the same class that have no id yet compare equal.
	 */
	long taskId = QueueManager.NO_TASK_ID;
	/** 已经尝试次数 */
	int triedTimes = 0, finishedStep = 0, stepInGroup = 0;
	/**
	 * -1 means no parent; isTopLevel treats any negative value as top level.
	 */
	long parentTaskId = -1;
	/** 所依赖的组内步骤，该步骤完成后本任务才可执行；小于0表示无依赖 */
	int dependentStepId = -1;
	long createTime, finishTime, lastTryTime;
	BizzType businessType = BizzType.unknown;
	TaskType taskType = TaskType.separated;
	TaskStatus taskStatus = TaskStatus.waiting;
	TaskPriority taskPriority = TaskPriority.NORMAL;
	/** 任务的描述 */
	String description;

	KXDataEngine<?> engine;
	KXResponse<?> response;
	Map<String, Object> requestParameter;

	/** 最后错误代码 */
	int lastErrorCode;
	/** 最后错误描述 */
	String lastError;

	QueuedTask() {
		createTime = System.currentTimeMillis();
	}

	/**
	 * Builds the subclass chosen by getTask around an existing engine and takes the engine's
	 * request parameters as the task's parameters.
	 */
	public static QueuedTask valueOf(KXDataEngine<?> engine, BizzType type) {
		QueuedTask task = QueuedTask.getTask(type);
		task.engine = engine;
		task.requestParameter = engine.getRequestParameter();
		task.businessType = type;
		return task;
	}

	/**
	 * True once triedTimes reaches maxTry: with maxTry 3, the third try makes this true.
	 */
	boolean overMaxTry(int maxTry) {
		return triedTimes >= maxTry;
	}

	void addOrUpdateParameter(String key, Object value) {
		ensureParameters();
		requestParameter.put(key, value);
		notifyStateChange(this, TaskStateListener.PARAMETER_CHANGE);
	}

	/**
	 * Only finished tasks are excluded; waiting, uploading and failed tasks all count as
	 * executable.
	 */
	public boolean canExecute() {
		return taskStatus != TaskStatus.finished;
	}

	protected void cancel() {
		canceledOutside = true;
	}

	/** 子item重写此函数 */
	protected boolean checkFinishedInternal() {
		// A succeeded response clears the error text. Otherwise the response's code and message
		// are kept, or -999 with "response null" when the run produced no response.
		if (KXResponse.isSucceed(response)) {
			lastError = "";
			return true;
		} else {
			if (response != null) {
				lastErrorCode = response.getResultCode();
				lastError = response.getErrorMessage();
			} else {
				lastErrorCode = -999;
				lastError = "response null";
			}
			return false;
		}
	}

	public String debug() {
		StringBuilder sb = new StringBuilder();
		sb.append("taskid:").append(taskId).append(" triedTimes:")
				.append(triedTimes).append(" finishedStep:").append(finishedStep)
				.append(" stepInGroup:").append(stepInGroup)
				.append(" parentTaskId:").append(parentTaskId)
				.append(" dependentStepId:").append(dependentStepId)
				.append(" createTime:").append(createTime)
				.append(" finishTime:").append(finishTime)
				.append(" lastTryTime:").append(lastTryTime)
				.append(" businessType:").append(businessType)
				.append(" taskType:").append(taskType)
				.append(" taskStatus:").append(taskStatus)
				.append(" taskPriority:").append(taskPriority).append(" lastErrorCode:").append(lastErrorCode).append(" lastError:").append(lastError).append(" desc:").append(description);
		return sb.toString();
	}

	/**
	 * Creates the engine from businessType only when none was supplied; createEngine throws for
	 * unsupported types. Every call rechecks whether the request is a POST, and only POST requests
	 * register this task for upload progress.
	 */
	final KXDataEngine<?> ensureEngine() {
		if (engine == null) {
			engine = QueuedTaskHelper.createEngine(businessType);
		}
		progressEnabled = engine.isPostRequest();
		if (progressEnabled) {
			engine.setHttpProgressListener(this);
		}
		return engine;
	}

	final void ensureParameters() {
		if (requestParameter == null) {
			requestParameter = new HashMap<String, Object>();
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		QueuedTask other = (QueuedTask) obj;
		if (taskId != other.taskId) {
			return false;
		}
		return true;
	}

	/**
	 * The response and cancel flag are cleared and triedTimes is raised before the run, so a
	 * failed run still counts toward overMaxTry. The status becomes uploading first, so listeners
	 * see the run start.
	 */
	final void execute(Context c, TaskStateListener listener) {
		response = null;
		canceledOutside = false;
		mTaskStateListener = listener;
		progress = 0;
		triedTimes += 1;
		lastTryTime = System.currentTimeMillis();
		setTaskStatus(TaskStatus.uploading);

		executeInternal(c);
		// A cancel during the run only skips the post-finish hook; the outcome is still judged by
		// checkFinishedInternal.
		if (shouldContinue()) {
			onPostFinished();
		}
		TaskStatus status = checkFinishedInternal() ? TaskStatus.finished
				: TaskStatus.failed;
		// finishTime is set before the status is announced, so listeners already see it; a failed
		// run leaves finishTime unchanged.
		setFinishTime(status);
		setTaskStatus(status);
	}

	protected void executeInternal(Context c) {
		ensureEngine().init(c, requestParameter);
		response = engine.execSync();
	}

	public BizzType getBizzType() {
		return businessType;
	}

	public String getDescription() {
		return description;
	}

	public int getFinishedStep() {
		return finishedStep;
	}

	public Object getParameterByKey(String key) {
		ensureParameters();
		return requestParameter.get(key);
	}

	public int getProgress() {
		return progress;
	}

	public KXResponse<?> getResponse() {
		return response;
	}

	/** 子类如果包含多步骤，则覆盖返回实际步骤数; 非group类的task一般为一步，不需要了解此信息 */
	public int getStepCount() {
		return 1;
	}

	public long getTaskId() {
		return taskId;
	}

	public TaskStatus getTaskStatus() {
		return taskStatus;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int, in line with equals, which compares only taskId.
		result = prime * result + (int) (taskId ^ (taskId >>> 32));
		return result;
	}

	public boolean isFailed() {
		return taskStatus == TaskStatus.failed;
	}

	public boolean isFinished() {
		return taskStatus == TaskStatus.finished;
	}

	public boolean isProgressEnabled() {
		return progressEnabled;
	}

	public boolean isTopLevel() {
		return parentTaskId < 0;
	}

	public boolean isUploading() {
		return taskStatus == TaskStatus.uploading;
	}

	public boolean isValidId() {
		return taskId != QueueManager.NO_TASK_ID;
	}

	public boolean isWaiting() {
		return taskStatus == TaskStatus.waiting;
	}

	protected void notifyProgressChange(QueuedTask task, int newProgress) {
		if (mTaskStateListener != null) {
			mTaskStateListener.onTaskProgressChanged(task, newProgress);
		}
	}

	protected void notifyStateChange(QueuedTask task, int change) {
		if (mTaskStateListener != null) {
			mTaskStateListener.onTaskStatusChanged(task, change);
		}
	}

	/** 子类重写 onPostFinished */
	protected void onPostFinished() {
	}

	/**
	 * Clears the try count and goes back to waiting, so overMaxTry starts counting from zero
	 * again.
	 */
	void resetWaiting() {
		triedTimes = 0;
		setTaskStatus(TaskStatus.waiting);
	}

	public void setDescription(String description) {
		this.description = description;
	}

	void setFinishTime(TaskStatus status) {
		if (status == TaskStatus.finished) {
			finishTime = System.currentTimeMillis();
		}
	}

	/**
	 * Notifies only on a real change, so setting the same status twice produces one event.
	 */
	public void setTaskStatus(TaskStatus taskStatus) {
		if (taskStatus != this.taskStatus) {
			this.taskStatus = taskStatus;
			notifyStateChange(this, TaskStateListener.STATE_CHANGE);
		}
	}

	protected boolean shouldContinue() {
		return !canceledOutside;
	}

	@Override
	public void transferred(long transferred, long total) {
		// Float division keeps the fraction: 512 of 2048 bytes gives 25. A total of 0 gives NaN
		// (cast to 0) or infinity (cast to Integer.MAX_VALUE).
		progress = (int) ((float) transferred / total * 100f);
		Log.d(TAG, "transferred:" + transferred + "," + total + "=" + progress);
		notifyProgressChange(this, progress);
	}
}
