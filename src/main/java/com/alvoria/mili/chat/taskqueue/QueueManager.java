/*
 * Runs queued upload tasks one at a time on a single background thread and tells Android Handlers
 * about each change. Tasks live in mTaskList and are persisted through QueuedTaskHelper when
 * added, when their state changes and when removed. The worker thread blocks in waitOneTask on
 * mObjLock until notifyThread wakes it, then calls execute with this manager as the listener. Task
 * callbacks come back through onTaskStatusChanged and onTaskProgressChanged, which save the task
 * and call republic. republic sends each message to Handlers held by weak reference and keyed by
 * task id (NO_TASK_ID for everything, FAKEID_FOR_CLEAR_INIT for clear and init) and by business
 * type.
 */
package com.alvoria.mili.chat.taskqueue;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alvoria.mili.chat.commen.KXDataEngine;
import com.alvoria.mili.commons.logutils.KXLog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 队列执行器,单体类,不需要被释放
 */
public class QueueManager implements Runnable,
		QueuedTask.TaskStateListener {

	/** 检示任务分类使用的数字,如果小于等于0,将检查所有任务 */
	private static boolean checkBizztype(QueuedTask taskEntry, int bizzTypes) {
		// Types combine as a bit mask: if the type values were 1 and 4 the mask is 5, so a task
		// whose value is 4 matches (4 & 5 = 4) and one whose value is 2 does not (2 & 5 = 0). A
		// mask of 0 or less matches every task, even a null one.
		if (bizzTypes <= 0) {
			return true;
		}
		if (taskEntry == null) {
			return false;
		}
		return (taskEntry.businessType.valueInDatabase & bizzTypes) > 0;
	}

	/** 检示任务分类使用的数字,如果小于等于0,将检查所有任务 */
	public static boolean checkBizztype(QueuedTask taskEntry,
			BizzType... bizzTypes) {
		// A null or empty array leaves result at 0, which the int overload treats as match-all.
		int result = 0;
		if (bizzTypes != null) {
			for (BizzType bizz : bizzTypes) {
				result |= bizz.valueInDatabase;
			}
		}
		return checkBizztype(taskEntry, result);
	}

	public static QueueManager getInstance() {
		// Created lazily on the first call; the constructor loads saved tasks and starts the
		// worker thread, so that first call has those side effects.
		if (mInstance == null) {
			mInstance = new QueueManager();
		}
		return mInstance;
	}

	/** 是否是任务列表变化的消息 */
	public static boolean isListChangeMessage(Message msg) {
		return (msg != null && msg.what == QUEUE_MESSAGE_LISTCHANGE);
	}

	/** 是否有工作队列的相关消息 */
	public static boolean isListChangeMessage(Message msg, BizzType... bizz) {
		int bizzTypes = 0;
		if (bizz != null) {
			for (BizzType tmp : bizz) {
				bizzTypes |= tmp.valueInDatabase;
			}
		}

		// list初始化信息、清空信息或进度信息与分类无关
		if (isTaskInitMessage(msg) || isTaskClearMessage(msg)
				|| isProgressMessage(msg)) {
			return true;
		}

		// Remove and add messages carry the task in obj, so they pass only if its business type is
		// in the mask; an empty mask passes them all.
		if (isTaskRemoveMessage(msg)) {
			return checkBizztype((QueuedTask) msg.obj, bizzTypes);
		}

		// This also accepts TASKSTATECHANGE messages whose task is uploading, not only list
		// additions.
		if (isTaskAddOrUploadingMessage(msg)) {
			return checkBizztype((QueuedTask) msg.obj, bizzTypes);
		}

		// Other state changes, such as finished or failed tasks, are filtered out here.
		return false;
	}

	/** 是否是进度变化的消息 */
	public static boolean isProgressMessage(Message msg) {
		return (msg != null && msg.what == QUEUE_MESSAGE_PROGRESSCHANGE);
	}

	/** 是否是添加任务的消息 */
	public static boolean isTaskAddMessage(Message msg) {
		// The what check comes from isListChangeMessage(Message); arg1 alone would be ambiguous
		// because progress messages also put a value in arg1.
		return (isListChangeMessage(msg) && //
				msg.arg1 == QUEUE_MESSAGE_LISTCHANGE_ADD);
	}

	/** 是否是添加任务或上传中状态的消息 */
	public static boolean isTaskAddOrUploadingMessage(Message msg) {
		return isTaskUploadingMessage(msg) || isTaskAddMessage(msg);
	}

	/** 是否是“全部清空”的消息 */
	public static boolean isTaskClearMessage(Message msg) {
		return (isListChangeMessage(msg) && msg.arg1 == QUEUE_MESSAGE_LISTCHANGE_CLEAR);
	}

	/** 是否任务失败 */
	public static boolean isTaskFailedMessage(Message msg) {
		// State change messages carry the task in obj and -1 in arg1, so the outcome is read from
		// the task's state at the time the handler runs, not from the message.
		return (msg != null && msg.what == QUEUE_MESSAGE_TASKSTATECHANGE
				&& msg.obj instanceof QueuedTask && ((QueuedTask) msg.obj)
				.isFailed());
	}

	/** 是否是“任务成功”的消息 */
	public static boolean isTaskFinishMessage(Message msg) {
		return (msg != null && msg.what == QUEUE_MESSAGE_TASKSTATECHANGE
				&& msg.obj instanceof QueuedTask && ((QueuedTask) msg.obj)
				.isFinished());
	}

	/** 是否是列表初始化的消息 */
	public static boolean isTaskInitMessage(Message msg) {
		return (isListChangeMessage(msg) && msg.arg1 == QUEUE_MESSAGE_LISTCHANGE_INIT);
	}

	/** 是否是任务队列相关的消息 */
	public static boolean isTaskQueueMessage(Message msg) {
		return (msg != null && //
		(msg.what == QUEUE_MESSAGE_LISTCHANGE
				|| msg.what == QUEUE_MESSAGE_TASKSTATECHANGE || msg.what == QUEUE_MESSAGE_PROGRESSCHANGE));
	}

	/** 是否是任务被删除的消息 */
	public static boolean isTaskRemoveMessage(Message msg) {
		return (isListChangeMessage(msg) && //
				msg.arg1 == QUEUE_MESSAGE_LISTCHANGE_REMOVE);
	}

	/** 是否是更新状态到"上传中"的消息 */
	public static boolean isTaskUploadingMessage(Message msg) {
		return (msg != null && //
				msg.what == QUEUE_MESSAGE_TASKSTATECHANGE
				&& msg.obj instanceof QueuedTask && ((QueuedTask) msg.obj)
				.isUploading());
	}

	/**
	 * Handler list key for messages with no task: republic sends list clear messages here, and
	 * registration by business type adds handlers here so they still get clears, which carry no
	 * business type.
	 */
	public static long FAKEID_FOR_CLEAR_INIT = -2;

	private QueueManager() {
		// mTaskList is still unassigned here, so this call finds it null and neither clears nor
		// broadcasts.
		clearList();
		mTaskList = QueuedTaskHelper.load();
		// The worker thread starts last, after the list is loaded, because run reads mTaskList at
		// once.
		start();
	}

	private void broadcastMessage(long taskId, Message msg) {
		synchronized (mHandlerMap) {
			ArrayList<WeakReference<Handler>> list = mHandlerMap.get(taskId);
			if (list != null) {
				// Walks backwards so removing a collected reference does not shift entries not yet
				// visited; each live handler gets its own copy from Message.obtain(msg).
				for (int i = list.size() - 1; i >= 0; i--) {
					Handler ts = list.get(i).get();
					if (ts != null) {
						ts.sendMessage(Message.obtain(msg));
					} else {
						// Handler已被回收，移除
						list.remove(i);
					}
				}
			}
		}
	}

	/** 按分类来发送消息 */
	private void broadcastMessage(BizzType bizz, Message msg) {
		synchronized (mBizzHandlerMap) {
			ArrayList<WeakReference<Handler>> list = mBizzHandlerMap.get(bizz);
			if (list != null) {
				// Same backward walk as the task-id overload, over the handlers registered for
				// this business type.
				for (int i = list.size() - 1; i >= 0; i--) {
					Handler ts = list.get(i).get();
					if (ts != null) {
						ts.sendMessage(Message.obtain(msg));
					} else {
						// Handler已被回收，移除
						list.remove(i);
					}
				}
			}
		}
	}

	private QueuedTask getOneTask() {
		// Callers hold the mTaskList lock. Picks the first task in list order that is not finished
		// and has not passed MAX_RETRY tries, so earlier tasks go first.
		for (QueuedTask task : mTaskList) {
			if (!task.isFinished() && !task.overMaxTry(MAX_RETRY)) {
				return task;
			}
		}
		return null;
	}

	private void removeAllHandler(long taskId) {
		synchronized (mHandlerMap) {
			mHandlerMap.remove(taskId);
		}
	}

	private void removeTaskDB(QueuedTask task) {
		QueuedTaskHelper.remove(task);
	}

	/**
	 * arg1 carries the progress for progress messages but the change kind for list changes. A
	 * handler registered under NO_TASK_ID and also under the task id or type gets one copy from
	 * each list.
	 */
	private void republic(QueuedTask task, int changeType, int progress) {
		Message msg = Message.obtain();
		msg.what = changeType;
		msg.obj = task;
		msg.arg1 = progress;
		// Every message reaches NO_TASK_ID handlers; a null task (clear) then goes to
		// FAKEID_FOR_CLEAR_INIT, and a real task to its id list and its business type list.
		broadcastMessage(NO_TASK_ID, msg);
		if (task == null) {
			broadcastMessage(FAKEID_FOR_CLEAR_INIT, msg);
		} else {
			broadcastMessage(task.taskId, msg);
			broadcastMessage(task.businessType, msg);
		}
	}

	private void start() {
		// Starts only if no thread exists; stop sets mThread back to null so start could run
		// again.
		if (mThread == null) {
			mStopped = false;
			mThread = new Thread(this);
			try {
				KXLog.d(TAG, "start thread");
				mThread.start();
			} catch (Exception e) {
				KXLog.e(TAG, e.toString());
			}
		} else {
			assert (false);
		}
	}

	/** 任务列表变化消息的arg1值 */
	public final static int QUEUE_MESSAGE_LISTCHANGE_ADD = 1;
	public final static int QUEUE_MESSAGE_LISTCHANGE_REMOVE = 2;
	public final static int QUEUE_MESSAGE_LISTCHANGE_CLEAR = 3;
	public final static int QUEUE_MESSAGE_LISTCHANGE_INIT = 4;

	/** 任务队列发生变化改变 */
	public final static int QUEUE_MESSAGE_LISTCHANGE = 10001;
	/** 当某个任务的状态发生变化 */
	public final static int QUEUE_MESSAGE_TASKSTATECHANGE = 10002;
	/** 当某个任务的上传进度发生变化 */
	public final static int QUEUE_MESSAGE_PROGRESSCHANGE = 10003;
	/** 最大尝试次数 */
	public final static int MAX_RETRY = 1;

	/** 不对应具体任务的id，注册到该id接收所有消息 */
	public static long NO_TASK_ID = -1;
	/** 单体实例 */
	private static QueueManager mInstance;

	/**
	 * Shared between callers and the worker thread; guarded by synchronizing on the list itself
	 * and mirrored in the database through QueuedTaskHelper.
	 */
	private final ArrayList<QueuedTask> mTaskList;
	private Context mContext;
	/**
	 * Monitor the worker waits on in waitOneTask and that notifyThread signals.
	 */
	private Object mObjLock = new Object();
	private boolean mStopped = false;
	private Thread mThread = null;
	private final static String TAG = "UploadTaskListEngine";

	/**
	 * 通知消息接收者
	 */
	private Map<Long, ArrayList<WeakReference<Handler>>> mHandlerMap = new HashMap<Long, ArrayList<WeakReference<Handler>>>();

	/** 当注册分类监听时，会加入这个变量 */
	private Map<BizzType, ArrayList<WeakReference<Handler>>> mBizzHandlerMap = new HashMap<BizzType, ArrayList<WeakReference<Handler>>>();

	/** 将这个队列清空，并删除数据库中所有任务 */
	public void clearAll() {
		// Clears memory first, which broadcasts CLEAR if the list was not empty, then deletes
		// every stored task.
		clearList();
		QueuedTaskHelper.removeAll();
	}

	/** 清空这个队列 */
	public void clearList() {
		// Nothing is broadcast when the list is already empty.
		if (mTaskList != null && mTaskList.size() > 0) {
			mTaskList.clear();
			// 同时发消息给正在显示的列表
			republic(null, QUEUE_MESSAGE_LISTCHANGE, QUEUE_MESSAGE_LISTCHANGE_CLEAR);
		}
	}

	public long addQueuedTask(KXDataEngine<?> engine, BizzType bizType) {
		return addQueuedTask(engine, bizType, null, null);
	}

	public long addQueuedTask(KXDataEngine<?> engine, BizzType bizType,
			Handler listener) {
		return addQueuedTask(engine, bizType, listener, null);
	}

	public long addQueuedTask(KXDataEngine<?> engine, BizzType bizType,
			Handler listener, String nickname) {
		// The nickname becomes the task description and may be null.
		QueuedTask task = QueuedTask.valueOf(engine, bizType);
		task.setDescription(nickname);
		return addQueuedTask(task, listener);
	}

	public long addQueuedTask(KXDataEngine<?> engine, BizzType bizType, String nickname) {
		return addQueuedTask(engine, bizType, null, nickname);
	}

	public long addQueuedTask(QueuedTask taskEntry) {
		return addQueuedTask(taskEntry, null);
	}

	public long addQueuedTask(QueuedTask data, Handler callback) {
		// The task is saved before it is added and broadcast, so a listed task is already
		// persisted; the callback is registered before the ADD broadcast so it receives that
		// message.
		synchronized (mTaskList) {
			// 保存到数据库
			QueuedTaskHelper.save(data);
			mTaskList.add(data);
			// 注册监听器以后接受消息
			if (callback != null) {
				registHandler(data.taskId, callback);
			}
			// 广播消息
			republic(data, QUEUE_MESSAGE_LISTCHANGE, QUEUE_MESSAGE_LISTCHANGE_ADD);
		}
		// Wakes the worker after the list lock is released, since the worker needs that lock to
		// pick the task.
		notifyThread();

		// Returns the id the task holds after save.
		return data.taskId;
	}

	/** 根据 task 的 id 查找任务 */
	public QueuedTask findTaskById(long taskId) {
		synchronized (mTaskList) {
			for (QueuedTask t : mTaskList) {
				if (t.taskId == taskId) {
					return t;
				}
			}
		}
		return null;
	}

	public Context getContext() {
		return mContext;
	}

	/**
	 * Returns the live list, not a copy; changes made through it skip the database and the
	 * broadcasts.
	 */
	public ArrayList<QueuedTask> getTaskList() {
		return mTaskList;
	}

	public ArrayList<QueuedTask> getTaskListInclude(BizzType... bizz_include) {
		ArrayList<QueuedTask> result = new ArrayList<QueuedTask>();

		// A null array returns an empty list, while an empty array gives mask 0 and returns every
		// task.
		if (bizz_include != null) {
			int bizzTypes = 0;
			for (BizzType tmp : bizz_include) {
				bizzTypes |= tmp.valueInDatabase;
			}

			for (QueuedTask task : mTaskList) {
				if (checkBizztype(task, bizzTypes)) {
					result.add(task);
				}
			}
		}

		return result;
	}

	/** @see #hasFailedWork(BizzType...) */
	public boolean hasFailedWork() {
		// The null array gives mask 0, so tasks of every business type are checked.
		return hasFailedWork((BizzType[]) null);
	}

	/** 是否还有失败的任务，参数表示分类 */
	public boolean hasFailedWork(BizzType... bizz) {
		int bizzTypes = 0;
		if (bizz != null) {
			for (BizzType tmp : bizz) {
				bizzTypes |= tmp.valueInDatabase;
			}
		}
		for (QueuedTask task : mTaskList) {
			if (checkBizztype(task, bizzTypes)) {
				if (task.isFailed()) {
					return true;
				}
			}
		}
		return false;
	}

	/** @see #hasWorkTodo(BizzType...) */
	public boolean hasWorkTodo() {
		return hasWorkTodo((BizzType[]) null);
	}

	/** 是否还有尚未完成的或正在运行的,参数表示分类 */
	public boolean hasWorkTodo(BizzType... bizz) {
		int bizzTypes = 0;
		if (bizz != null) {
			for (BizzType tmp : bizz) {
				bizzTypes |= tmp.valueInDatabase;
			}
		}
		synchronized (mTaskList) {
			for (QueuedTask task : mTaskList) {
				if (checkBizztype(task, bizzTypes)) {
					// Waiting or uploading tasks count; finished and failed ones do not.
					if (task.isUploading() || task.isWaiting()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void notifyThread() {
		try {
			synchronized (mObjLock) {
				// notify needs mObjLock held; it wakes the worker if it is waiting, and otherwise
				// the signal is lost but the worker's next pick, made under this same lock, finds
				// the work.
				mObjLock.notify();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onTaskProgressChanged(QueuedTask task, int progress) {
		Log.i("queue", "progress:" + progress	 + "task:" + task.taskType + " ,"
		+ task.businessType);
		// The progress value goes out in arg1 of a PROGRESSCHANGE message.
		republic(task, QUEUE_MESSAGE_PROGRESSCHANGE, progress);
	}

	@Override
	public void onTaskStatusChanged(QueuedTask task, int status) {
		// 状态为4时只保存参数，否则保存整个任务
		if (status == 4) {
			QueuedTaskHelper.saveParameter(task);
		} else {
			QueuedTaskHelper.save(task,true);
		}
		Log.i("queue", "changeType:" + status + "," + task.taskId + ",(p:"
				+ task.parentTaskId + ")," + task.taskStatus + ","
				+ task.getFinishedStep() + "/" + task.getStepCount());
		// arg1 is -1; receivers read the new state from the task in obj.
		republic(task, QUEUE_MESSAGE_TASKSTATECHANGE, -1);
	}

	/** 注册监听所有任务的消息 */
	public void registHandler(Handler handler) {
		// NO_TASK_ID handlers get every message and, if tasks exist, an immediate INIT message.
		registHandler(NO_TASK_ID, handler);
	}

	/** 注册分类发来的消息 */
	public void registHandler(Handler handler, BizzType... bizz) {
		if (handler != null && bizz != null) {
			synchronized (mBizzHandlerMap) {
				for (BizzType tmp : bizz) {
					ArrayList<WeakReference<Handler>> list = mBizzHandlerMap
							.get(tmp);
					// Each call adds another reference, so registering the same handler twice
					// gives it two copies of each broadcast.
					if (list == null) {
						list = new ArrayList<WeakReference<Handler>>();
					}
					list.add(new WeakReference<Handler>(handler));
					mBizzHandlerMap.put(tmp, list);
				}
			}

			// 注册到FAKEID_FOR_CLEAR_INIT是为了在某些地方单独的去接收初始化或清空
			registHandler(FAKEID_FOR_CLEAR_INIT, handler);
		}
	}

	/**
	 * 注册消息
	 * 
	 * @param taskId
	 *            任务id，若注册的是 NO_TASK_ID，则接收所有的消息
	 */
	public void registHandler(Long taskId, Handler handler) {
		if (handler != null) {
			synchronized (mHandlerMap) {
				ArrayList<WeakReference<Handler>> list = mHandlerMap.get(taskId);
				if (list == null) {
					list = new ArrayList<WeakReference<Handler>>();
				}
				list.add(new WeakReference<Handler>(handler));
				mHandlerMap.put(taskId, list);
			}

			// 当注册的是NO_TASK_ID或FAKEID_FOR_CLEAR_INIT且当前队列不为空时，发初始化消息给注册者
			if (taskId.longValue() == NO_TASK_ID
					|| taskId.longValue() == FAKEID_FOR_CLEAR_INIT) {
				// The INIT message goes straight to the new handler only, with obj null, so it can
				// load the current list; nothing is sent when the list is empty.
				if (mTaskList.size() > 0 && handler != null) {
					Message msg = Message.obtain();
					msg.what = QueueManager.QUEUE_MESSAGE_LISTCHANGE;
					msg.obj = null;
					msg.arg1 = QueueManager.QUEUE_MESSAGE_LISTCHANGE_INIT;
					handler.sendMessage(msg);
				}
			}
		}
	}

	/** 删除任务 */
	public void removeQueuedTask(long taskId) {
		// An unknown id gives null, which the other overload ignores.
		removeQueuedTask(findTaskById(taskId));
	}

	/** 删除任务 */
	public void removeQueuedTask(QueuedTask task) {
		if (task != null) {
			// 发送消息
			synchronized (mTaskList) {
				// The task is cancelled even if it is no longer in the list; REMOVE is broadcast
				// and the record deleted only when it was there.
				task.cancel();
				if (mTaskList.remove(task)) {
					// 删除数据库的存储
					removeTaskDB(task);
					republic(task, QUEUE_MESSAGE_LISTCHANGE,
							QUEUE_MESSAGE_LISTCHANGE_REMOVE);
				}
			}

			// 将其所有注册都去掉
			if (task.isValidId()) {
				// Task-id handlers are dropped after the REMOVE broadcast, so they still receive
				// it.
				removeAllHandler(task.taskId);
			}
		}
	}

	/** 将某个任务重新设置成等待类型 */
	public void restartQueuedTask(long taskId) {
		QueuedTask task;
		synchronized (mTaskList) {
			task = findTaskById(taskId);
			if (task != null) {
				// Any task found is reset whatever its state; the worker is then woken to pick it
				// up.
				task.resetWaiting();
			}
		}
		if (task != null) {
			notifyThread();
		}
	}

	/** 将某个任务重新设置成等待类型 */
	public void restartQueuedTask(QueuedTask task) {
		// This overload restarts only failed tasks.
		if (task != null && task.isFailed()) {
			restartQueuedTask(task.taskId);
		}
	}

	@Override
	public void run() {
		while (!mStopped) {
			// Blocks until a task is available or the thread is woken; a null result just loops
			// and checks mStopped again.
			QueuedTask task = waitOneTask();
			if (!mStopped && task != null) {
				// Runs on this thread with this manager as listener, so status and progress
				// callbacks arrive here and are saved and broadcast.
				task.execute(getContext(), this);
				try {
					// Pause between tasks, its length chosen per business type.
					Thread.sleep(QueuedTaskHelper
							.getDefaultSleeptime(task.businessType));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public void stop() {
		// run checks this flag, and notifyThread wakes the worker if it is waiting. A task already
		// executing is not interrupted, and the 100 ms sleep does not wait for the thread to end.
		mStopped = true;
		notifyThread();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mThread = null;
	}

	/** test */
	public void testReload() {
		clearList();
		// clearList broadcasts CLEAR if anything was there; the reload itself sends no ADD or
		// INIT.
		mTaskList.addAll(QueuedTaskHelper.load());
		notifyThread();
	}

	/** 解注册（回收） */
	public void unregistHandler(long taskId, Handler handler) {
		synchronized (mHandlerMap) {
			ArrayList<WeakReference<Handler>> list = mHandlerMap.get(taskId);
			if (list != null) {
				for (int i = list.size() - 1; i >= 0; i--) {
					Handler ts = list.get(i).get();
					// Removes every reference to this handler, including duplicates left by
					// repeated registration.
					if (ts != null && ts.equals(handler)) {
						list.remove(i);
					}
				}
			}
		}
	}

	/** 解注册（回收） */
	public void unregistHandler(Handler handler) {
		unregistHandler(NO_TASK_ID, handler);
	}

	/** 解注册（回收） */
	public void unregistHandler(Handler handler, BizzType... bizz) {
		if (handler != null && bizz != null) {
			synchronized (mBizzHandlerMap) {
				for (BizzType tmp : bizz) {
					ArrayList<WeakReference<Handler>> list = mBizzHandlerMap
							.get(tmp);
					if (list != null) {
						for (int i = list.size() - 1; i >= 0; i--) {
							Handler ts = list.get(i).get();
							if (ts != null && ts.equals(handler)) {
								list.remove(i);
							}
						}
					}
				}
			}

			// Mirrors registHandler(Handler, BizzType...), which also added the handler under
			// FAKEID_FOR_CLEAR_INIT.
			unregistHandler(FAKEID_FOR_CLEAR_INIT, handler);
		}
	}

	/** 等待一个可执行的任务 */
	public QueuedTask waitOneTask() {
		QueuedTask data = null;

		boolean needToWait = true;

		try {
			synchronized (mObjLock) {
				synchronized (mTaskList) {
					data = getOneTask();
					// The pick is made under the list lock while mObjLock is held, so a notify
					// between the pick and the wait is not lost.
					needToWait = (data == null);
				}

				if (needToWait) {
					Log.i("queue", "queue is waiting!");
					// Waits without a timeout until notifyThread; afterwards picks again, which
					// can still return null, for example after stop.
					mObjLock.wait();
					synchronized (mTaskList) {
						data = getOneTask();
					}
				}
			}
		} catch (Exception e) {
			// On any exception the current data, possibly null, is returned.
			e.printStackTrace();
			Log.i("queue", "error:", e);
		}
		return data;
	}
}
