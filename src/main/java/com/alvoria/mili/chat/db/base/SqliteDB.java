package com.alvoria.mili.chat.db.base;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.alvoria.mili.chat.db.TableStorage;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One SQLite database file and the tables registered on it. Each table has a version; when the
 * version kept in the file differs, the table is dropped and created anew.
 */
public class SqliteDB {
	private static final String VERSION_TABLE = "table_versions";

	private final Map<TableStorage<?>, Integer> tables = new LinkedHashMap<TableStorage<?>, Integer>();
	private SQLiteDatabase db;

	/**
	 * Registers a table; checkDatabase creates it.
	 */
	public void add(TableStorage<?> table, int version) {
		tables.put(table, version);
	}

	/**
	 * Opens (or creates) the database file, making its directory, and brings every registered
	 * table to its version. Returns false when that fails.
	 */
	public boolean checkDatabase(String path) {
		try {
			File parent = new File(path).getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			db = SQLiteDatabase.openOrCreateDatabase(path, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS " + VERSION_TABLE + " (name TEXT primary key, version INTEGER not null)");
			for (Map.Entry<TableStorage<?>, Integer> entry : tables.entrySet()) {
				TableStorage<?> table = entry.getKey();
				int version = entry.getValue();
				int stored = -1;
				Cursor c = db.rawQuery("SELECT version FROM " + VERSION_TABLE + " WHERE name = ?",
						new String[] { table.getTableName() });
				try {
					if (c.moveToFirst()) {
						stored = c.getInt(0);
					}
				} finally {
					c.close();
				}
				if (stored != version) {
					for (String sql : table.getDropTableSQLs()) {
						db.execSQL(sql);
					}
					ContentValues values = new ContentValues();
					values.put("name", table.getTableName());
					values.put("version", version);
					db.replace(VERSION_TABLE, null, values);
				}
				for (String sql : table.getCreateTableSQLs()) {
					db.execSQL(sql);
				}
			}
			return true;
		} catch (SQLException e) {
			return false;
		}
	}

	/**
	 * Closes the database.
	 */
	public void clear() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public void execSQL(String sql) {
		db.execSQL(sql);
	}

	public Cursor query(String table, String selection, String[] selectionArgs, String orderBy) {
		return db.query(table, null, selection, selectionArgs, null, null, orderBy);
	}

	public Cursor query(String sql, String[] selectionArgs) {
		return db.rawQuery(sql, selectionArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return db.delete(table, whereClause, whereArgs);
	}

	public long insert(String table, ContentValues values) {
		return db.insert(table, null, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return db.update(table, values, whereClause, whereArgs);
	}
}
