/*
 * Stores chat messages in a SQLite table, one row per message, keyed to the other party's uid in
 * fuid, with the message body kept as a serialised blob. getContentValue turns a ChatMessage into
 * column values, and valueOfRow rebuilds one from a cursor row, so the column indices and the
 * write mapping must stay in step. Read queries go through getMessages, which holds the shared
 * lock while it walks the cursor. The save methods upsert rows, may mirror them into the message
 * list storage and may fire a private-message notice.
 */
package com.alvoria.mili.chat.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.alvoria.mili.chat.chatting.engine.ChatMessage;
import com.alvoria.mili.chat.chatting.engine.MessageCenter;
import com.alvoria.mili.chat.commen.ImageDownloader;
import com.alvoria.mili.chat.constant.Constant;
import com.alvoria.mili.chat.db.base.SqliteDB;
import com.alvoria.mili.chat.item.Actor;
import com.alvoria.mili.chat.item.Friend;
import com.alvoria.mili.util.CloseUtil;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.chat.util.ObjectUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageStorage extends TableStorage<ChatMessage> implements DBStorage.ITableSQLs{

	/** 记录序号 */
	public static final IColumn COLUMN_ROW_ID = new IColumn("_id", 0, "INTEGER primary key autoincrement");
	/** 消息是否是接收的 */
	public static final IColumn COLUMN_IS_FROM = new IColumn("is_from", 1, " INTEGER not null");
	/** 消息的owner的uid, 即消息对象的uid */
	public static final IColumn COLUMN_FUID = new IColumn("fuid", 2, "INTEGER not null");
	/** 创建时间 */
	public static final IColumn COLUMN_CTIME = new IColumn("ctime", 3, " INTEGER not null");
	/** 最后修改时间 */
	public static final IColumn COLUMN_LAST_MODIFY_TIME = new IColumn("mtime", 4, " INTEGER not null");
	/** 消息id*/
	public static final IColumn COLUMN_MSG_ID = new IColumn("msg_id", 5, " INTEGER ");
	/** 消息的内容ChatMessage.Message序列化   */
	public static final IColumn COLUMN_MSG_CONTENT = new IColumn("message", 6, "BINARY");
	/** 消息的UploadTask的Id   */
	public static final IColumn COLUMN_MSG_TASKID = new IColumn("task_id", 7, " INTEGER ");
	/** 消息的的status */
	public static final IColumn COLUMN_MSG_STATUS = new IColumn("status", 8, " INTEGER ");
	/** 消息对象的名称 */
	public static final IColumn COLUMN_FNAME = new IColumn("fname", 9, "TEXT");
	/** 消息对象的头像地址 */
	public static final IColumn COLUMN_FLOGO = new IColumn("flogo", 10, "TEXT");
	/** 消息的gender */
	public static final IColumn COLUMN_GENDER = new IColumn("gender", 11, "INTEGER");
	/** 保留字段 */
	public static final IColumn COLUMN_RESERVED = new IColumn("reserved", 12, "TEXT");

	/**
	 * The order of this array differs from the column indices (fuid has index 2 but comes second
	 * here), so only the indices decide cursor positions in valueOfRow.
	 */
	public static final IColumn[] COLUMNS = new IColumn[]{ 
		COLUMN_ROW_ID,
		COLUMN_FUID,
		COLUMN_IS_FROM,
		COLUMN_CTIME,
		COLUMN_LAST_MODIFY_TIME,
		COLUMN_MSG_ID,
		COLUMN_MSG_CONTENT,
		COLUMN_MSG_TASKID,
		COLUMN_MSG_STATUS,
		COLUMN_FNAME,
		COLUMN_FLOGO,
		COLUMN_GENDER,
		COLUMN_RESERVED
		};

	/**
	 * A mask with one low bit per column; with 13 columns it is (1<<13)-1 = 8191.
	 */
	public static final int FLAG_ALL_COLUMN =  (1<<COLUMNS.length)  - 1;
	
	public MessageStorage(SqliteDB db) {
		super(db, "messsages");
	}

	@Override
	public IColumn[] getColumns() {
		return sort(COLUMNS);
	}
	
	@Override
	protected String getEqualCondition(ChatMessage model) {
		if(model.isFromFriend) {
			return COLUMN_MSG_ID.getColumnName() + " = " + model.id;
		}else {
			return COLUMN_MSG_TASKID.getColumnName() + " = " + model.uploadTaskID;
		}
	}
	
	@Override
	protected void checkValue(ChatMessage model) {
		if(model.user == null || -1 == model.user.getUid()){
			throw new IllegalArgumentException("faceid is null or friend uid is null");
		}
	}
	
	@Override
	public ContentValues getContentValue(ChatMessage model, int flag) {
		ContentValues values = new ContentValues();
		if ((COLUMN_FUID.getSelectFlag() & flag) != 0) {
			values.put(COLUMN_FUID.getColumnName(), model.user.getUid());
		}
		if((COLUMN_IS_FROM.getSelectFlag() & flag) != 0){
			values.put(COLUMN_IS_FROM.getColumnName(), model.isFromFriend ? 1: 0);
		}
		if ((COLUMN_CTIME.getSelectFlag() & flag) != 0) {
			values.put(COLUMN_CTIME.getColumnName(), model.ctime);
		}
		if ((COLUMN_LAST_MODIFY_TIME.getSelectFlag() & flag) != 0) {
			// An mtime of -1 is replaced with the current time, and the new value is written back
			// into the model too.
			if(model.mtime == -1 ){
				model.mtime = System.currentTimeMillis();
			}
			values.put(COLUMN_LAST_MODIFY_TIME.getColumnName(), model.mtime);
		}
		if ((COLUMN_MSG_ID.getSelectFlag() & flag) != 0) {
			values.put(COLUMN_MSG_ID.getColumnName(), model.id);
		}
		if ((COLUMN_FNAME.getSelectFlag() & flag) != 0) {
			values.put(COLUMN_FNAME.getColumnName(), model.user.getName());
		}
		if ((COLUMN_MSG_CONTENT.getSelectFlag() & flag) != 0) {
			// With a null msg the content column is left out, so an update keeps the stored blob.
			if(model.msg != null){
				values.put(COLUMN_MSG_CONTENT.getColumnName(), ObjectUtil.objectToByte(model.msg));
			}
		}
		if ((COLUMN_MSG_TASKID.getSelectFlag() & flag) != 0) {
			values.put(COLUMN_MSG_TASKID.getColumnName(), model.uploadTaskID);
		}
		if ((COLUMN_MSG_STATUS.getSelectFlag() & flag) != 0) {
			values.put(COLUMN_MSG_STATUS.getColumnName(), model.status);
		}
		if ((COLUMN_FLOGO.getSelectFlag() & flag) != 0) {
			ImageDownloader.KxImageUri logo = model.user.getLogo();
			values.put(COLUMN_FLOGO.getColumnName(), logo == null ? null: logo.uri);
		}
		if ((COLUMN_GENDER.getSelectFlag() & flag) != 0) {
			Constant.Gender value = model.user.getGender();
			// A null gender is stored as the UNKNOWN value.
			values.put(COLUMN_GENDER.getColumnName(), value == null ? Constant.Gender.UNKNOWN.getValueInDB(): value.getValueInDB());
		}
		// The reserved column is never filled.
		if ((COLUMN_RESERVED.getSelectFlag() & flag) != 0) {
		}
		return values;
	}

	/**
	 * 按fuid获取最新的消息，按最后修改时间倒序
	 * @param fid 消息对象的uid
	 * @param rowCount 取出的消息条数
	 * @return
	 */
	public ArrayList<ChatMessage> getFirstPage(long fid, int rowCount){
		// Newest first by last-modify time, at most rowCount rows.
		String query1= COLUMN_FUID.getColumnName() + " = " + fid;
		String sql = "select * from "+ getTableName()+" where "+query1+" order by "+COLUMN_LAST_MODIFY_TIME.getColumnName()+" desc limit "+rowCount;

		return getMessages(sql);
	}

	public ArrayList<ChatMessage> getNextPage(long fid, long lastModifiedTime, int rowCount) {
		String query1= COLUMN_FUID.getColumnName() + " = " + fid;
		// Strictly older than lastModifiedTime, so callers pass the mtime of the last row of the
		// previous page to get the next older page.
		String query2= COLUMN_LAST_MODIFY_TIME.getColumnName() + " < " + lastModifiedTime;
		
		String sql = "select * from "+ getTableName()+" where "+query1 +" and "+query2+ " order by "+COLUMN_LAST_MODIFY_TIME.getColumnName()+" desc limit "+rowCount;

		return getMessages(sql);
	}
	
	public ArrayList<ChatMessage> getMessageByUidAndIds(long fid, String msgIds){
		ArrayList<ChatMessage> msgList = null;
		// Returns null, not an empty list, when no ids are given.
		if(TextUtils.isEmpty(msgIds)){
			return msgList;
		}
		StringBuilder query = new StringBuilder();
		// msgIds goes verbatim inside IN (...), so it must already be a comma-separated list such
		// as "12,15". The result order is not specified.
		query.append("select * from ").append(getTableName())
		.append(" where ").append(COLUMN_FUID.getColumnName()).append(" = ").append(fid)
		.append(" and ").append(COLUMN_MSG_ID.getColumnName()).append(" in (")
		.append(msgIds).append(")") ;
		msgList = getMessages(query.toString());
		
		return msgList;
	}

	public ArrayList<ChatMessage> getLatestUploadMsgs(long fid, long lastModifiedTime) {
		String query1= COLUMN_FUID.getColumnName() + " = " + fid;
		// All rows newer than lastModifiedTime, newest first, with no row limit.
		String query2= COLUMN_LAST_MODIFY_TIME.getColumnName() + " > " + lastModifiedTime;
		
		String sql = "select * from "+ getTableName()+" where "+query1 +" and "+query2+ " order by "+COLUMN_LAST_MODIFY_TIME.getColumnName()+" desc";
		
		return getMessages(sql);
	}
	
	public int getCount(){
		// Counts rows across all conversations by loading every row and reading the cursor count;
		// a null cursor counts as 0.
		String sql = "SELECT * FROM " + getTableName();
		Cursor cur = null;
		try {
			lock.lock();
			cur = db.query(sql, null);
			if (cur == null) {
				return 0;
			}
			return cur.getCount();
		} finally {
			CloseUtil.close(cur);
			lock.unlock();
		}
	}
	
	/**
	 * Runs sql under the shared lock and maps each row with valueOfRow. If reading fails, the
	 * error is logged and the rows read so far are returned. The cursor is closed and the lock
	 * released in either case.
	 */
	private ArrayList<ChatMessage> getMessages(String sql) {
		Cursor cur = null;
		ChatMessage message;
		ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
		try {
			lock.lock();
			cur = db.query(sql, null);

			if (cur == null) {
				return list;
			}
			cur.moveToFirst();
			while (cur.isAfterLast() == false) {
				message = valueOfRow(cur);
				list.add(message);
				cur.moveToNext();
			}
		} catch (Exception e) {
			KXLog.d(getClass().getName(), "read messages error: " + e);
			return list;
		} finally {
			CloseUtil.close(cur);
			lock.unlock();
		}
		return list;
	}	

	/**
	 * 批量保存消息，如果存在就更新
	 * @param list
	 * @param saveList 是否同时保存到消息列表
	 * @param fireMessage 是否发出私信通知
	 */
	public void saveMessages(List<ChatMessage> list, boolean saveList, boolean fireMessage) {
		// rowid is only logged.
		long rowid = -1;
		for (ChatMessage item : list) {
			rowid = insertOrUpdateValue(item);
			if(saveList){
				DBStorage.getMessageListStorage().save(item);
			}
			KXLog.d(getClass().getName(), "rows="+rowid);
		}
		// The notice is fired once after the whole batch, not per message.
		if(fireMessage){
			MessageCenter.getInstance().fireMessage(MessageCenter.NoticeType.private_msg);
		}
	}

	/**
	 * 保存自己发送的消息
	 * @param fid
	 * @param taskID
	 * @param item
	 * @param stamp 
	 */
	public void saveUploadMsg(long fid, long taskID, ChatMessage.Message item, long stamp, int state, long msgId, Actor actor) {
		// Builds an outgoing message: isFromFriend is false, so later upserts and deletes match it
		// by taskID.
		ChatMessage chatMessage = new ChatMessage();
		chatMessage.ctime = stamp;
		chatMessage.mtime = System.currentTimeMillis();
		chatMessage.id = msgId;
		chatMessage.isFromFriend = false;
		chatMessage.msg = item;
		chatMessage.uploadTaskID = taskID;
		chatMessage.status = state;
		// Without an actor only the uid is set, so name, logo and gender stay as a new Friend
		// holds them.
		chatMessage.user = new Friend();
		chatMessage.user.setUid(fid);
		
		if (actor != null) {
			chatMessage.user.setGender(actor.getGender());
			if(actor.getLogo() != null && actor.getLogo().uri != null){
			    chatMessage.user.setLogo(actor.getLogo().uri);
			}else{
				// An actor with no logo uri gets an empty logo string.
				chatMessage.user.setLogo("");
			}
			chatMessage.user.setName(actor.getName());
			chatMessage.user.setPinYin(actor.getPinYin());
		}
		
		// Unlike saveMessage, this always updates the message list and fires the private-message
		// notice.
		insertOrUpdateValue(chatMessage);
		DBStorage.getMessageListStorage().save(chatMessage);
		MessageCenter.getInstance().fireMessage(MessageCenter.NoticeType.private_msg);
	}

	/**
	 * 保存一个消息
	 * @param item
	 * @param saveList
	 */
	public void saveMessage(ChatMessage item, boolean saveList) {
		// No notification is fired here.
		insertOrUpdateValue(item);
		if (saveList) {
			DBStorage.getMessageListStorage().save(item);
		}
	}

	/**
	 * Deletes by the same key getEqualCondition picks: msg_id for received messages, task_id for
	 * sent ones. A null model deletes nothing and gives 0.
	 */
	public int deleteMessageDetailItem(ChatMessage model){
		if(model == null){
			return 0;
		}else{
			if(model.isFromFriend){
				return  db.delete(getTableName(), COLUMN_MSG_ID.getColumnName()+" = ?", new String[]{String.valueOf(model.id)});
			} else {
				return db.delete(getTableName(), COLUMN_MSG_TASKID.getColumnName()+" = ?", new String[]{String.valueOf(model.uploadTaskID)});
			}
		}
	}
	
	@Override
	public ChatMessage valueOfRow(Cursor cursor) {
		ChatMessage item = new ChatMessage();
		item.ctime = cursor.getLong(COLUMN_CTIME.getIndex());
		item.mtime = cursor.getLong(COLUMN_LAST_MODIFY_TIME.getIndex());
		item.id = cursor.getLong(COLUMN_MSG_ID.getIndex());
		item.isFromFriend = cursor.getInt(COLUMN_IS_FROM.getIndex()) == 1;
		item.msg = (ChatMessage.Message) ObjectUtil.byteToObject(cursor.getBlob(COLUMN_MSG_CONTENT.getIndex()));
		item.uploadTaskID = cursor.getLong(COLUMN_MSG_TASKID.getIndex());
		item.status = cursor.getInt(COLUMN_MSG_STATUS.getIndex());

		item.user = new Actor();
		item.user.setUid(cursor.getLong(COLUMN_FUID.getIndex()));
		item.user.setName(cursor.getString(COLUMN_FNAME.getIndex()));
		item.user.setLogo(cursor.getString(COLUMN_FLOGO.getIndex()));
		item.user.setGender(cursor.getInt(COLUMN_GENDER.getIndex()));
		return item;
	}

	@Override
	public String[] getCreateTableSQLs() {
		// One index on (mtime, fuid) and one on msg_id.
		String serverIndex = "CREATE INDEX IF NOT EXISTS "
				+ " serverChatMessageIdIndex" + " ON " + getTableName()
				+ " ( " + COLUMN_LAST_MODIFY_TIME.getColumnName() +","+COLUMN_FUID.getColumnName() + " )";
		
		String serverMsgIdIndex = "CREATE INDEX IF NOT EXISTS "
				+ " serverMessageIdIndex" + " ON " + getTableName()
				+ " ( " + COLUMN_MSG_ID.getColumnName() + " )";
		
		// The table statement comes first, as both indexes depend on it.
		return  new String[]{
				getCreateTableSQL(getTableName(), getColumns()),
				serverIndex,
				serverMsgIdIndex
				};
	}

	@Override
	public String[] getDropTableSQLs() {
		return new String[]{"DROP TABLE IF EXISTS " + getTableName()};
	}
}
