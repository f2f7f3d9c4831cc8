package com.alvoria.mili.chat.chatting.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.alvoria.mili.chat.db.DBStorage;
import com.alvoria.mili.chat.item.ItemUserPolling;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MessageCenter {
	public static class HandlerWrapper {
		NoticeType   key;
		WeakReference<Handler> wr;
		public HandlerWrapper(NoticeType key, Handler h) {
			this.key = key;
			wr = new WeakReference<Handler>(h);
		}
	}	
	public static class TimeDiff
	{
		long diffTime;
		long lastUpdateTime;
		boolean isLocalTimeValid = false;
		
		public long getDiffTime() {
			return diffTime;
		}
		
		// valid only if the local clock was ahead of the server and the update is less than ten minutes old
		public boolean isDataValid() {
			return isLocalTimeValid ? System.currentTimeMillis() - lastUpdateTime < 600000L : false;
		}
		
		public void updateDiff(long serverTime) {
			lastUpdateTime = System.currentTimeMillis();
			if(lastUpdateTime > serverTime)
			{
				isLocalTimeValid = true;
				diffTime = 0L;
			}else
			{
				isLocalTimeValid = false;
				diffTime = lastUpdateTime - (10000L + serverTime);
			}
		}
	}
	
	public static class NewActionInfo
	{
		public long lastActionId;
		public int num;
		public int faceid;
		public static NewActionInfo parse(JSONObject data)
		{
			NewActionInfo info = new NewActionInfo();
			info.lastActionId = data.optLong("lastActionId");
			info.num = data.optInt("num");
			info.faceid = data.optInt("faceid");
			return info;
		}
	}
	public static class UnreadInfo
	{
		public long latestid;
		public int srcUnread;
		public int srcMessage;
		public int unread;
		public int request;
		public int notice;
		public int comment;
		public int message;
		public ArrayList<ItemUserPolling> unreadPolling = new ArrayList<ItemUserPolling>();
		public static UnreadInfo parse(JSONObject obj)
		{
			if(obj == null)
				return null;
			UnreadInfo unread =  new UnreadInfo();
			unread.latestid = obj.optLong("latestid");
			unread.unread =  obj.optInt("unread");
			unread.request =  obj.optInt("request");
			unread.notice =  obj.optInt("notice");
			unread.comment =  obj.optInt("comment");
			unread.message =  obj.optInt("message");
			return unread;
		}
		public int getCountOf(int category)
		{
			synchronized (unreadPolling) {
				int count = 0;
				if(unreadPolling != null)
				{
					for(ItemUserPolling item : unreadPolling)
					{
						if(item.type == 0)
						{
							count ++;
						}
					}
				}
				return count;
			}
		}
	}
	
	public static class ForeBackgroundMode
	{
		public final static int QUERY_MODE_NORMAL = 0;
		public final static int QUERY_MODE_CHATTING = 1;
		public final static int QUERY_MODE_BG = 2;
		
		int currentMode = QUERY_MODE_NORMAL;
		long setModeTime;
	}
	public enum NoticeType{
		private_msg(100),
		unread_num(101),
		unread_action_num(102);
		
		public int msgWhat;
		private NoticeType(int msgWhat){this.msgWhat = msgWhat;}
	}
	
	List<HandlerWrapper> primateMsgListeners = new ArrayList<MessageCenter.HandlerWrapper>();
	public TimeDiff timeDiff = new TimeDiff();
	ForeBackgroundMode mode = new ForeBackgroundMode();
	private static MessageCenter mc = new MessageCenter(); 
	public static MessageCenter getInstance(){
		return mc;
	}
	public static MessageCenter getInstance(Context act){
		return mc;
	}
	
	private static long sChattingUid = 0;
	private MessageCenter(){}
	public static long getChattingUid() {
		return sChattingUid;
	}
	public static void setChattingUid(long sChattingUid) {
		MessageCenter.sChattingUid = sChattingUid;
	}
	private void showNotification(int num) {
		
	}
	public boolean addHandler(NoticeType type, Handler p){
		
		synchronized (primateMsgListeners) {
			boolean contain = false;
			for(int i = primateMsgListeners.size()-1;i>=0;i--)
			{
				HandlerWrapper hw = primateMsgListeners.get(i);
				if(hw.wr.get() == null)
				{
					primateMsgListeners.remove(i);
					continue;
				}
				if(hw.key.equals(type) && p == hw.wr.get())
				{
					contain = true;
				}
			}
			if(contain)
				return true;
			else
				return primateMsgListeners.add(new HandlerWrapper(type, p));
		}
	}
	public void fireMessage(NoticeType type)
	{
		synchronized (primateMsgListeners) {
			for(HandlerWrapper hw : primateMsgListeners)
			{
				if(hw == null)
					continue;
				try {
					Handler h = hw.wr.get();
					if(h != null && type.equals(hw.key))
					{
						Message m = Message.obtain();
						m.what = type.msgWhat;
						h.sendMessage(m);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	public int getCurrentMode() {
		return mode.currentMode;
	}
	public NewActionInfo getLastAction(){
		return newActionInfo;
	}
	public long getSetModeTime() {
		return mode.setModeTime;
	}
	public UnreadInfo getUnreadInfo() {
		return unreadInfo;
	}
	public int getUnreadNum() {
		UnreadInfo all = getUnreadInfo();
		int allCount = 0;
		if(all == null)
		{
			allCount = 0;
		}else
		{
			allCount = all.unread;
			
		}
		return allCount;
	}
	public boolean removeHandler(Handler h) {
		synchronized (primateMsgListeners) {
			for(int i = primateMsgListeners.size()-1;i>=0;i--)
			{
				HandlerWrapper hw = primateMsgListeners.get(i);
				if(hw.wr.get() == null || hw.wr.get() == h)
				{
					primateMsgListeners.remove(i);
				}
			}
		}
		return true;
	}
	public void setBackgroundMode() {
		mode.currentMode = ForeBackgroundMode.QUERY_MODE_BG;
		mode.setModeTime = System.currentTimeMillis();
	}
	public void setChattingMode() {
		mode.currentMode = ForeBackgroundMode.QUERY_MODE_CHATTING;
		mode.setModeTime = System.currentTimeMillis();
		
	}
	public UnreadInfo unreadInfo = null;
	public void setFaceUnreadInfoByMsgPolling(int faceid,UnreadInfo unread) {
		boolean changeInfo = false;
		if(unreadInfo == null)
		{
			unreadInfo = unread;
			if(unread.unread > 0)
			{
				changeInfo = true;
			}	
		}else{
			int primateLetterNum = DBStorage.getMessageListStorage().calcUnReadMessageNum(faceid);
			if(unreadInfo.request != unread.request || unreadInfo.notice != unread.notice 
					|| unreadInfo.comment != unread.comment || unreadInfo.message != primateLetterNum)
				changeInfo = true;
			unreadInfo.request = unread.request;
			unreadInfo.notice = unread.notice;
			unreadInfo.comment = unread.comment;
			unreadInfo.message = primateLetterNum;
			unreadInfo.srcMessage = unread.message;
			unreadInfo.srcUnread = unread.unread;
			unreadInfo.unread = unreadInfo.request+unreadInfo.notice+unreadInfo.comment+unreadInfo.message;
			if(unreadInfo != null)
			{
				unreadInfo.unreadPolling.addAll(unread.unreadPolling);
				int removeCount = unreadInfo.unreadPolling.size() - unread.unread;
				if(removeCount <= 0)
					removeCount = 0;
				for(int i=0;i<removeCount;i++)
				{
					unreadInfo.unreadPolling.remove(0);
					changeInfo = true;
				}
			}
		}
		if(changeInfo)
		{
			if(unreadInfo.unread > 0)
				showNotification(unreadInfo.unread);
			fireMessage(NoticeType.unread_num);
		}
	}
	public void setForegroundMode() {
		mode.currentMode = ForeBackgroundMode.QUERY_MODE_NORMAL;
		mode.setModeTime = System.currentTimeMillis();
	}
	public NewActionInfo newActionInfo = null;
	public void setLastActionId(int faceid, long lastActionId) {
		if(newActionInfo == null)
		{
			newActionInfo = new NewActionInfo();
		}
		newActionInfo.lastActionId = lastActionId;
	}
	public void setLastActionId(int faceid, NewActionInfo actionInfo) {
		newActionInfo = actionInfo;
		if(newActionInfo.num > 0)
		{
			fireMessage(NoticeType.unread_action_num);
		}
	}
	public void updateUnreadInfo(UnreadInfo unread) {
		unreadInfo = unread;
	}

}
