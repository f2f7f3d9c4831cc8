/*
 * Persists each queued task's key/value parameters in a TaskParameter table, one row per task id
 * and key, with the value stored as text plus an integer value type. saveTaskParameters turns a
 * map into TaskParameter objects and upserts each one through the inherited insertOrUpdateValue,
 * using getEqualCondition as the match. getTaskParameters reads the rows back into a map through
 * valueOfRow. getContentValue and valueOfRow are the two halves of the row mapping.
 */
package com.alvoria.mili.chat.taskqueue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.text.TextUtils;

import com.alvoria.mili.chat.db.DBStorage;
import com.alvoria.mili.chat.db.TableStorage;
import com.alvoria.mili.chat.db.base.SqliteDB;
import com.alvoria.mili.util.CloseUtil;

import java.util.HashMap;
import java.util.Map;

public class TaskParameterStorage extends TableStorage<TaskParameter> implements DBStorage.ITableSQLs 
{
	public final static String TABLE_NAME = "TaskParameter";
	public final static IColumn COLUMN_ROW_ID 		= new IColumn("_id",  		0, "INTEGER primary key autoincrement");   
	public final static IColumn COLUMN_TASKID 		= new IColumn("taskid",  		1, "INTEGER not null");
	public final static IColumn COLUMN_KEY 			= new IColumn("key", 			2, "TEXT not null");	
	public final static IColumn COLUMN_VALUE  		= new IColumn("value", 			3, " TEXT not null");
	public final static IColumn COLUMN_VALUETYPE  	= new IColumn("valueType",  	4, "INTEGER not null");
	public final static IColumn COLUMN_RESERVED 	= new IColumn("reserved",  		5, "TEXT");
	
	public final static IColumn[] COLUMNS = {
		COLUMN_ROW_ID, 
		COLUMN_TASKID, COLUMN_KEY, COLUMN_VALUE, 
		COLUMN_VALUETYPE, COLUMN_RESERVED
	};	
	
	/**
	 * Mask with the low bit set for each column: six columns give (1 << 6) - 1 = 63, which passes
	 * every column test in getContentValue.
	 */
	final static public int FLAG_ALL_COLUMN = (1 << COLUMNS.length) - 1;
	
	public TaskParameterStorage(SqliteDB db) {
		super(db, TABLE_NAME);
	}	
	
	/**
	 * Matches one parameter row by task id and key; the key goes through sqlEscapeString, so a key
	 * of it's becomes the literal 'it''s'.
	 */
	private String getDefaultSelection(long taskId, String key)
	{
		return  COLUMN_TASKID.getColumnName() + " = " + "\"" + String.valueOf(taskId) + "\"" + " and "
			 +	COLUMN_KEY.getColumnName()    + " = " + DatabaseUtils.sqlEscapeString(key) ;
	}
	
	/**
	 * A null map does nothing; keys left out of the map keep whatever rows they already have,
	 * since nothing here deletes.
	 */
	public void saveTaskParameters(long taskId, Map<String,Object> parmas)
	{
		if(parmas == null)
			return;

		for(String key : parmas.keySet())
		{
			// OAuth parameters are not persisted
			if(key.startsWith("oauth_"))
				continue;
			
			TaskParameter para = new TaskParameter();
			para.setKey(key);
			para.setObjValue(parmas.get(key));
			para.setTaskId(taskId);
			insertOrUpdateValue(para);
		}
	}

	public void removeTaskParameters(long taskId)
	{
		db.delete(getTableName(), COLUMN_TASKID.getColumnName() + "=?", new String[]{String.valueOf(taskId)});
	}
	
	public int removeAll()
	{
		return db.delete(getTableName(), null, null);
	}
	
	public Map<String,Object> getTaskParameters(long taskId)
	{
		Cursor cursor = null;
		try {
			Map<String,Object> map = new HashMap<String,Object>();

			// The task id is bound as an argument; when nothing matches, the method returns an
			// empty map rather than null.
			cursor = db.query(getTableName(), COLUMN_TASKID.getColumnName()+ " = ?", 
					new String[] {String.valueOf(taskId) }, null);		

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();				
				while (!cursor.isAfterLast()) {
					TaskParameter para = valueOfRow(cursor);
					// If two rows share a key, the one read later replaces the earlier one in the
					// map.
					map.put(para.getKey(), para.getValue());
					
					cursor.moveToNext();
				}
			}

			return map;
		} finally {
			// Runs on both normal return and exception, so the cursor is closed on every path.
			CloseUtil.close(cursor);
		}
	}
	
	@Override
	protected String getEqualCondition(TaskParameter obj)
	{
		return getDefaultSelection(obj.getTaskId(), obj.getKey());
	}
	
	@Override
	protected void checkValue(TaskParameter obj)
	{
		// TextUtils.isEmpty rejects both a null key and an empty key.
		if(TextUtils.isEmpty(obj.getKey()))
			throw new IllegalArgumentException("key is null");
	}
	
	@Override
	public IColumn[] getColumns() {
		return sort(COLUMNS);
	}
	
	@Override
	public ContentValues getContentValue(TaskParameter para, int flag) {
		ContentValues values = new ContentValues();
		if( (COLUMN_TASKID.getSelectFlag() & flag) != 0)
			values.put(COLUMN_TASKID.getColumnName(), para.getTaskId());
		if( (COLUMN_KEY.getSelectFlag() & flag) != 0)
			values.put(COLUMN_KEY.getColumnName(), para.getKey());
		if( (COLUMN_VALUE.getSelectFlag() & flag) != 0)
			values.put(COLUMN_VALUE.getColumnName(), para.getValueForDB());
		if( (COLUMN_VALUETYPE.getSelectFlag() & flag) != 0)
			values.put(COLUMN_VALUETYPE.getColumnName(), para.valueType.getValueInDB());

		return values;
	}

	@Override
	public String[] getCreateTableSQLs() {
		return new String[] {
			TableStorage.getCreateTableSQL(getTableName(), getColumns()),
			"CREATE INDEX IF NOT EXISTS taskParameterkeyIndex ON " + getTableName() + " ( " + COLUMN_TASKID.getColumnName() + " )"			
		};
	}

	@Override
	public String[] getDropTableSQLs() {
		return new String[] {
			"DROP TABLE IF EXISTS " + getTableName()		
		};
	}

	@Override
	public TaskParameter valueOfRow(Cursor cursor) {
		TaskParameter obj = new TaskParameter();
		// The value type is decoded first because setValue needs it to interpret the stored
		// string.
		TaskParameter.ParameterValueType valueType = TaskParameter.ParameterValueType.valueOf(cursor.getInt(COLUMN_VALUETYPE.getIndex()));
		obj.setTaskId(cursor.getInt(COLUMN_TASKID.getIndex()));
		obj.setKey( cursor.getString(COLUMN_KEY.getIndex()) );
		obj.setValue( cursor.getString(COLUMN_VALUE.getIndex()), valueType );

		return obj;
	}
}
