package com.alvoria.mili.chat.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvoria.mili.chat.db.base.SqliteDB;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * One table of a SqliteDB holding values of type T. Subclasses describe the columns, turn values
 * into rows and back, and say which row a value is (getEqualCondition). Column flags are bit masks
 * of IColumn.getSelectFlag().
 */
public abstract class TableStorage<T> implements DBStorage.ITableSQLs {

	/**
	 * A column: name, position in the table (also its bit in the flags) and SQL type.
	 */
	public static class IColumn {
		private final String columnName;
		private final int index;
		private final String type;

		public IColumn(String columnName, int index, String type) {
			this.columnName = columnName;
			this.index = index;
			this.type = type;
		}

		public String getColumnName() {
			return columnName;
		}

		public int getIndex() {
			return index;
		}

		public int getSelectFlag() {
			return 1 << index;
		}
	}

	protected SqliteDB db;
	protected ReentrantLock lock = new ReentrantLock();
	private final String tableName;

	public TableStorage(SqliteDB db, String tableName) {
		this.db = db;
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * "CREATE TABLE IF NOT EXISTS table (name type, ...)" with the columns in the given order.
	 */
	public static String getCreateTableSQL(String table, IColumn[] columns) {
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(columns[i].columnName).append(' ').append(columns[i].type);
		}
		return sb.append(")").toString();
	}

	/**
	 * A copy ordered by index, so the table's column order matches the indexes rows are read by.
	 */
	public IColumn[] sort(IColumn[] columns) {
		IColumn[] sorted = columns.clone();
		Arrays.sort(sorted, new Comparator<IColumn>() {
			@Override
			public int compare(IColumn a, IColumn b) {
				return a.index - b.index;
			}
		});
		return sorted;
	}

	public abstract IColumn[] getColumns();

	/** Throws IllegalArgumentException for a value that cannot be stored. */
	protected abstract void checkValue(T value);

	/** WHERE clause matching the row of this value. */
	protected abstract String getEqualCondition(T value);

	/** Arguments for the "?" in getEqualCondition; null when it has none. */
	protected String[] getEqualArgs(T value) {
		return null;
	}

	public abstract ContentValues getContentValue(T value, int flag);

	/** The value of the cursor's current row; the cursor holds all columns in table order. */
	public abstract T valueOfRow(Cursor cursor);

	/**
	 * Writes every column of the value.
	 */
	public long insertOrUpdateValue(T value) {
		return insertOrUpdateValue(value, (1 << getColumns().length) - 1);
	}

	/**
	 * Updates the value's row if it exists and returns its _id, otherwise inserts it and returns
	 * the new row id (-1 on failure).
	 */
	public long insertOrUpdateValue(T value, int flags) {
		lock.lock();
		Cursor cursor = null;
		try {
			checkValue(value);
			cursor = db.query(getTableName(), getEqualCondition(value), getEqualArgs(value), null);
			if (cursor != null && cursor.moveToFirst()) {
				long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				updateValue(value, flags);
				return id;
			}
			return insertValue(value, flags);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			lock.unlock();
		}
	}

	public long insertValue(T value, int flags) {
		return db.insert(getTableName(), getContentValue(value, flags));
	}

	public int updateValue(T value, int flags) {
		return db.update(getTableName(), getContentValue(value, flags), getEqualCondition(value), getEqualArgs(value));
	}
}
