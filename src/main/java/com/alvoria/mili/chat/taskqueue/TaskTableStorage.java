/*
 * Stores queued tasks in a TaskTable table, where a group's children are rows whose parentTaskId
 * holds the group's row id and top-level tasks use -1. saveTask writes a task through the
 * overridden insertOrUpdateValue, which updates when a row with the task's id exists and inserts
 * otherwise. It then writes a group's direct children after pointing them at the parent's id.
 * valueOfRow rebuilds a task from a row and, for groups, calls getTasksByParentId to load the
 * children, which in turn calls valueOfRow, so reading recurses down the tree.
 */
package com.alvoria.mili.chat.taskqueue;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvoria.mili.chat.db.DBStorage;
import com.alvoria.mili.chat.db.TableStorage;
import com.alvoria.mili.chat.db.base.SqliteDB;
import com.alvoria.mili.util.CloseUtil;

import java.util.ArrayList;

public class TaskTableStorage extends TableStorage<QueuedTask> implements DBStorage.ITableSQLs {
	
	public final static IColumn COLUMN_ROW_ID 		= new IColumn("_id",  		0, "INTEGER primary key autoincrement");    
	public final static IColumn COLUMN_TASKTYPE 	= new IColumn("tasktype",  	1, "INTEGER not null");
	public final static IColumn COLUMN_PRIORITY 	= new IColumn("taskpriority",  	2, "INTEGER not null");
	public final static IColumn COLUMN_PARENTID   	= new IColumn("parentTaskId",  3, "INTEGER not null");
	public final static IColumn COLUMN_FINISHEDSTEP = new IColumn("finishedStep",  4, "INTEGER not null");	
	public final static IColumn COLUMN_SETPINGROUP 	= new IColumn("stepInGroup", 	5, "INTEGER not null");	
	public final static IColumn COLUMN_DEPENDENTSTEP= new IColumn("dependentStep",  6, "INTEGER not null");
	public final static IColumn COLUMN_BIZZTYPE 	= new IColumn("businessType",  	7, "INTEGER not null");
	public final static IColumn COLUMN_TASKSTATUS 	= new IColumn("taskstatus",  	8, "INTEGER not null");
	public final static IColumn COLUMN_TRYTIMES 	= new IColumn("triedTimes",  	9, "INTEGER not null");
	public final static IColumn COLUMN_CREATETIME 	= new IColumn("createTime",  	10, "INTEGER");
	public final static IColumn COLUMN_FINISHTIME 	= new IColumn("finishTime",  	11, "INTEGER");
	public final static IColumn COLUMN_LASTTRYTIME 	= new IColumn("lastTryTime",  	12, "INTEGER");
	public final static IColumn COLUMN_LASTERRORCODE = new IColumn("lastErrorCode", 13, "INTEGER");
	public final static IColumn COLUMN_LASTERROR 	= new IColumn("lastError",  	14, "TEXT");	
	public final static IColumn COLUMN_DESCRIPTION 	= new IColumn("description",  	15, "TEXT");
	public final static IColumn COLUMN_RESERVED1 	= new IColumn("reserved1",  	16, "TEXT");
	public final static IColumn COLUMN_RESERVED2 	= new IColumn("reserved2",  	17, "TEXT");
	
	public final static IColumn[] COLUMNS = {
		COLUMN_ROW_ID, COLUMN_TASKTYPE, COLUMN_PRIORITY, 
		COLUMN_PARENTID, COLUMN_FINISHEDSTEP,COLUMN_SETPINGROUP, 
		COLUMN_DEPENDENTSTEP, COLUMN_BIZZTYPE, COLUMN_TASKSTATUS, 
		COLUMN_TRYTIMES, COLUMN_CREATETIME, COLUMN_FINISHTIME,
		COLUMN_LASTTRYTIME, COLUMN_LASTERRORCODE, COLUMN_LASTERROR, 
		COLUMN_DESCRIPTION, COLUMN_RESERVED1, COLUMN_RESERVED2		
	};	
	
	/**
	 * Eighteen columns give (1 << 18) - 1 = 262143, a mask with the low 18 bits set.
	 */
	final static public int FLAG_ALL_COLUMN = (1 << COLUMNS.length) - 1;
		
	public TaskTableStorage(SqliteDB db) { super(db, "TaskTable");  }	
	
	// top-level tasks are stored with parent id -1
	public ArrayList<QueuedTask> getAllTasks()
	{
		return getTasksByParentId(-1L);
	}
	
	/**
	 * Cursor over top-level tasks, left open for the caller to close.
	 */
	public Cursor getAllTasksCursor()
	{
		return getTasksCursorByParentId(-1L);
	}
	
