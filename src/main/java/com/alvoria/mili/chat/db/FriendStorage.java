/*
 * Maps Friend objects to rows of the friends table and back, on the SqliteDB handed in by
 * DBStorage. getContentValue turns a Friend into column values, filtered by a column bit mask, and
 * valueOfRow rebuilds a Friend from a cursor by fixed column index. The public read, save, delete
 * and move methods all take one ReentrantLock. The batch methods call saveFriend while already
 * holding that lock, which works because the lock is reentrant. Rows are grouped by faceid, and a
 * unique index on fuid allows only one row per friend uid.
 */
package com.alvoria.mili.chat.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.alvoria.mili.chat.db.base.SqliteDB;
import com.alvoria.mili.chat.item.Friend;
import com.alvoria.mili.chat.item.RowFriend;
import com.alvoria.mili.util.CloseUtil;
import com.alvoria.mili.chat.util.PinYinUtils;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class FriendStorage extends TableStorage<Friend> implements DBStorage.ITableSQLs {
	public static final String TABLE_NAME_FRIEND = "friends";
	public static final IColumn COLUMN_ROW_ID = new IColumn("_id", 0, "INTEGER primary key autoincrement");
	public static final IColumn COLUMN_FACEID = new IColumn("faceid", 1, "INTEGER not null");//标识放在哪个ListView中展示
	public static final IColumn COLUMN_FUID = new IColumn("fuid", 2, "INTEGER not null");
	
	public static final IColumn COLUMN_FFACEID = new IColumn("ffaceid", 3,"INTEGER not null");//标识该朋友原始分组的id
	public static final IColumn COLUMN_FFACETYPE = new IColumn("ffacetype", 4,"INTEGER not null");
	public static final IColumn COLUMN_STATUS = new IColumn("status", 5, "INTEGER not null");
	public static final IColumn COLUMN_NAME = new IColumn("fname", 6, " TEXT not null");
	public static final IColumn COLUMN_PIN_YIN = new IColumn("pin_yin", 7, " TEXT not null");
	public static final IColumn COLUMN_LOGO = new IColumn("logo", 8, "TEXT");
	public static final IColumn COLUMN_MOBILE = new IColumn("mobile", 9, "TEXT");
	public static final IColumn COLUMN_COVER = new IColumn("cover", 10, "TEXT");
	public static final IColumn COLUMN_INVITEID = new IColumn("inviteid", 11, "INTEGER");
	public static final IColumn COLUMN_INVITETYPE = new IColumn("invitetype", 12, "INTEGER");
	public static final IColumn COLUMN_GENDER = new IColumn("gender", 13, "INTEGER");
	public static final IColumn COLUMN_RESERVED = new IColumn("reserved", 14, "TEXT");
	public static final IColumn[] COLUMNS = { COLUMN_ROW_ID,
		COLUMN_FACEID,
		COLUMN_FUID, 
		COLUMN_FFACEID,
		COLUMN_FFACETYPE,
		COLUMN_STATUS,
		COLUMN_NAME,
		COLUMN_PIN_YIN,
		COLUMN_LOGO,
		COLUMN_MOBILE,
		COLUMN_COVER,
		COLUMN_INVITEID,
		COLUMN_INVITETYPE,
		COLUMN_GENDER,
		COLUMN_RESERVED
	};
	
	/**
	 * With 15 columns this is (1 << 15) - 1 = 32767, a mask with one bit for each column.
	 */
	public static final int FLAG_ALL_COLUMN = (1 << COLUMNS.length) - 1;
	
	
	/**
	 * Each FriendStorage instance has its own lock, so it only orders calls made on the same
	 * instance.
	 */
	ReentrantLock lock = new ReentrantLock();
	
	public FriendStorage(SqliteDB db) {
		super(db, TABLE_NAME_FRIEND);
	}

	@Override
	public IColumn[] getColumns() {
		return sort(COLUMNS);
	}
	
	@Override
	protected void checkValue(Friend value) {
	}

	@Override
	protected String getEqualCondition(Friend t) {
		// Matches rows by friend uid, e.g. uid 42 gives "fuid = 42".
		return COLUMN_FUID.getColumnName() + " = " + t.getUid();
	}

	@Override
	public ContentValues getContentValue(Friend value, int column) {
		ContentValues values = new ContentValues();
		// Each block runs only when the column's select flag is set in the mask. The _id column
		// has no block, so it is never written here, and the reserved block below puts no value.
		if( (COLUMN_FACEID.getSelectFlag() & column) != 0) {
			values.put(COLUMN_FACEID.getColumnName(), value.getMyfaceId());
		}
		if( (COLUMN_FUID.getSelectFlag() & column) != 0) {
			values.put(COLUMN_FUID.getColumnName(), value.getUid());
		}
		if( (COLUMN_NAME.getSelectFlag() & column) != 0) {
			values.put(COLUMN_NAME.getColumnName(), value.getName());
		}
		if( (COLUMN_PIN_YIN.getSelectFlag() & column) != 0) {
			// The stored pin_yin is always computed from the name, not taken from the Friend's own
			// pinYin.
			String pinYin = PinYinUtils.getInstance().getPinYinString(value
					.getName());
			values.put(COLUMN_PIN_YIN.getColumnName(), pinYin);
		}
		if( (COLUMN_LOGO.getSelectFlag() & column) != 0) {
			values.put(COLUMN_LOGO.getColumnName(), value.getLogo() == null ? null : value.getLogo().uri);
		}
		if( (COLUMN_COVER.getSelectFlag() & column) != 0) {
			values.put(COLUMN_COVER.getColumnName(), value.getCover() == null ? null : value.getCover().uri);
		}
		if( (COLUMN_MOBILE.getSelectFlag() & column) != 0) {
			values.put(COLUMN_MOBILE.getColumnName(), value.getMobile());
		}
		if( (COLUMN_GENDER.getSelectFlag() & column) != 0) {
			values.put(COLUMN_GENDER.getColumnName(), value.getGender().getValueInDB());
		}
		if( (COLUMN_RESERVED.getSelectFlag() & column) != 0) {
		}
		if( (COLUMN_FFACEID.getSelectFlag() & column) != 0) {
			values.put(COLUMN_FFACEID.getColumnName(), value.getFaceId());
		}
		if( (COLUMN_FFACETYPE.getSelectFlag() & column) != 0) {
			values.put(COLUMN_FFACETYPE.getColumnName(), value.getFaceType().getValueInDB());
		}
		if( (COLUMN_STATUS.getSelectFlag() & column) != 0) {
			values.put(COLUMN_STATUS.getColumnName(), value.getStatus().getValueInDB());
		}
		if((COLUMN_INVITEID.getSelectFlag() & column) != 0){
			values.put(COLUMN_INVITEID.getColumnName(), value.getInviteId());
		}
		if((COLUMN_INVITETYPE.getSelectFlag() & column) != 0){
			values.put(COLUMN_INVITETYPE.getColumnName(), value.getInviteType());
		}
		return values;
	}

	@Override
	public Friend valueOfRow(Cursor cursor) {
		// Reads by each column's fixed index, so the cursor must return columns in COLUMNS order,
		// e.g. fuid at index 2. The reserved column is not read.
		Friend friend = new Friend();
		friend.setFaceId(cursor.getInt(COLUMN_FFACEID.getIndex()));
		friend.setUid(cursor.getInt(COLUMN_FUID.getIndex()));
		friend.setName(cursor.getString(COLUMN_NAME.getIndex()));
		friend.setPinYin(cursor.getString(COLUMN_PIN_YIN.getIndex()));
		friend.setLogo(cursor.getString(COLUMN_LOGO.getIndex()));
		friend.setMobile(cursor.getString(COLUMN_MOBILE.getIndex()));
		friend.setCover(cursor.getString(COLUMN_COVER.getIndex()));
		friend.setGender(cursor.getInt(COLUMN_GENDER.getIndex()));		
		friend.setMyfaceId(cursor.getInt(COLUMN_FACEID.getIndex()));
		friend.setFaceType(cursor.getInt(COLUMN_FFACETYPE.getIndex()));
		friend.setStatus(Friend.FriendStatus.valueOf(cursor.getInt(COLUMN_STATUS.getIndex())));
		friend.setInviteId(cursor.getInt(COLUMN_INVITEID.getIndex()));
		friend.setInviteType(cursor.getInt(COLUMN_INVITETYPE.getIndex()));
		return friend;
	}

	@Override
	public String[] getCreateTableSQLs() {
		String[] saSQL = new String[3];
		saSQL[0] = getCreateTableSQL(getTableName(), getColumns());
		// The unique index on fuid means one friend uid can hold only one row across all faceid
		// groups.
		saSQL[1]  = "CREATE UNIQUE INDEX IF NOT EXISTS  serverFriendIdIndex ON " + getTableName()
				+" ( "+COLUMN_FUID.getColumnName()
				+" )";
		// This second index covers fname, not pin_yin.
		saSQL[2]  = "CREATE INDEX IF NOT EXISTS  serverFriendPyIndex ON " + getTableName()
				+" ( "+COLUMN_NAME.getColumnName()
				+" )";
		return saSQL;
	}

	@Override
	public String[] getDropTableSQLs() {
		String[] saSQL = new String[1];
		saSQL[0] = "DROP TABLE IF EXISTS " + getTableName();
		return saSQL;
	}

	public void saveFriend(Friend frd) {
		try{
			lock.lock();
			insertOrUpdateValue(frd);
		}
		finally{
			lock.unlock();
		}
	}

	/**
	 * Returns null rather than an empty list when the cursor is null or has no rows.
	 */
	public ArrayList<Friend> getAllFriend(int face_id) {
		try{
			lock.lock();
			ArrayList<Friend> list = null;
			Cursor c = db.query(getTableName(),  COLUMN_FACEID.getColumnName() + " = " + face_id, null, null);
			try{
				if(c != null && c.getCount() >0){
					list = new ArrayList<Friend>();
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						list.add(valueOfRow(c));
					}
				}
			}
			finally{
				CloseUtil.close(c);
			}
			return list;
		}
		finally{
			lock.unlock();
		}
	}
	
	//获得所有朋友列表
	public ArrayList<RowFriend> getAllRowFriends(int face_id){
		try{
			lock.lock();
			ArrayList<RowFriend> list = new ArrayList<RowFriend>();
			Cursor c = db.query(getTableName(),  COLUMN_FACEID.getColumnName() + " = " + face_id, null, COLUMN_PIN_YIN.getColumnName()+" ASC");
			try{
				if(c != null){
					for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
						RowFriend rowfrd = new RowFriend();
						Friend item = valueOfRow(c);
						rowfrd.id = String.valueOf(item.getUid());
						rowfrd.headImage = item.getLogo();
						rowfrd.name = item.getName();
						rowfrd.pinYin=item.getPinYin();
						rowfrd.type = RowFriend.FriendType.FRD_FRIEND;
						rowfrd.gender=item.getGender();
						list.add(rowfrd);
					}
				}
			}
			finally{
				CloseUtil.close(c);
			}
			return list;
		}
		finally{
			lock.unlock();
		}
	}
	
	/**
	 * Takes no lock itself, so it must only be called while the lock is held, as saveFriendList
	 * does.
	 */
	private void deleteFriendList(int face_id) {
		db.delete(getTableName(), COLUMN_FACEID.getColumnName() + "=? ", new String[]{String.valueOf(face_id)});
	}
	
	public int deleteFriend(int uid) {
		// A uid of -1 is treated as "no friend": nothing is deleted and 0 is returned. Otherwise
		// the result is db.delete's count of removed rows.
		if(-1 == uid){
			return 0;
		}
		try{
			lock.lock();
			return db.delete(getTableName(), COLUMN_FUID.getColumnName() +" = ?", new String[]{String.valueOf(uid)});
		}
		finally{
			lock.unlock();
		}
	}

	public void saveFriendList(int face_id, ArrayList<Friend> list) {
		try{
			lock.lock();
			// Every row of the group is removed first, so friends missing from the list leave the
			// group. A null list throws only after this delete has already run.
			deleteFriendList(face_id);
			for(Friend frd : list){
				// Overwrites faceid on the caller's Friend objects before each one is saved.
				frd.setMyfaceId(face_id);
				saveFriend(frd);
			}
		}
		finally{
			lock.unlock();
		}
	}
	
	public void moveFriend2Face(Friend frd,int target_face_id){
		try{
			lock.lock();
			// Because the row is matched by fuid, saving with a new faceid moves the friend's
			// single row to the target group instead of adding a copy.
			frd.setMyfaceId(target_face_id);
			saveFriend(frd);
		}
		finally{
			lock.unlock();
		}
	}
}
