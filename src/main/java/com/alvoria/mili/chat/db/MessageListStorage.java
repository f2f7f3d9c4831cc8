package com.alvoria.mili.chat.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvoria.mili.chat.chatting.engine.ChatMessage;
import com.alvoria.mili.chat.constant.Constant;
import com.alvoria.mili.chat.db.base.SqliteDB;
import com.alvoria.mili.chat.item.Actor;
import com.alvoria.mili.chat.item.Friend;
import com.alvoria.mili.chat.item.MessageListItem;

import java.util.ArrayList;
import java.util.Map;

/**
 * 私信会话列表: one row per friend with the latest message, its time and the unread count.
 */
public class MessageListStorage extends TableStorage<MessageListItem> implements DBStorage.ITableSQLs {

	public static final IColumn COLUMN_ROW_ID = new IColumn("_id", 0, "INTEGER primary key autoincrement");
	/** 会话对象的uid */
	public static final IColumn COLUMN_FUID = new IColumn("fuid", 1, "INTEGER not null");
	/** 会话对象所在的分组 */
	public static final IColumn COLUMN_FACEID = new IColumn("faceid", 2, "INTEGER not null");
	/** 最新消息的时间（毫秒） */
	public static final IColumn COLUMN_MTIME = new IColumn("mtime", 3, "INTEGER not null");
	public static final IColumn COLUMN_IS_FROM = new IColumn("is_from", 4, "INTEGER not null");
	public static final IColumn COLUMN_STATUS = new IColumn("status", 5, "INTEGER");
	public static final IColumn COLUMN_UNREAD = new IColumn("unread", 6, "INTEGER not null");
	/** 最新消息的内容 */
	public static final IColumn COLUMN_CONTENT = new IColumn("content", 7, "TEXT");
	public static final IColumn COLUMN_FNAME = new IColumn("fname", 8, "TEXT");
	public static final IColumn COLUMN_FLOGO = new IColumn("flogo", 9, "TEXT");
	public static final IColumn COLUMN_GENDER = new IColumn("gender", 10, "INTEGER");

	public static final IColumn[] COLUMNS = { COLUMN_ROW_ID, COLUMN_FUID, COLUMN_FACEID, COLUMN_MTIME,
			COLUMN_IS_FROM, COLUMN_STATUS, COLUMN_UNREAD, COLUMN_CONTENT, COLUMN_FNAME, COLUMN_FLOGO, COLUMN_GENDER };

	public MessageListStorage(SqliteDB db) {
		super(db, "message_list");
	}

	@Override
	public IColumn[] getColumns() {
		return sort(COLUMNS);
	}

	@Override
	protected void checkValue(MessageListItem value) {
		if (value.user == null || -1 == value.user.getUid()) {
			throw new IllegalArgumentException("friend uid is null");
		}
	}

	@Override
	protected String getEqualCondition(MessageListItem value) {
		return COLUMN_FUID.getColumnName() + " = ?";
	}

	@Override
	protected String[] getEqualArgs(MessageListItem value) {
		return new String[] { String.valueOf(value.user.getUid()) };
	}

	@Override
	public ContentValues getContentValue(MessageListItem value, int flag) {
		ContentValues values = new ContentValues();
		if ((COLUMN_FUID.getSelectFlag() & flag) != 0) {
			values.put(COLUMN_FUID.getColumnName(), value.user.getUid());
		}
		if ((COLUMN_FACEID.getSelectFlag() & flag) != 0) {
			values.put(COLUMN_FACEID.getColumnName(), value.user instanceof Friend ? ((Friend) value.user).getMyfaceId() : 0);
		}
		if ((COLUMN_MTIME.getSelectFlag() & flag) != 0) {
			values.put(COLUMN_MTIME.getColumnName(), value.mtime);
		}
		if ((COLUMN_IS_FROM.getSelectFlag() & flag) != 0) {
			values.put(COLUMN_IS_FROM.getColumnName(), value.isFromFriend ? 1 : 0);
		}
		if ((COLUMN_STATUS.getSelectFlag() & flag) != 0) {
			values.put(COLUMN_STATUS.getColumnName(), value.status);
		}
		if ((COLUMN_UNREAD.getSelectFlag() & flag) != 0) {
			values.put(COLUMN_UNREAD.getColumnName(), value.unreadCount);
		}
		if ((COLUMN_CONTENT.getSelectFlag() & flag) != 0) {
			values.put(COLUMN_CONTENT.getColumnName(), value.messageContent);
		}
		if ((COLUMN_FNAME.getSelectFlag() & flag) != 0) {
			values.put(COLUMN_FNAME.getColumnName(), value.user.getName());
		}
		if ((COLUMN_FLOGO.getSelectFlag() & flag) != 0) {
			values.put(COLUMN_FLOGO.getColumnName(), value.user.getLogo() == null ? null : value.user.getLogo().uri);
		}
		if ((COLUMN_GENDER.getSelectFlag() & flag) != 0) {
			Constant.Gender gender = value.user.getGender();
			values.put(COLUMN_GENDER.getColumnName(), gender == null ? Constant.Gender.UNKNOWN.getValueInDB() : gender.getValueInDB());
		}
		return values;
	}

