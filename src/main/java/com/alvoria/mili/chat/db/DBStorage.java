/*
 * Holds the process-wide database state for the logged-in user as static fields. setUid is the
 * entry point: it clears any open databases, stores the uid, opens the shared config database, and
 * builds one user SqliteDB that all five table storages share. Each storage is registered with
 * that database before its per-user file is checked. Until setUid has run, the storage getters
 * return null.
 */
package com.alvoria.mili.chat.db;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.alvoria.mili.chat.db.base.SqliteDB;
import com.alvoria.mili.chat.taskqueue.TaskParameterStorage;
import com.alvoria.mili.chat.taskqueue.TaskTableStorage;
import com.alvoria.mili.util.MD5;

public class DBStorage {
	/**
	 * 接口，所有表必须实现的方法
	 */
	public static interface ITableSQLs{
		public String[] getCreateTableSQLs();
		public String[] getDropTableSQLs();
	};
	
	public static final String SD_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	public static final String MILI_ROOT_PATH = SD_ROOT_PATH + "/kaixin/milichat/";
	public static final String MILI_TEMP_PATH = MILI_ROOT_PATH + "temp/";
	
	@SuppressLint("SdCardPath")
	public static final String MEM_ROOT_PATH = "/data/data/"+"com.alvoria.milichat"+"/";
	
	public static final String DB_PATH = MILI_ROOT_PATH + "databases/";
	public static final String GLOBAL_DB_FILE = DB_PATH + MD5.getMD5("global_db");
	/**
	 * Starts at -1 and is replaced only by setUid.
	 */
	static long uid = -1l;
	private static SqliteDB dbUser;
	private static SqliteDB dbGlobal;


	
	/**
	 * Clears both databases but leaves the fields set, so the storage getters keep returning the
	 * old objects until setUid replaces them.
	 */
	public static void close() {
		if (null != dbUser) {
			dbUser.clear();
		}
		
		if (null != dbGlobal) {
			dbGlobal.clear();
		}
	}
	
	static FriendStorage friendStorage;
	static TaskTableStorage taskTableStorage;
	static TaskParameterStorage taskParameterStorage;
	private static MessageStorage messageStorage;
	private static MessageListStorage messageListStorage;
	
	public static FriendStorage getFriendStorage() {
		return friendStorage;
	}
	public static TaskTableStorage getTaskTableStorage() {
		return taskTableStorage;
	}
	public static TaskParameterStorage getTaskParameterStorage() {
		return taskParameterStorage;
	}
	public static MessageStorage getMessageStorage() {
		return messageStorage;
	}
	public static MessageListStorage getMessageListStorage(){
		return messageListStorage;
	}
	public static long getUid() {
		return uid;
	}
	
	/**
	 * Builds the per-user file name, e.g. uid 42 gives DB_PATH + "frd_42.db".
	 */
	private static String getUserDbPath(long uid){
		String name ="frd_" + uid + ".db";
		return DB_PATH + name;
	}
	
	private static String getGlobalDbPath(){
		return DB_PATH + "frd_config.db";
	}
	
	private static void initGlobalDB(){
		if(null != dbGlobal){
			dbGlobal.clear();
		}
		dbGlobal = new SqliteDB();
		String path = getGlobalDbPath();
		// The config database must pass checkDatabase, or setUid stops here with a
		// RuntimeException before any user storage exists.
		if (!dbGlobal.checkDatabase(path)) {
			throw new RuntimeException("current user is not logined.");
		}
	}
	
	public static void setUid(long uid){
		close();
		DBStorage.uid = uid;
		
		initGlobalDB();
		
		// Every table storage below receives this same instance, so they all read and write one
		// per-user file.
		dbUser = new SqliteDB();
		
		friendStorage = new FriendStorage(dbUser);
		taskTableStorage = new TaskTableStorage(dbUser);
		taskParameterStorage = new TaskParameterStorage(dbUser);
		messageStorage = new MessageStorage(dbUser);
		messageListStorage = new MessageListStorage(dbUser);
		dbUser.add(friendStorage, 3);
		dbUser.add(taskTableStorage, 5);
		dbUser.add(taskParameterStorage, 6);
		dbUser.add(messageStorage, 9);
		dbUser.add(messageListStorage, 10);
		
		// If this check fails, the exception leaves the new storages in the static fields but
		// still throws to the caller.
		String path = getUserDbPath(uid);
		if (!dbUser.checkDatabase(path)) {
			throw new RuntimeException("current user is not logined.");
		}
	}
	
	public static void dropTestTable() {
		// Runs only the first statement returned by the task table's getDropTableSQLs.
		dbUser.execSQL(taskTableStorage.getDropTableSQLs()[0]);
	}
}
