/*
 * Static helpers that link tasks to their engines, display details and database storage. load
 * rebuilds every stored task row and attaches the parameters stored under its id, and for groups
 * under each child's id. save, saveParameter, remove and removeAll write or delete the matching
 * rows in the task table and the parameter table together.
 */
package com.alvoria.mili.chat.taskqueue;

import android.database.Cursor;
import android.text.TextUtils;

import com.alvoria.mili.chat.chatting.engine.EngineSendMessage;
import com.alvoria.mili.chat.commen.ImageDownloader;
import com.alvoria.mili.chat.commen.KXDataEngine;
import com.alvoria.mili.chat.db.DBStorage;
import com.alvoria.mili.chat.item.KxActor;
import com.alvoria.mili.util.CloseUtil;

import java.io.File;
import java.util.ArrayList;

public class QueuedTaskHelper {

	static KXDataEngine<?> createEngine(BizzType businessType) {
		// Only send_primate_mail can have its engine rebuilt; any other type throws, and
		// ensureEngine passes that exception on to execute.
		switch (businessType) {
			case send_primate_mail:
				return new EngineSendMessage();
			default:
				throw new IllegalArgumentException("not supported BizzType");
		}
	}

	static QueuedTaskGroup createTaskGroup(BizzType businessType) {
		// Only multi_pics yields a group; every other type returns null.
		return businessType == BizzType.multi_pics ? new MultiPictureTaskGroup() : null;
	}

	public static long getActionId(QueuedTask task) {
		Object actionIdObj = task.getParameterByKey("actionid");
		long result = -1;
		try {
			// A missing actionid (toString on null) or non-numeric text is caught and yields -1.
			result = Long.valueOf(actionIdObj.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	static long getDefaultSleeptime(BizzType businessType) {
		return 1000;
	}

	public static KxActor getTaskActor(QueuedTask task) {
		return null;
	}

	public static ImageDownloader.KxImageUri getTaskAttach(QueuedTask task) {
		if (task instanceof QueuedTaskGroup) {
			// Only groups have an attachment: the ufile parameter of their first add_action child,
			// held either as a File or as a path string.
			task = ((QueuedTaskGroup) task).getFirstChild(BizzType.add_action);
			if (task != null) {
				Object obj = task.getParameterByKey("ufile");
				String result = null;
				if (obj instanceof File) {
					result = ((File) obj).getAbsolutePath();
				} else {
					result = (String) obj;
				}
				if (!TextUtils.isEmpty(result)) {
					return new ImageDownloader.KxImageUri(result, ImageDownloader.UriType.FILE);
				}
			}
		}
		return null;
	}

	/**
	 * 任务的内容或者用户可读的描述信息
	 */
	public static String getTaskDescription(QueuedTask task) {
		return task.getDescription();
	}

	/**
	 * @return 0：无图标
	 */
	public static int getTaskIcon(QueuedTask task) {
		return 0;
	}

	static ArrayList<QueuedTask> load() {
		ArrayList<QueuedTask> result = new ArrayList<QueuedTask>();
		Cursor cursor = null;
		try {
			TaskTableStorage mTaskTableStorage = DBStorage.getTaskTableStorage();
			cursor = mTaskTableStorage.getAllTasksCursor();
			// The whole load sits inside one try, so an exception on any row ends the loop and
			// returns the tasks read so far.
			if (cursor != null && cursor.getCount() > 0) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					QueuedTask task = mTaskTableStorage.valueOfRow(cursor);
					// Parameters are stored in a separate table keyed by task id, so the task and
					// each child of a group each need their own lookup.
					task.requestParameter = DBStorage.getTaskParameterStorage().getTaskParameters(task.taskId);
					if (task instanceof QueuedTaskGroup) {
						for (QueuedTask child : ((QueuedTaskGroup) task).getChildTasks()) {
							child.requestParameter = DBStorage.getTaskParameterStorage().getTaskParameters(child.taskId);
						}
					}
					result.add(task);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			CloseUtil.close(cursor);
		}
		return result;
	}

	static void remove(QueuedTask task) {
		TaskTableStorage mTaskTableStorage = DBStorage.getTaskTableStorage();
		// Parameters and children are removed only when the task row itself was removed, and
		// children are removed recursively.
		if (mTaskTableStorage.removeTask(task)) {
			DBStorage.getTaskParameterStorage().removeTaskParameters(task.taskId);
			if (task instanceof QueuedTaskGroup) {
				for (QueuedTask child : ((QueuedTaskGroup) task).getChildTasks()) {
					remove(child);
				}
			}
		}
	}

	static void removeAll() {
		DBStorage.getTaskTableStorage().removeAll();
		DBStorage.getTaskParameterStorage().removeAll();
	}

	static void save(QueuedTask task) {
		save(task, false);
	}

	static void save(QueuedTask task, boolean needCallGet) {
		DBStorage.getTaskTableStorage().saveTask(task, needCallGet);
		// Parameters are written after the task row, under whatever taskId the task holds at that
		// point.
		DBStorage.getTaskParameterStorage().saveTaskParameters(task.taskId, task.requestParameter);
	}

	static void saveParameter(QueuedTask task) {
		DBStorage.getTaskParameterStorage().saveTaskParameters(task.taskId, task.requestParameter);
	}
}
