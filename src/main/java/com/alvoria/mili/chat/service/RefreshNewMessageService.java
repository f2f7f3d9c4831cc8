/*
 * Runs as a started Android service whose background thread repeatedly fetches new chat messages,
 * stores them through DBStorage and reports their read status back to the server. Each pass
 * long-polls with the held PollingLoginInfo, or falls back to a plain chat-list request when none
 * is held. A -1003 result clears that info, and whenever it is null the thread requests fresh
 * polling info before sleeping. Every engine call uses the static sInstance as its context.
 * onStartCommand flags any running thread to stop and starts a new one, and onDestroy flags the
 * thread and clears sInstance.
 */
package com.alvoria.mili.chat.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.alvoria.mili.chat.chatting.engine.ChatMessage;
import com.alvoria.mili.chat.chatting.engine.EngineGetChatList;
import com.alvoria.mili.chat.chatting.engine.EngineGetPollingInfo;
import com.alvoria.mili.chat.chatting.engine.EnginePolling;
import com.alvoria.mili.chat.chatting.engine.EngineSetMessageStatus;
import com.alvoria.mili.chat.chatting.engine.MessageCenter;
import com.alvoria.mili.chat.chatting.engine.MessageThread;
import com.alvoria.mili.chat.commen.KXResponse;
import com.alvoria.mili.chat.commen.UserManager;
import com.alvoria.mili.chat.db.DBStorage;
import com.alvoria.mili.commons.logutils.KXLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 正在运行的Service
 */
public class RefreshNewMessageService extends Service {
	/**
	 * 轮询间隔
	 */
	private static final int SLEEP_INTERVAL = 5000;

	private static final String TAG = RefreshNewMessageService.class.getName();

	long lastSendTime;

	long lastSendUGCTime;

	/**
	 * lastCheckTime starts at the creation time and is refreshed after a successful poll or any
	 * chat-list result other than -1003.
	 */
	long lastCheckTime;

	/**
	 * 消息登录信息
	 */
	MessageThread.PollingLoginInfo msgLoginInfo;

	/**
	 * 线程变量
	 */
	private RefreshNewMessageThread mThread = null;

	/**
	 * 本Service实例
	 */
	private static RefreshNewMessageService sInstance = null;

	/**
	 * 获取本Service实例
	 */
	public static RefreshNewMessageService getInstance() {
		// Null before onCreate and after onDestroy.
		return sInstance;
	}

	/**
	 * Always true, so every loop pass queries the server.
	 */
	private boolean isNeedQuery() {
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set before any thread starts, because every engine's init receives sInstance as its
		// context.
		sInstance = this;
		lastSendTime = System.currentTimeMillis();
		lastSendUGCTime = lastSendTime;
		lastCheckTime = lastSendTime;
	}

	@Override
	public void onDestroy() {
		if (mThread != null) {
			// The thread reads this volatile flag only at the top of its loop, so it exits after
			// finishing its current pass and sleep.
			mThread.mStopFlag = true;
			mThread = null;
		}
		sInstance = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int i = super.onStartCommand(intent, flags, startId);
		// A repeated start replaces the worker; the old one stops at its next loop check instead
		// of being interrupted.
		if (mThread != null)
			mThread.mStopFlag = true;
		mThread = new RefreshNewMessageThread();
		mThread.start();
		KXLog.d("TEST", "SERVICE START");
		return i;
	}

	private class RefreshNewMessageThread extends Thread {
		public volatile boolean mStopFlag = false;
		/**
		 * Offset sent to EngineGetChatList; it starts at "0" and is updated after each successful
		 * list fetch.
		 */
		private String unreadMsgStart = "0";