	@Override
	public MessageListItem valueOfRow(Cursor cursor) {
		MessageListItem item = new MessageListItem();
		item.mtime = cursor.getLong(COLUMN_MTIME.getIndex());
		item.isFromFriend = cursor.getInt(COLUMN_IS_FROM.getIndex()) == 1;
		item.status = cursor.getInt(COLUMN_STATUS.getIndex());
		item.unreadCount = cursor.getInt(COLUMN_UNREAD.getIndex());
		item.messageContent = cursor.getString(COLUMN_CONTENT.getIndex());
		item.user = new Actor();
		item.user.setUid(cursor.getLong(COLUMN_FUID.getIndex()));
		item.user.setName(cursor.getString(COLUMN_FNAME.getIndex()));
		item.user.setLogo(cursor.getString(COLUMN_FLOGO.getIndex()));
		item.user.setGender(cursor.getInt(COLUMN_GENDER.getIndex()));
		return item;
	}

	@Override
	public String[] getCreateTableSQLs() {
		return new String[] { getCreateTableSQL(getTableName(), getColumns()),
				"CREATE UNIQUE INDEX IF NOT EXISTS messageListFuidIndex ON " + getTableName() + " ( "
						+ COLUMN_FUID.getColumnName() + " )" };
	}

	@Override
	public String[] getDropTableSQLs() {
		return new String[] { "DROP TABLE IF EXISTS " + getTableName() };
	}

	/**
	 * Same as save(msg, true).
	 */
	public void save(ChatMessage msg) {
		save(msg, true);
	}

	/**
	 * Puts the message into its friend's row. A message older than the row's latest one only
	 * counts: the row keeps its preview. With countUnread, an unread message (from the friend, status
	 * not 3 = read) adds one to the unread count.
	 */
	public void save(ChatMessage msg, boolean countUnread) {
		lock.lock();
		try {
			MessageListItem old = getItembyFuid(msg.user.getUid());
			int unread = old == null ? 0 : old.unreadCount;
			if (countUnread && msg.isFromFriend && msg.status != 3) {
				unread++;
			}
			if (old == null || msg.ctime >= old.mtime) {
				MessageListItem item = new MessageListItem();
				item.user = msg.user;
				item.mtime = msg.ctime;
				item.isFromFriend = msg.isFromFriend;
				item.status = msg.status;
				item.unreadCount = unread;
				item.messageContent = msg.msg == null ? null : msg.msg.getMessageContent();
				insertOrUpdateValue(item);
			} else if (unread != old.unreadCount) {
				setUnreadCount(msg.user.getUid(), unread);
			}
		} finally {
			lock.unlock();
		}
	}

	public void clearUnreadCount(long fuid) {
		setUnreadCount(fuid, 0);
	}

	private void setUnreadCount(long fuid, int count) {
		ContentValues values = new ContentValues();
		values.put(COLUMN_UNREAD.getColumnName(), count);
		db.update(getTableName(), values, COLUMN_FUID.getColumnName() + " = ?", new String[] { String.valueOf(fuid) });
	}

	/**
	 * Sum of the unread counts of the conversations in this group.
	 */
	public int calcUnReadMessageNum(int faceid) {
		Cursor c = db.query("SELECT SUM(" + COLUMN_UNREAD.getColumnName() + ") FROM " + getTableName() + " WHERE "
				+ COLUMN_FACEID.getColumnName() + " = ?", new String[] { String.valueOf(faceid) });
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * Number of rows deleted.
	 */
	public int deleteItemByFuid(long fuid) {
		return db.delete(getTableName(), COLUMN_FUID.getColumnName() + " = ?", new String[] { String.valueOf(fuid) });
	}

	public boolean empty() {
		return getCount() == 0;
	}

	public int getCount() {
		Cursor c = db.query("SELECT COUNT(*) FROM " + getTableName(), null);
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * One page of conversations of a group, newest first. Parameters (strings): faceid; ctime, the
	 * time of the last row already shown ("-1" for the first page); num, the page size (0 or less:
	 * all).
	 */
	public ArrayList<MessageListItem> getData(Map<String, Object> params) {
		String faceid = String.valueOf(params.get("faceid"));
		String ctime = String.valueOf(params.get("ctime"));
		int num = Integer.parseInt(String.valueOf(params.get("num")));
		String selection = COLUMN_FACEID.getColumnName() + " = ?";
		String[] args = { faceid };
		if (!"-1".equals(ctime)) {
			selection += " AND " + COLUMN_MTIME.getColumnName() + " < ?";
			args = new String[] { faceid, ctime };
		}
		ArrayList<MessageListItem> list = new ArrayList<MessageListItem>();
		Cursor c = db.query(getTableName(), selection, args, COLUMN_MTIME.getColumnName() + " DESC");
		try {
			while (c.moveToNext() && (num <= 0 || list.size() < num)) {
				list.add(valueOfRow(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * The conversation with this friend, or null.
	 */
	public MessageListItem getItembyFuid(long fuid) {
		Cursor c = db.query(getTableName(), COLUMN_FUID.getColumnName() + " = ?", new String[] { String.valueOf(fuid) }, null);
		try {
			return c.moveToFirst() ? valueOfRow(c) : null;
		} finally {
			c.close();
		}
	}
}
