/*
 * Shows the private-message conversations, one row per friend with its latest message, newest
 * first. On the first resume it checks the local list store: if that store is empty,
 * downloadChatList fetches all contacts and their messages over HTTP, writes them to the local
 * stores in a background task and fills the list. Otherwise getData asks the private-message
 * engine for rows, and updateDataList merges and sorts them. A private_msg notice, a return from a
 * chat screen and each later resume reload rows. A long press deletes a conversation after
 * confirmation, and a tap opens the chat with that friend.
 */
package com.alvoria.mili.chat.chatting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvoria.mili.R;
import com.alvoria.mili.chat.chatting.engine.ChatMessage;
import com.alvoria.mili.chat.chatting.engine.EngineGetPrimateMsgList;
import com.alvoria.mili.chat.chatting.engine.MessageCenter;
import com.alvoria.mili.chat.commen.IKXDataEngine;
import com.alvoria.mili.chat.commen.KXDataEngine;
import com.alvoria.mili.chat.commen.KXDownloadPicActivity;
import com.alvoria.mili.chat.commen.KXHttpRequestAsynTask;
import com.alvoria.mili.chat.commen.KXResponse;
import com.alvoria.mili.chat.commen.KxAsyncTask;
import com.alvoria.mili.chat.commen.UserManager;
import com.alvoria.mili.chat.db.DBStorage;
import com.alvoria.mili.chat.item.Actor;
import com.alvoria.mili.chat.item.Friend;
import com.alvoria.mili.chat.item.KxDataList;
import com.alvoria.mili.chat.item.MessageListItem;
import com.alvoria.mili.chat.item.User;
import com.alvoria.mili.chat.network.HttpConnection;
import com.alvoria.mili.chat.service.RefreshNewMessageService;
import com.alvoria.mili.chat.taskqueue.QueueManager;
import com.alvoria.mili.chat.view.FooterView;
import com.alvoria.mili.chat.view.PullToRefreshListView;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.view.CustomToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityChatList extends KXDownloadPicActivity implements AdapterView.OnItemClickListener,
		PullToRefreshListView.OnRefreshListener
{
	public static final String					TAG							= "ActivityMessageMain";
	private PullToRefreshListView				listView;
	private MessageListItemAdapter				adapterMsgListItem;
	private FooterView							footer;
	private View								progressView;
	/**
	 * Intent extra key: startActivtiy writes the tab index under it, and dealInputParameters reads
	 * it back with -1 as the default.
	 */
	static final String							TAB_START_INDEX				= "tab_start_index";

	public KXHttpRequestAsynTask<?>				execByAsynTask;
	KxHandler									updateTaskStatusHandler		= new KxHandler();
	protected KXHttpRequestAsynTask<?>			getDataTask;
	/**
	 * Backing list shared with the adapter; the paths here that change it call
	 * notifyDataSetChanged right after.
	 */
	private final KxDataList<MessageListItem>	privateMsgList				= new KxDataList<MessageListItem>();
	/**
	 * Row last tapped in onItemClick; handleResult uses its friend uid to refresh that row when
	 * the chat screen returns.
	 */
	MessageListItem								selectItem;
	/**
	 * Sent as the first request parameter by getDataEngine; it stays 0 unless set elsewhere.
	 */
	int											myFaceid					= 0;
	int											startedTabIndex				= -1;

	MessageCenter.UnreadInfo					unreadInfo					= null;
	/**
	 * True only when onCreate started RefreshNewMessageService itself, so onDestroy stops the
	 * service only in that case.
	 */
	private boolean								service_activator			= false;
	/**
	 * Stays true until the first download finishes or the store is found non-empty; while it is
	 * true, private_msg notices do not reload rows.
	 */
	private boolean								_databaseEmpty				= true;
	static final int							REQ_CODE_CHATTING			= 101;
	/**
	 * These three views stay null unless the layout contains the center progress container.
	 */
	private View								lytProgress;
	protected TextView							tvNodata;
	protected View								lytCenterProgressEmptyText;

	/**
	 * Registered with MessageCenter for private_msg notices in onCreate and removed in onDestroy:
	 * a new or sent message reloads the rows from the local store (unless the first download is
	 * still to come). Returning false lets the Handler's own handleMessage run as well.
	 */
	protected Handler							handler						= new Handler(
																					new Handler.Callback() {
																						@Override
																						public boolean handleMessage(
																								Message msg)
																						{
																							if (msg.what == MessageCenter.NoticeType.private_msg.msgWhat)
																							{
																								if (!_databaseEmpty)
																								{
																									getFirstPageData();
																								}
																							}
																							return false;
																						}
																					});

	/**
	 * Used when the local list store is empty: fetches every contact with its messages, stores
	 * each message, and builds one row per contact.
	 */
	private void downloadChatList()
	{
		showCenterProgress();

		String url = "/message/contacts.json?&";
		url += "accessToken=";
		Global.getSharedInstance().multiRequest.send(url, new HttpQueueListener()
		{

			@Override
			public void http_upload_progress(int position, int bodySize, HttpParameter parameter)
			{

			}

			@Override
			public void http_download_progress(int position, int bodySize, HttpParameter parameter)
			{

			}

			@Override
			public void http_callback(HttpQueue queue, HttpResult result,
					HttpParameter parameter, int position)
			{
				// Any ret other than 0, including a missing key (default -100), only hides the
				// spinner and leaves the list as it was.
				if (JsonHelper.getIntForKey(result.hjson, "ret", -100) != 0)
				{
					hideCenterProgress();
					return;
				}

				try
				{
					// JSON parsing and all database writes run in doInBackground. Only the list
					// replacement and adapter refresh run on the UI thread.
					final JSONObject root = new JSONObject(result.hjson.toString());
					// The task reads the captured root directly; the argument given to execute is
					// not used.
					new AsyncTask<JSONObject, Integer, Boolean>() {
						final List<MessageListItem> dataList = new ArrayList<MessageListItem>();

						@Override
						protected Boolean doInBackground(JSONObject... params)
						{

							JSONArray array = root.optJSONObject("data").optJSONArray("list");
							int size = array.length();
							// 上传任务编号在所有会话的消息中连续递增
							int taskId = 0;
							for (int i = 0; i < size; i++)
							{
								MessageListItem item = null;
								final JSONObject object = array.optJSONObject(i);
								JSONArray message = object.optJSONArray("list");
								// Each contact's user object becomes one Friend, shared by all of
								// that contact's messages and by its row.
								Actor actor = Actor.parse(object.optJSONObject("user"));
								Friend friend = new Friend();
								friend.setUid(actor.getUid());
								friend.setName(actor.getName());
								friend.setGender(actor.getGender());

								friend.setLogo(actor.getLogo().uri);
								friend.setPinYin(actor.getPinYin());

								for (int j = 0; j < message.length(); j++)
								{
									final JSONObject b = message.optJSONObject(j);
									JSONObject o = b.optJSONObject("content");
									int type = o.optInt("type");
									ChatMessage.Message bb = ChatMessage.Message.parse(b);
									ChatMessage chat = new ChatMessage();
									chat.ctime = bb.createTime;
									chat.id = bb.id;
									chat.msg = bb;
									chat.uploadTaskID = ++taskId;
									chat.user = friend;
									chat.isFromFriend = b.optLong("user_id") == Global
											.getSharedInstance().getAccount().getUid() ? true : false;
									// Status is 3 when isFromFriend is true and 2 otherwise, and
									// the row copies the same value.
									if (chat.isFromFriend)
									{
										chat.status = 3;
									}
									else
									{
										chat.status = 2;
									}

									// Every message is written to the message store, whether or
									// not it becomes the row.
									DBStorage.getMessageStorage().saveMessage(chat, false);
									// Only the first message whose type is not 100 becomes the row
									// and is saved to the list store, so a contact whose messages
									// are all type 100 gets no row. Example: types [100, 1, 1]
									// make the second message the row.
									if (item == null && type != 100)
									{
										DBStorage.getMessageListStorage().save(chat, false);
										item = new MessageListItem();

										item.messageContent = chat.msg.getMessageContent();
										item.user = friend;
										item.isFromFriend = chat.isFromFriend;
										item.status = chat.status;
										item.unreadCount = 0;
										item.mtime = chat.ctime;
										dataList.add(item);
									}
								}
							}
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result)
						{
							// Runs on the UI thread: replaces the rows with the downloaded ones,
							// using the list size as the total.
							privateMsgList.setItemList(dataList.size(), dataList, true);
							adapterMsgListItem.notifyDataSetChanged();
							hideCenterProgress();
							// From here on, private_msg notices reload rows from the store.
							_databaseEmpty = false;
						}

					}.execute(root);

				}
				catch (Exception e)
				{

				}

			}

		}, null, 0);
	}

	/**
	 * Deletes the friend's conversation row from the list store. Returns true only when the uid is
	 * positive and at least one row was removed, so uid 0 gives false without touching the store.
	 */
	private Boolean deleteItem(long selectUid)
	{
		int result = -1;
		if (selectUid > 0)
		{
			result = DBStorage.getMessageListStorage().deleteItemByFuid(selectUid);
		}

		if (result > 0)
		{
			return true;
		}
		return false;
	}

	public static void startActivtiy(Activity act, int idx)
	{
		Intent intent = new Intent(act, ActivityChatList.class);
		intent.putExtra(ActivityChatList.TAB_START_INDEX, idx);
		act.startActivity(intent);
	}

	protected void dealInputParameters()
	{
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		startedTabIndex = bundle.getInt(TAB_START_INDEX, -1);
	}

	/**
	 * Starts one asynchronous fetch. A taskPurpose of 0 makes the response be ignored, and start
	 * picks the first page (0) or a continuation after the current last row.
	 */
	protected void getData(final int taskPurpose, int start, int count)
	{
		IKXDataEngine<?> engine = getDataEngine(start, count);
		// 如果是KXDataEngine，并且没有网络，就不再请求了
		if (engine instanceof KXDataEngine && HttpConnection.checkNetworkAvailable(getApplicationContext()) == 0)
		{
			showErrorTipBar(R.string.response_err_network);
			hideCenterProgress();
			return;
		}
		if (engine != null)
		{
			KXHttpRequestAsynTask.TaskExtraData tag = new KXHttpRequestAsynTask.TaskExtraData();
			tag.taskPurpose = taskPurpose;
			tag.start = start;
			// 开始异步获取数据
			getDataTask = engine.execByAsynTask(this, new KXDataEngine.IDealwithResult() {
				@Override
				public void onResponse(KXResponse newCircleList)
				{
					// A null response or a taskPurpose of 0 leaves the list and the spinner
					// untouched.
					if (newCircleList == null || taskPurpose == 0)
					{
						return;
					}
					try
					{
						// Result code 1 means success; an empty result still updates the list but
						// marks no more data. Any other code shows the response's error message.
						if (newCircleList.getResultCode() == 1)
						{
							ArrayList<?> oj = (ArrayList<?>) newCircleList.getResultList();
							if (oj.size() == 0)
							{
								updateDataList(newCircleList);
								setStateOnFetchFinished(false);
							}
							else
							{
								updateDataList(newCircleList);
								setStateOnFetchFinished(true);
							}
						}
						else
						{
							showErrorTipBar(newCircleList.getErrorMessage());
							setStateOnFetchFinished(false);
						}

					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}

				@Override
				public void onCancleTask()
				{
				}
			}, tag);
		}
	}

	/**
	 * Paging is keyed by time: start 0 sends createTime -1, and any later start sends the mtime of
	 * the current last row. Example: rows with mtime 300 and 200 and start 2 give createTime 200.
	 */
	public IKXDataEngine<?> getDataEngine(int start, int count)
	{
		EngineGetPrimateMsgList engine = new EngineGetPrimateMsgList();
			
		long createTime = -1;
		if (start > 0)
		{
			
			ArrayList<MessageListItem> lista = privateMsgList.getItemList();
			MessageListItem msgListItem = lista.get(lista.size() - 1);
			createTime = msgListItem.mtime;
		}

		engine.setRequestParameters(
				getMyFaceid(), createTime, count);
		return engine;
	}

	/**
	 * Reloads from the first page, asking for as many rows as the local list store holds; the
	 * spinner shows only when no rows are displayed yet.
	 */
	protected void getFirstPageData()
	{
	    
		if ((privateMsgList.getItemList()) == null || privateMsgList.getItemList().isEmpty())
		{
			showCenterProgress();
		}
		getData(1, 0,
				DBStorage.getMessageListStorage().getCount());
	}

	public FooterView getFooter()
	{
		return footer;
	}

	public ListView getListView()
	{
		return listView;
	}

	public int getMyFaceid()
	{
		return myFaceid;
	}

	public KxHandler getUploadQueueMsgHandler()
	{
		return updateTaskStatusHandler;
	}

	/**
	 * When a chat opened from onItemClick returns, re-reads that friend's row from the list store
	 * in the background and puts it back at its old index, or at the top if it was not in the
	 * list. If the store has no row for that friend, nothing changes.
	 */
	@Override
	public void handleResult(int reqCode, int retCode, Intent result)
	{
		if (reqCode == REQ_CODE_CHATTING && selectItem != null)
		{
			new KxAsyncTask<MessageListItem>()
			{
				@Override
				public MessageListItem getObject()
				{
					return DBStorage.getMessageListStorage().getItembyFuid(
							selectItem.user.getUid());
				}

				@Override
				protected void onPostExecute(MessageListItem result)
				{
					if (result == null)
					{
						return;
					}
					ArrayList<MessageListItem> listData = privateMsgList.getItemList();
					int index = -1;
					if (listData != null && result != null)
					{
						for (int i = 0; i < listData.size(); i++)
						{
							MessageListItem item = listData.get(i);
							if (item != null && item.user != null
									&& item.user.getUid() == result.user.getUid())
							{
								index = i;
								break;
							}
						}
					}

					if (index >= 0 && index < listData.size())
					{
						listData.remove(index);
					}
					else
					{
						// 找不到原来的，放最上面
						index = 0;
					}
					// Removing and then inserting at the same index keeps the row's place; for
					// example, a friend at index 3 is replaced at index 3.
					listData.add(index, result);
					adapterMsgListItem.notifyDataSetChanged();
				}

			}.execute();
		}
	}
 
	/**
	 * lytProgress and progressView are assigned together in onCreate, so the null check on one
	 * guards both; INVISIBLE keeps their space in the layout.
	 */
	protected void hideCenterProgress()
	{
		if (lytProgress != null)
		{
			lytProgress.setVisibility(View.INVISIBLE);
			progressView.setVisibility(View.INVISIBLE);
		}
	}

	protected void initTitle()
	{
		mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
		mTitleBar.setCenterText(R.string.mili_chat_title);
		mTitleBar.setTitleBarButtonClickListener(this);
	}

	/**
	 * Tells a first-page response from a continuation by its ctime request parameter being the
	 * string "-1". updateDataList passes the answer to setItemList and uses it to pick the scroll
	 * position.
	 */
	public boolean isFirstPageData(KXResponse<?> response)
	{
		String ctime = (String) response.getRequestParameters().get("ctime");
		return "-1".equals(ctime);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_main);
        // ADJUST_PAN together with STATE_HIDDEN keeps the keyboard closed on entry and pans the
        // window instead of resizing it.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN|WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		User user = getUserFromPreference();
		// Without a stored user the screen closes at once, and the rest of onCreate, including
		// listener registration, is skipped.
		if (user == null)
		{
			finish();
			return;
		}
		// Aligns the logged-in user and the database uid with the stored user before any storage
		// call below.
		if (UserManager.getLoginedUser() == null || UserManager.getLoginedUser().getUid() != user.getUid())
		{
			UserManager.setLoginedUser(user);
		}
		if (DBStorage.getUid() != user.getUid())
		{
			DBStorage.setUid(user.getUid());
		}

		QueueManager.getInstance().setContext(getApplicationContext());

		// Starts the refresh service only when no instance exists, and records that this screen
		// started it.
		if (RefreshNewMessageService.getInstance() == null)
		{
			service_activator = true;
			Intent msgservice = new Intent(getApplicationContext(), RefreshNewMessageService.class);
			this.startService(msgservice);
		}

		initTitle();

		listView = (PullToRefreshListView) findViewById(R.id.lv_result);
		View newLayout = this.getLayoutInflater().inflate(R.layout.news_list_footer,
				null);

		footer = new FooterView(newLayout);
		listView.setOnRefreshListener(this);
		listView.setTextPullToRefresh(getResources().getString(R.string.release_to_refresh));
		listView.setTextRefreshing(getResources().getString(R.string.release_to_refresh));
		listView.setTextReleaseToRefresh(getResources().getString(R.string.release_to_refresh));

		// The adapter shares privateMsgList, so changes to that list show after
		// notifyDataSetChanged.
		adapterMsgListItem = new MessageListItemAdapter(this, privateMsgList, null, footer, true);
		listView.setAdapter(adapterMsgListItem);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The adapter index used here is one less than the list position, while
				// onItemClick asks the list view itself for the item.
				final MessageListItem item = (MessageListItem) adapterMsgListItem.getItem(position - 1);

				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityChatList.this);
				builder.setTitle(R.string.app_name).setMessage("是否要删除这条私信?").setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								if (item != null)
								{
									long selectUid = item.user.getUid();
									// The row is removed from the adapter only after the store
									// delete reports success.
									if (deleteItem(selectUid))
									{
										adapterMsgListItem.deleteItem(selectUid);
										CustomToast.showToast("删除成功", true, false);
									}
									else
									{
										CustomToast.showToast("删除失败", false, false);
									}
								}
							}
						}).setNegativeButton("取消" , null).show();
				return true;
			}
		});
		adapterMsgListItem.notifyDataSetChanged();

		// Both registrations are paired with removals in onDestroy.
		getUploadQueueMsgHandler().addCallback(cb);
		MessageCenter.getInstance().addHandler(MessageCenter.NoticeType.private_msg, handler);

		// If the layout lacks this container, lytProgress stays null and the show and hide helpers
		// do nothing.
		lytCenterProgressEmptyText = findViewById(R.id.lyt_center_progress_and_empty);
		if (lytCenterProgressEmptyText != null)
		{
			progressView = findViewById(R.id.global_progress_bar);
			tvNodata = (TextView) findViewById(R.id.empty_view);
			lytProgress = findViewById(R.id.kx_progress_id);
			tvNodata.setVisibility(View.GONE);
			tvNodata.setText("无私信");

			hideCenterProgress();
		}
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		getUploadQueueMsgHandler().removeCallback(cb);
		MessageCenter.getInstance().removeHandler(handler);
		MessageCenter.getInstance(getApplicationContext()).removeHandler(getUploadQueueMsgHandler());
		if (service_activator)
		{
			Intent msgservice = new Intent(getApplicationContext(), RefreshNewMessageService.class);
			this.stopService(msgservice);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
	{
		// The instanceof check lets only message rows through, so taps on other positions do
		// nothing.
		Object obj = listView.getItemAtPosition(position);
		if (obj != null && obj instanceof MessageListItem)
		{
			MessageListItem item = (MessageListItem) obj;
			selectItem = item;
			// handleResult acts only on REQ_CODE_CHATTING, and then refreshes selectItem's row.
			ActivityChatting.gotoMessageFinal(this, item.user.getUid(),
					item.user.getName(),
					item.user.getGender().getValueInDB(),
					item.user.getLogo() != null ? item.user.getLogo().uri : "",
					null, 0, true, REQ_CODE_CHATTING);
		}
	}
	
	@Override
	public void onLeftButtonClick()
	{
		finish();
	}

	@Override
	public void onRefresh()
	{

	}

	@Override
	protected void onResume()
	{
		super.onResume();

	    // The first resume chooses by the local store: an empty store means a full download,
	    // otherwise a first-page fetch. Every later resume does a first-page fetch.
	    if (!mIsInitialized) {
	        stateInitOnCreate();
	        _databaseEmpty = DBStorage.getMessageListStorage().empty();
	        if (_databaseEmpty)
	        {
	            downloadChatList();
	        }
	        else
	        {

	            getFirstPageData();
	        }
	    
	    } else { 
	        
	        getFirstPageData();
        }
        
	    mIsInitialized = true; 
		
		
	}

	@Override
	public void onRightButtonClick()
	{

	}

	/**
	 * The footer is always removed first, so at most one copy is attached when it is added back
	 * for isMore. When there is no more data, the error tip and the empty text are shown.
	 */
	protected void setStateOnFetchFinished(boolean isMore)
	{
		hideCenterProgress();
		listView.removeFooterView(footer.getView());
		if (isMore)
		{
			listView.addFooterView(footer.getView());
			tvNodata.setVisibility(View.GONE);
		}
		else
		{
			showErrorTipBar(getString(R.string.start_dataerr));
			tvNodata.setVisibility(View.VISIBLE);
		}

	}

	protected void showCenterProgress()
	{
		if (lytProgress != null)
		{
			lytProgress.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.VISIBLE);
		}
	}

	protected void stateInitOnCreate()
	{
		if (privateMsgList == null || privateMsgList.getItemList().size() <= 0)
		{
			showCenterProgress();
		}

	}

	/**
	 * Saves the first visible row and its pixel offset before the list changes, so a continuation
	 * page keeps the scroll position; a first page jumps to the top instead.
	 */
	protected void updateDataList(KXResponse<?> listResp)
	{
		if (listResp != null)
		{
			int index = listView.getFirstVisiblePosition();
			View startView = listView.getChildAt(0);
			int top = (startView == null) ? 0 : startView.getTop();

			if (listResp != null)
			{
				privateMsgList.setItemList(
						listResp.getTotal(),
						(List<MessageListItem>) listResp.getResultList(),
						isFirstPageData(listResp));

				// After each merge the rows are sorted again by mtime, newest first.
				Collections.sort(privateMsgList.getItemList(), comparator);
			}
			adapterMsgListItem.notifyDataSetChanged();

			if (isFirstPageData(listResp))
			{
				listView.setSelection(0);
			}
			else
			{
				listView.setSelectionFromTop(index, top);
			}
			// Ends the pull-to-refresh state in both cases.
			listView.onRefreshComplete();
		}
	}

	/**
	 * False until the first onResume has run.
	 */
	private boolean mIsInitialized = false;
    KxHandler.HandlerCallback cb = new KxHandler.HandlerCallback() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MessageCenter.NoticeType.unread_num.msgWhat) {

            }
        }
    };

    
    /**
     * Orders rows by mtime, descending. Example: with mtimes 100 and 200 compare returns 1, so the
     * item with 200 comes first; equal times return 0.
     */
    Comparator<MessageListItem> comparator = new Comparator<MessageListItem>()
    {
        @Override
        public int compare(MessageListItem item1, MessageListItem item2)
        {
           return item1.mtime < item2.mtime ? 1 : (item1.mtime > item2.mtime ? -1 : 0);
        }

    };
}