		/**
		 * 注册新的消息状态回馈
		 * 
		 * @param status
		 *            消息状态
		 * @param list
		 *            消息列表
		 * @return true - 成功
		 */
		private boolean setMessageStatus(int status, List<ChatMessage> list) {
			// Null or empty lists return false without a request; otherwise true only when the
			// server's resultCode is 1.
			boolean bo = false;
			if (list != null && !list.isEmpty()) {
				ArrayList<ChatMessage> dataList = new ArrayList<ChatMessage>(list);
				EngineSetMessageStatus engine = new EngineSetMessageStatus();
				engine.setRequestParameters(status, dataList);
				engine.init(sInstance, engine.getRequestParameter());
				KXResponse response = engine.execSync();
				if (response.resultCode == 1) {
					bo = true;
				}
			}
			return bo;
		}
		/**
		 * 根据当前的所有的消息列表(新消息） 分门别类注册消息状态
		 * 
		 * @param allMsgList
		 *            当前所有的消息列表
		 * @return true - 成功
		 */
		private boolean setMessageStatus(List<ChatMessage> allMsgList) {
			// Null or empty input gives false.
			boolean bo = false;
			if (allMsgList != null && !allMsgList.isEmpty()) {
				bo = true;
				try {

					// Messages from the uid currently being chatted with get status 3, all others
					// status 2. Messages with a null user are skipped.
					long activeUid = MessageCenter.getChattingUid();
					List<ChatMessage> allMsgList_arrayList = new ArrayList<ChatMessage>(allMsgList);
					List<ChatMessage> active_msg_list = new ArrayList<ChatMessage>(allMsgList.size());
					List<ChatMessage> passive_msg_list = new ArrayList<ChatMessage>(allMsgList.size());
					for (int i = 0; i < allMsgList_arrayList.size(); i++) {
						ChatMessage msg = allMsgList_arrayList.get(i);
						if (msg != null && msg.user != null) {
							if (activeUid == msg.user.getUid()) {
								active_msg_list.add(msg);
								msg.status = 3;
							}
							else {
								passive_msg_list.add(msg);
								msg.status = 2;
							}
						}
					}
					if (!active_msg_list.isEmpty()) {
						bo = setMessageStatus(3, active_msg_list);
					}
					if (!passive_msg_list.isEmpty()) {
						// Short-circuits: if the status-3 request failed, the status-2 request is
						// never sent. The caller then skips the second save, although the objects'
						// status fields were already changed.
						bo = bo && setMessageStatus(2, passive_msg_list);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}

			}
			return bo;
		}

		/**
		 * The boolean result is ignored by run; success is seen only through msgLoginInfo becoming
		 * non-null.
		 */
		private boolean getPollingInfo() {
			boolean bo = false;
			EngineGetPollingInfo en = new EngineGetPollingInfo();
			en.init(sInstance, en.getRequestParameter());
			KXResponse response = en.execSync();
			if (response.resultCode == 1) {
				if (response.getResultList() != null && response.getResultList().size() > 0) {
					msgLoginInfo = (MessageThread.PollingLoginInfo) response.getResultList().get(0);
					bo = true;
				}

			}
			return bo;
		}
		/**
		 * Returns true only on -1003, the re-login signal; success returns false but swaps in the
		 * loginInfo from the response for the next poll.
		 */
		private boolean getPolling() {
			boolean bo = false;
			if (msgLoginInfo != null) {
				EnginePolling en = new EnginePolling();
				en.setRequestParameters(msgLoginInfo);
				en.init(sInstance, en.getRequestParameter());
				KXResponse response = en.execSync();
				if (KXResponse.isSucceed(response)) {
					if (response.getResultList() != null && response.getResultList().size() > 0) {
						MessageThread thread = (MessageThread) response.getResultList().get(0);
						if (thread != null) {
							msgLoginInfo = thread.loginInfo;
							// Messages are saved once on arrival, then saved again with both flags
							// false only after the server accepted their new status.
							DBStorage.getMessageStorage().saveMessages(thread.msgList, true,true);
							// 注册新的消息状态回馈
							if (thread.msgList != null) {
								boolean boStatus = setMessageStatus(thread.msgList);
								if (boStatus) {
									// 更换消息状态
									DBStorage.getMessageStorage().saveMessages(thread.msgList, false,false);
								}
							}
						}
					}
					long time = System.currentTimeMillis();
					lastCheckTime = time;
				}
				// 重新登录消息
				else if (response.resultCode == -1003) {
					bo = true;
				}
			}

			return bo;
		}

		/**
		 * Fetches up to 100 messages from unreadMsgStart. On success it adopts the returned
		 * loginInfo, so the next pass long-polls instead.
		 */
		private boolean getMessageByNormal() {
			EngineGetChatList engine = new EngineGetChatList();
			engine.setRequestParameters(unreadMsgStart, "100");
			engine.init(sInstance, engine.getRequestParameter());
			KXResponse response = engine.execSync();
			if (response.resultCode == 1) {
				MessageThread thread = (MessageThread) response.getResultList().get(0);
				msgLoginInfo = thread.loginInfo;

				DBStorage.getMessageStorage().saveMessages(thread.msgList, true,true);
				if (thread.msgList != null) {
					boolean boStatus = setMessageStatus(thread.msgList);
					if (boStatus) {
						DBStorage.getMessageStorage().saveMessages(thread.msgList, false,false);
					}
					// For example, 37 returned messages make the next request start at "37".
					unreadMsgStart = String.valueOf(thread.msgList.size());
				}
			}
			// 重新登录消息
			else if (response.resultCode == -1003) {
				return true;
			}
			long time = System.currentTimeMillis();
			lastCheckTime = time;
			return false;
		}

		@Override
		public void run() {
			KXLog.d("TEST", "run");
			while (!this.mStopFlag) {
				boolean reloginPolling = false;
				boolean error = false;
				try {
					if (UserManager.getLoginedUser() == null) {
						break;
					}
					if (isNeedQuery()) {
						// Trace: first pass, msgLoginInfo is null, so getMessageByNormal sets it
						// and later passes poll. A -1003 from either call nulls it, and
						// getPollingInfo below refetches it in the same pass.
						if (msgLoginInfo != null) {
							reloginPolling = getPolling();
							if (reloginPolling) {
								msgLoginInfo = null;
							}
						}
						else {
							reloginPolling = getMessageByNormal();
							if (reloginPolling) {
								msgLoginInfo = null;
							}
						}
					}

					if (msgLoginInfo == null) {
						getPollingInfo();
					}
				}
				catch (Exception e) {
					KXLog.e(TAG, "cycled get msgs", e);
					error = true;
				}
				try {
					if (error) {
						// Backs off 300000 ms, five minutes, after an exception, instead of the
						// normal 5 s.
						sleep(300000);
					}
					else {
						sleep(SLEEP_INTERVAL);
					}
				}
				catch (InterruptedException localInterruptedException) {
					// An interrupt is only logged; the loop ends only through mStopFlag or when no
					// user is logged in.
					KXLog.e(TAG, "cycled get msgs", localInterruptedException);
				}

			}
		}
	}
}