	/**
	 * Reads every matching row into a list and closes the cursor in finally; each grouped row runs
	 * a nested query for its own children while this cursor is still open.
	 */
	public ArrayList<QueuedTask> getTasksByParentId(long parentTaskId)
	{
		Cursor cursor = null;
		try {
			ArrayList<QueuedTask> tasks  = new ArrayList<QueuedTask>();

			cursor = db.query(getTableName(), COLUMN_PARENTID.getColumnName()+ "=?", 
					new String[] { String.valueOf(parentTaskId)  }, COLUMN_SETPINGROUP.getColumnName());		

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();				
				while (!cursor.isAfterLast()) {
					tasks.add(valueOfRow(cursor));					
					cursor.moveToNext();
				}
			}

			return tasks;
		} finally {
			CloseUtil.close(cursor);
		}		
	}
	
	public Cursor getTasksCursorByParentId(long parentTaskId)
	{
		// Same query as getTasksByParentId, but the caller receives the open cursor and must close
		// it.
		Cursor cursor = db.query(getTableName(), COLUMN_PARENTID.getColumnName()+ "=?", new String[] { String.valueOf(parentTaskId) }, COLUMN_SETPINGROUP.getColumnName());		
		return cursor;
	}

	public void saveTask(ArrayList<QueuedTask> tasks)
	{
		saveTask(tasks, false);
	}
	
	/**
	 * With notSaveSubTasks true, only the listed tasks themselves are written, not the children of
	 * any group among them.
	 */
	public void saveTask(ArrayList<QueuedTask> tasks, boolean notSaveSubTasks)
	{
		for(QueuedTask task : tasks)
			saveTask(task, notSaveSubTasks);
	}
	
	public void saveTask(QueuedTask task)
	{
		saveTask(task, false);
	}	
	
	/**
	 * The parent is written first so its taskId is known before each child's parentTaskId is set
	 * to it. Children are written with insertOrUpdateValue rather than saveTask, so a child that
	 * is itself a group has its own children left unwritten by this call.
	 */
	public void saveTask(QueuedTask task, boolean notSaveSubTasks)
	{
		task.taskId = insertOrUpdateValue(task);
		
		if(!notSaveSubTasks)
		{
			if(task instanceof QueuedTaskGroup)
			{
				ArrayList<QueuedTask> subTasks = ((QueuedTaskGroup)task).getChildTasks();
				for(QueuedTask subTask : subTasks)
				{
					subTask.parentTaskId = task.taskId;
					subTask.taskId = insertOrUpdateValue(subTask);
				}
			}	
		}
	}
	
	@Override
	protected String getEqualCondition(QueuedTask queuedTask) {
		// Matches on row id alone; a task whose taskId has no row yet finds no match and is
		// inserted.
		return  COLUMN_ROW_ID.getColumnName() + " = " + queuedTask.taskId;
	}
	
	@Override
	protected void checkValue(QueuedTask obj) {
	}
	
	@Override
	public IColumn[] getColumns() {
		return sort(COLUMNS);
	}
		
	public boolean removeTask(QueuedTask task)
	{
		// Deletes only the task's own row; child rows that point at it through parentTaskId stay.
		// Returns true when at least one row was removed.
		int nRet = db.delete(getTableName(), COLUMN_ROW_ID.getColumnName() + "=? ", new String[]{ String.valueOf(task.taskId) });	
		return (nRet > 0);
	}
	
	public int removeAll()
	{
		return db.delete(getTableName(), null, null);
	}
	
	/**
	 * Probes for an existing row with getEqualCondition. If one is found, it updates that row and
	 * returns the unchanged taskId, so a stored task with id 7 returns 7. Otherwise it returns
	 * insertValue's result, which saveTask stores as the task's new taskId.
	 */
	@Override
	public long insertOrUpdateValue(QueuedTask task, int flags) 
	{
		Cursor cursor = null;
		try {
			checkValue(task);
			cursor = db.query(getTableName(), getEqualCondition(task), null, null);
			if (cursor != null && cursor.getCount() > 0)
			{
				updateValue(task, flags);
				return task.taskId;
			}
			else
				return insertValue(task, flags);
		} finally {
			CloseUtil.close(cursor);
		}
	}

	@Override
	public ContentValues getContentValue(QueuedTask task, int flag) {
		ContentValues values = new ContentValues();
		if( (COLUMN_TASKTYPE.getSelectFlag() & flag) != 0)
			values.put(COLUMN_TASKTYPE.getColumnName(), task.taskType.getValueInDB());
		if( (COLUMN_PRIORITY.getSelectFlag() & flag) != 0)
			values.put(COLUMN_PRIORITY.getColumnName(), task.taskPriority.getValueInDB());
		if( (COLUMN_PARENTID.getSelectFlag() & flag) != 0)
			values.put(COLUMN_PARENTID.getColumnName(), task.parentTaskId);
		if( (COLUMN_FINISHEDSTEP.getSelectFlag() & flag) != 0)
			values.put(COLUMN_FINISHEDSTEP.getColumnName(), task.finishedStep);		
		if( (COLUMN_SETPINGROUP.getSelectFlag() & flag) != 0)
			values.put(COLUMN_SETPINGROUP.getColumnName(), task.stepInGroup);
		if( (COLUMN_DEPENDENTSTEP.getSelectFlag() & flag) != 0)
			values.put(COLUMN_DEPENDENTSTEP.getColumnName(), task.dependentStepId);
		if( (COLUMN_BIZZTYPE.getSelectFlag() & flag) != 0)
			values.put(COLUMN_BIZZTYPE.getColumnName(), task.businessType.valueInDatabase);
		if( (COLUMN_TASKSTATUS.getSelectFlag() & flag) != 0)
			values.put(COLUMN_TASKSTATUS.getColumnName(), task.taskStatus.getValueInDB());
		if( (COLUMN_TRYTIMES.getSelectFlag() & flag) != 0)
			values.put(COLUMN_TRYTIMES.getColumnName(), task.triedTimes);
		if( (COLUMN_CREATETIME.getSelectFlag() & flag) != 0)
			values.put(COLUMN_CREATETIME.getColumnName(), task.createTime);
		if( (COLUMN_FINISHTIME.getSelectFlag() & flag) != 0)
			values.put(COLUMN_FINISHTIME.getColumnName(), task.finishTime);
		if( (COLUMN_LASTTRYTIME.getSelectFlag() & flag) != 0)
			values.put(COLUMN_LASTTRYTIME.getColumnName(), task.lastTryTime);
		if( (COLUMN_LASTERRORCODE.getSelectFlag() & flag) != 0)
			values.put(COLUMN_LASTERRORCODE.getColumnName(), task.lastErrorCode);
		if( (COLUMN_LASTERROR.getSelectFlag() & flag) != 0)
			values.put(COLUMN_LASTERROR.getColumnName(), task.lastError);
		if( (COLUMN_DESCRIPTION.getSelectFlag() & flag) != 0)
			values.put(COLUMN_DESCRIPTION.getColumnName(), task.description);
		
		return values;
	}
		
	@Override
	public String[] getCreateTableSQLs() {
		// Adds a unique index on the row id column alongside the table.
		return new String[] {
			TableStorage.getCreateTableSQL(getTableName(), getColumns()),
			"CREATE UNIQUE INDEX IF NOT EXISTS serverTaskTableIndex ON " + getTableName() + " ( " + COLUMN_ROW_ID.getColumnName() + " )"			
		};
	}

	@Override
	public String[] getDropTableSQLs() {
		return new String[] {
			"DROP TABLE IF EXISTS " + getTableName()		
		};
	}

	@Override
	public QueuedTask valueOfRow(Cursor cursor) {
		TaskType taskType = TaskType.valueOf(cursor.getInt(COLUMN_TASKTYPE.getIndex()));
		BizzType bizzType = BizzType.valueOf(cursor.getInt(COLUMN_BIZZTYPE.getIndex()));
		
		QueuedTask queuedTask = null;
		
		if( taskType == TaskType.separated)
		{
			queuedTask = QueuedTask.getTask(bizzType);
			queuedTask.taskId = cursor.getLong(COLUMN_ROW_ID.getIndex());
		}
		else
		{
			QueuedTaskGroup group = QueuedTaskHelper.createTaskGroup(bizzType);
			queuedTask = group;
			group.taskId = cursor.getLong(COLUMN_ROW_ID.getIndex());
			
			ArrayList<QueuedTask> children = getTasksByParentId(group.taskId);
			group.setChildTasks(children);			
		}
		
		// Fields shared by single tasks and groups are filled after the branch, each read at its
		// column's getIndex() position.
		queuedTask.parentTaskId = cursor.getLong(COLUMN_PARENTID.getIndex());
		queuedTask.dependentStepId = cursor.getInt(COLUMN_DEPENDENTSTEP.getIndex());
		queuedTask.description = cursor.getString(COLUMN_DESCRIPTION.getIndex());
		queuedTask.finishedStep = cursor.getInt(COLUMN_FINISHEDSTEP.getIndex());
		queuedTask.stepInGroup = cursor.getInt(COLUMN_SETPINGROUP.getIndex());
		queuedTask.taskStatus = TaskStatus.valueOf(cursor.getInt(COLUMN_TASKSTATUS.getIndex()));
		queuedTask.taskPriority = TaskPriority.valueOf(cursor.getInt(COLUMN_PRIORITY.getIndex()));
		queuedTask.triedTimes = cursor.getInt(COLUMN_TRYTIMES.getIndex());
		queuedTask.createTime = cursor.getLong(COLUMN_CREATETIME.getIndex());
		queuedTask.lastTryTime = cursor.getLong(COLUMN_LASTTRYTIME.getIndex());
		queuedTask.finishTime = cursor.getLong(COLUMN_FINISHTIME.getIndex());
		queuedTask.lastErrorCode = cursor.getInt(COLUMN_LASTERRORCODE.getIndex());
		queuedTask.lastError = cursor.getString(COLUMN_LASTERROR.getIndex());
		
		queuedTask.businessType = bizzType;		

		return queuedTask;
	}

}
