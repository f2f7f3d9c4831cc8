/*
 * A task made of ordered child tasks, run one after another inside a single execute call while
 * honouring each child's dependency on another step. A child's index in childTasks is its step id;
 * executeInternal keeps picking the first runnable child and executes it with this group as its
 * listener. onTaskStatusChanged counts finished children, forwards child events to the group's own
 * listener, and lets addParameterForNext feed a finished step's response into the steps that
 * depend on it. The group succeeds only when finishedStep equals the number of children.
 */
package com.alvoria.mili.chat.taskqueue;

import android.content.Context;
import android.util.Log;

import com.alvoria.mili.chat.commen.KXDataEngine;
import com.alvoria.mili.chat.commen.KXResponse;

import java.util.ArrayList;

public class QueuedTaskGroup extends QueuedTask implements QueuedTask.TaskStateListener{
	/**
	 * Per-child retry limit; overMaxTry replaces it with the limit passed in by the caller.
	 */
	private int childMaxTry = 3;
	private final ArrayList<QueuedTask> childTasks = new ArrayList<QueuedTask>();

	QueuedTaskGroup(BizzType type) {
		taskType = TaskType.grouped;
		businessType = type;
	}

	/**
	 * A child is runnable when it is unfinished, its dependency step (an index into childTasks) is
	 * finished, and its triedTimes is below childMaxTry. A count equal to the limit no longer
	 * qualifies.
	 */
	private boolean canExecute(QueuedTask task) {
		boolean result = false;
		if (task != null) {
			// A dependency index at or beyond the child count makes childTasks.get throw
			// IndexOutOfBoundsException.
			int dependentid = task.dependentStepId;
			result = task.canExecute() && (dependentid < 0 || childTasks.get(dependentid).isFinished()) &&
					task.triedTimes < childMaxTry;
		}
		return result;
	}

	private synchronized ArrayList<QueuedTask> getDependedTasks(long stepId) {
		ArrayList<QueuedTask> result = new ArrayList<QueuedTask>();
		for (QueuedTask task : childTasks) {
			// 找到还未完成且依赖于已完成的其他task的task
			if (!task.isFinished() && task.dependentStepId == stepId) {
				result.add(task);
			}
		}
		return result;
	}

	/**
	 * Scans in list order, so a failed child still under its try limit is picked again before any
	 * later step. Null ends the group's run loop.
	 */
	private synchronized QueuedTask getNextExecuteTask() {
		if (finishedStep < getStepCount()) {
			for (int i = 0; i < getStepCount(); i++) {
				QueuedTask task = childTasks.get(i);
				if (canExecute(task)) {
					return task;
				}
			}
		}
		return null;
	}

	public void addChild(KXDataEngine<?> engine, BizzType type) {
		addChild(engine, type, -1);
	}

	public void addChild(KXDataEngine<?> engine, BizzType type, int dependentId) {
		addChild(QueuedTask.valueOf(engine, type), dependentId);
	}

	public synchronized void addChild(QueuedTask task) {
		addChild(task, -1);
	}

	public synchronized void addChild(QueuedTask task, int dependentId) {
		// The step id is the child count before adding, so the third child added gets step 2.
		task.stepInGroup = getStepCount();
		task.dependentStepId = dependentId;
		childTasks.add(task);
	}

	// 后续步骤不依赖自然顺序，可配置
	public void addDependents(int from, int... toSteps) {
		// Each listed step now depends on step from, replacing any earlier dependency; ids are
		// indices into childTasks.
		for (int id : toSteps) {
			childTasks.get(id).dependentStepId = from;
		}
	}

	/**
	 * 依赖id提供的response数据，为下一步配置执行参数
	 * 
	 * @param dependencyId
	 *          已完成的依赖步骤id
	 * @param responseForNext
	 *          依赖id的步骤的返回
	 * @param nextTask
	 *          下一步
	 */
	protected void addParameterForNext(int dependencyId, KXResponse<?> responseForNext, QueuedTask nextTask) {
	}

	@Override
	protected boolean checkFinishedInternal() {
		return finishedStep == getStepCount();
	}

	@Override
	protected void executeInternal(Context c) {
		// Stops on cancel or when no child is runnable; within one run, a failing child is retried
		// until its triedTimes reaches childMaxTry.
		while (shouldContinue()) {
			QueuedTask task = getNextExecuteTask();
			if (task != null) {
				task.execute(c, this);
			} else {
				break;
			}
		}
	}

	public ArrayList<QueuedTask> getChildTasks() {
		return childTasks;
	}

	public QueuedTask getFirstChild() {
		return getFirstChild(null);
	}

	/**
	 * @param type
	 *     null无条件，否则返回第一个matched type
	 */
	public QueuedTask getFirstChild(BizzType type) {
		if (childTasks != null) {
			for (QueuedTask task : childTasks) {
				if (type == null || task.getBizzType() == type) {
					return task;
				}
			}
		}
		return null;
	}

	@Override
	public synchronized int getStepCount() {
		return childTasks.size();
	}

	@Override
	public boolean isProgressEnabled() {
		for (QueuedTask task : childTasks) {
			if (task.progressEnabled) {
				return true;
			}
		}
		return super.isProgressEnabled();
	}

	@Override
	public void onTaskProgressChanged(QueuedTask task, int newProgress) {
		notifyProgressChange(task, newProgress);
		// Each step is an equal share: with 4 steps, 1 finished and the current child at 50, (100
		// + 50) / 4 gives 37.
		progress = (int) ((finishedStep * 100f + newProgress) / getStepCount());
		Log.i("queueadapter", "progress:" + newProgress + "," + getProgress());
		notifyProgressChange(this, progress);
	}

	@Override
	public void onTaskStatusChanged(QueuedTask task, int change) {
		notifyStateChange(task, change);
		// Only a change to finished updates the step count; every other event is just forwarded.
		switch (task.taskStatus) {
			case finished:
				finishedStep += 1;
				notifyStateChange(this, TaskStateListener.STEP_CHANGE);
				ArrayList<QueuedTask> dependedTasks = getDependedTasks(task.stepInGroup);
				if (dependedTasks.size() > 0) {
					KXResponse<?> response = task.response;
					int dependencyId = task.stepInGroup;
					for (QueuedTask next : dependedTasks) {
						addParameterForNext(dependencyId, response, next);
					}
				}
				break;
		}
	}

	@Override
	boolean overMaxTry(int maxTry) {
		// Also stores maxTry as the per-child limit used by canExecute. The group counts as over
		// the limit as soon as any one child is.
		this.childMaxTry = maxTry;
		boolean isover = false;
		for (QueuedTask task : childTasks) {
			if (task.overMaxTry(maxTry)) {
				isover = true;
				break;
			}
		}
		return isover;
	}

	@Override
	void resetWaiting() {
		// Finished children keep their state, so a retried group picks up only the unfinished
		// steps.
		super.resetWaiting();
		for (QueuedTask task : childTasks) {
			if (!task.isFinished()) {
				task.resetWaiting();
			}
		}
	}

	/**
	 * Copies the given children into the existing list, and null empties it; the copied children
	 * keep their stepInGroup values.
	 */
	public synchronized void setChildTasks(ArrayList<QueuedTask> childTasks) {
		this.childTasks.clear();
		if (childTasks != null) {
			this.childTasks.addAll(childTasks);
		}
	}
}
