/*
 * Shows a one-to-one chat screen for the friend passed in the launching intent, and turns user
 * actions into queued outgoing messages. Messages are read from local storage in pages. They are
 * merged into msgList, which the list adapter shows, and are kept sorted by time. Pull-to-refresh
 * asks the server for older history. Notices from MessageCenter trigger a reload of messages
 * stored since the screen opened. After each merge, two background requests run: one marks the
 * friend's messages as read, and one fetches delivery status for the user's own messages. Each
 * send method enqueues a request with QueueManager and then saves a local copy through
 * saveUploadMsg, using the id the queue returned.
 */
package com.alvoria.mili.chat.chatting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.R;
import com.alvoria.mili.activities.Setting_help;
import com.alvoria.mili.chat.chatting.engine.ChatMessage;
import com.alvoria.mili.chat.chatting.engine.ChatMessage.HiMessage;
import com.alvoria.mili.chat.chatting.engine.ChatMessage.ItemMessage;
import com.alvoria.mili.chat.chatting.engine.ChatMessage.LocationMessage;
import com.alvoria.mili.chat.chatting.engine.ChatMessage.PaintMessage;
import com.alvoria.mili.chat.chatting.engine.ChatMessage.PictureMessage;
import com.alvoria.mili.chat.chatting.engine.ChatMessage.TextMessage;
import com.alvoria.mili.chat.chatting.engine.ChatMessage.VoiceMessage;
import com.alvoria.mili.chat.chatting.engine.EngineGetMessageStatus;
import com.alvoria.mili.chat.chatting.engine.EngineSendMessage;
import com.alvoria.mili.chat.chatting.engine.EngineSetMessageStatus;
import com.alvoria.mili.chat.chatting.engine.MessageCenter;
import com.alvoria.mili.chat.chatting.engine.MessageItemAdapter;
import com.alvoria.mili.chat.commen.ISelectItem;
import com.alvoria.mili.chat.commen.KXDataEngine;
import com.alvoria.mili.chat.commen.KXDownloadPicActivity;
import com.alvoria.mili.chat.commen.KXHttpRequestAsynTask;
import com.alvoria.mili.chat.commen.KXResponse;
import com.alvoria.mili.chat.commen.KxAsyncTask;
import com.alvoria.mili.chat.commen.UserManager;
import com.alvoria.mili.chat.db.DBStorage;
import com.alvoria.mili.chat.db.MessageStorage;
import com.alvoria.mili.chat.item.Actor;
import com.alvoria.mili.chat.item.Friend;
import com.alvoria.mili.chat.item.User;
import com.alvoria.mili.chat.media.MediaRecordManager;
import com.alvoria.mili.chat.service.RefreshNewMessageService;
import com.alvoria.mili.chat.taskqueue.BizzType;
import com.alvoria.mili.chat.taskqueue.QueueManager;
import com.alvoria.mili.chat.util.FileUtil;
import com.alvoria.mili.chat.util.ImageUtil;
import com.alvoria.mili.chat.util.TextWatcherProxy;
import com.alvoria.mili.commons.richtext.RichTextUtils;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.StringUtil;
import com.alvoria.mili.util.utils;
import com.alvoria.mili.view.CountDownTextView;
import com.alvoria.mili.view.CustomToast;
import com.alvoria.mili.view.URLImageView;
import com.alvoria.view.SimpleButton;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityChatting extends KXDownloadPicActivity {
    /**
     * Peer user id; it stays -1 until onCreate copies it from the Actor in the intent, and every
     * storage query and request uses it.
     */
    private long fuid = -1;
    private Actor friend;

    /**
     * Taken from DBStorage in onCreate; the send methods and the long-press menu write through
     * this instance, while some loaders call DBStorage.getMessageStorage() directly.
     */
    private MessageStorage messageStorage;
    /**
     * Time at which onCreate ran; refreshUploadMsgs loads only messages stored after this moment.
     */
    private long entryTime;

    /**
     * Handed to the adapter by reference in onCreate, so every change here must be followed by
     * notifyDataSetChanged; index 0 holds the oldest loaded message, which history and paging use
     * as their cursor.
     */
    private final List<ChatMessage> msgList = new ArrayList<ChatMessage>();
    private MessageItemAdapter.MessageDetailItemAdapter dataAdapter;

    private ChatFooter chatFooter;

    /**
     * Built lazily on the first tap of the send-other button and reused afterwards; several
     * lifecycle and touch paths dismiss it when it is showing.
     */
    private PopupWindow mPopupView;
    /**
     * Request codes that handleResult uses to tell a drawing result from a location pick.
     */
    private static final int REQUEST_CODE_PAINT = 112233;

    private static final int REQUEST_CODE_LOCATION = 112244;

    private static final String VOICE_DURATION_TIP = "多说几句吧";
    private ClipboardManager clipboard;

    private PullToRefreshListView listView;

    /**
     * One slot shared by the first-page, next-page and upload-refresh loaders; getNextPageData
     * checks it to avoid starting a second load while one is pending or running.
     */
    KxAsyncTask<ArrayList<ChatMessage>> task;

    /**
     * Registered with MessageCenter for private_msg notices in onCreate and removed in onDestroy;
     * a matching message reloads the stored messages sent since entryTime.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            if (msg != null && msg.what == MessageCenter.NoticeType.private_msg.msgWhat || msg.what == 10002) {
                refreshUploadMsgs(entryTime);
            }

            return false;
        }
    });

    /**
     * Long-press handler passed to the adapter; it opens a per-message option dialog titled with
     * the friend's name.
     */
    ISelectItem<ChatMessage> callback = new ISelectItem<ChatMessage>() {

        @Override
        public void addSelectedItem(final ChatMessage item) {
            dismissDialog();
            if (item != null) {
                // 显示右击选项
                int items = R.array.primate_msg_options;
                // A message with status 0 gets the failure option list; the handler below relies
                // on index 2 of that list being resend.
                if (item.status == 0)
                    items = R.array.primate_msg_options_fail;
                dialog = new AlertDialog.Builder(ActivityChatting.this).setTitle(friend.getName()).setItems(items, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Option 0 copies a text message's spannable content to the clipboard; for
                        // other kinds of message it does nothing.
                        if (which == 0) {
                            if (item.msg != null && item.msg instanceof TextMessage) {
                                SpannableStringBuilder spanString =
                                        ((TextMessage) item.msg).getSpanString();
                                clipboard.setText(spanString);
                            }
                        } else {

                            // Any other option deletes the message first; only the user's own
                            // messages own a queued upload task, so only those remove it from the
                            // queue before the database row and list entry go.
                            if (!item.isFromFriend) {
                                QueueManager.getInstance().removeQueuedTask(item.uploadTaskID);
                            }
                            messageStorage.deleteMessageDetailItem(item);
                            msgList.remove(item);
                            dataAdapter.notifyDataSetChanged();

                            // Resend deletes the old entry and then sends the same content as a
                            // new message. Picture, paint and voice messages are resent only if
                            // their local file still exists; otherwise the message is just
                            // removed.
                            if (which == 2) {
                                if (item.msg != null) {
                                    if (item.msg instanceof TextMessage) {
                                        sendTextMessage(((TextMessage) item.msg).message);
                                    } else if (item.msg instanceof HiMessage) {
                                        sendHiMessage();
                                    } else if (item.msg instanceof LocationMessage) {
                                        LocationMessage lm = (LocationMessage) item.msg;
                                        sendLocationMessage(lm.x, lm.y, lm.address);
                                    } else if (item.msg instanceof PaintMessage) {
                                        PaintMessage pm = (PaintMessage) item.msg;
                                        File file = new File(pm.imgUrl);
                                        if (file != null && file.exists()) {
                                            sendPictureMessage(4,
                                                    file);
                                        }
                                    } else if (item.msg instanceof PictureMessage) {
                                        PictureMessage pm = (PictureMessage) item.msg;
                                        File file = new File(pm.imgUrl);
                                        if (file != null && file.exists()) {
                                            sendPictureMessage(2,
                                                    file);
                                        }
                                    }   else if (item.msg != null && item.msg instanceof VoiceMessage) {
                                        VoiceMessage vm = (VoiceMessage) item.msg;
                                        File file = new File(vm.filePath);
                                        if (file != null && file.exists()) {
                                            sendVoiceMessage(5,
                                                    file, vm.lastTime);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }

        }

        @Override
        public void removeSelectedItem(ChatMessage item) {

        }
    };

    /**
     * Page size for local loads; a page shorter than this marks the conversation as fully loaded.
     * For example, 20 rows returned sets isLoadedAll.
     */
    private static final int FETCH_NUM = 35;
    /**
     * Set only when this activity started RefreshNewMessageService itself, so onDestroy stops the
     * service only in that case.
     */
    private boolean service_activator = false;

    /**
     * isLoadingMore is set while a next-page load runs, and isLoadedAll once a short page arrives;
     * the scroll listener checks both before asking for more.
     */
    boolean isLoadingMore = false;

    boolean isLoadedAll = false;

    /**
     * Values for the "header_type" extra: no header, an item card built from the "json" extra, or
     * a FAQ link header.
     */
    public static final int HEADER_TYPE_NONE = 0;
    public static final int HEADER_TYPE_ITEM = 1;
    public static final int HEADER_TYPE_FAQ = 2;

    /**
     * Opens the chat with a fixed account id, display name, gender 1 and logo, using the FAQ
     * header and starting the activity without a result request.
     */
    public static final void goMessageFinalWithKefu(Context context) {
        gotoMessageFinal(context, 1879055199, "米粒客服", 1, "http://img.example/ulogo/13/5/76/1432374913057622.png",
                null, HEADER_TYPE_FAQ, false, 0);
    }

    /**
     * Packs the peer into an Actor under "request_in_intent", which onCreate reads back. The item
     * JSON string is added only when it is non-null. When forResult is true, context must be an
     * Activity, because it is cast before startActivityForResult.
     */
    public static final void gotoMessageFinal(Context context, long fuid, String name, int gender, String logo, String itemInfo, int headerType, boolean forResult, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(context, ActivityChatting.class);
        Actor user = new Actor();
        user.setUid(fuid);
        user.setGender(gender);
        user.setLogo(logo);
        user.setName(name);
        intent.putExtra("request_in_intent", user);
        if (itemInfo != null) {
            intent.putExtra("json", itemInfo);
        }
        intent.putExtra("header_type", headerType);

        if (forResult) {
            ((Activity)context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Chooses the item header only when itemInfo is non-empty, and reads the peer from jsonObj
     * with defaults: user id 0, empty nick and logo, and gender 1.
     */
    public static final void gotoMessageFinalWithJson(Context context, Object jsonObj, String itemInfo, boolean forResult, int requestCode) {
        int type = HEADER_TYPE_NONE;
        if (itemInfo != null && !TextUtils.isEmpty(itemInfo)) {
            type = HEADER_TYPE_ITEM;
        }
        gotoMessageFinal(context, JsonHelper.getLongForKey(jsonObj, "user_id", 0), JsonHelper.getStrForKey(jsonObj, "nick", ""), JsonHelper.getIntForKey(jsonObj, "gender", 1), JsonHelper.getStrForKey(jsonObj, "logo", ""), itemInfo, type, forResult, requestCode);
    }

    /**
     * Wires the input footer: text send, the popup of other message kinds, a 500 argument passed
     * to initChatEditText, and voice recording callbacks.
     */
    private void initChatFooter() {
        chatFooter = (ChatFooter) findViewById(R.id.nav_footer);
        chatFooter.setView(findViewById(R.id.footer_view));
        chatFooter.setOnClickSendButtonListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Trims the text and collapses each run of newlines into one, so "a\n\n\nb " is
                // sent as "a\nb"; whitespace-only input is not sent and the field is kept.
                String text = chatFooter.getEditViewContent().trim().replaceAll("\\n+", "\n");
                if (!TextUtils.isEmpty(text)) {
                    sendTextMessage(text);
                    chatFooter.clear();
                }
            }
        });
        chatFooter.setOnClickSendOtherButtonListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // The popup view and its five click handlers are created only once; later taps
                // reuse the same PopupWindow.
                if (mPopupView == null) {
                    View view = getLayoutInflater().inflate(R.layout.chat_popup_window, null);

                    view.findViewById(R.id.img_sayhi).setOnClickListener(
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    sendHiMessage();
                                }
                            });
                    view.findViewById(R.id.img_photo).setOnClickListener(
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    showUploadPhotoOptions(getString(R.string.app_name));
                                }
                            });

                    view.findViewById(R.id.img_paint).setOnClickListener(
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(ActivityChatting.this,
                                            PaintActivity.class);
                                    startActivityForResult(intent, REQUEST_CODE_PAINT);
                                }
                            });

                    view.findViewById(R.id.img_location).setOnClickListener(
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(ActivityChatting.this,
                                            LocationActivity.class);
                                    startActivityForResult(intent, REQUEST_CODE_LOCATION);
                                }
                            });
                    view.findViewById(R.id.img_face).setOnClickListener(
                            new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    if (chatFooter != null) {
                                        if (mPopupView != null
                                                && mPopupView.getContentView() != null)
                                            mPopupView.dismiss();
                                        chatFooter.showSmilyPanel();
                                    }
                                }
                            });
                    mPopupView = new PopupWindow(ActivityChatting.this);
                    mPopupView.setContentView(view);
                    mPopupView.setWindowLayoutMode(LayoutParams.WRAP_CONTENT,
                            LayoutParams.WRAP_CONTENT);
                    mPopupView.setBackgroundDrawable(null);

                }
                // A second tap closes the popup. Otherwise it opens anchored to the button's
                // parent, with a negative y offset equal to the drawable's height plus the
                // parent's height, so it sits above the footer. For a 40 px drawable and a 60 px
                // parent, the offset is -100.
                if (mPopupView != null && mPopupView.isShowing()) {
                    mPopupView.dismiss();
                } else {
                    Drawable dbg = getResources().getDrawable(R.drawable.msg_shortdetail_act_loc);
                    View parent = (View) v.getParent();
                    mPopupView.showAsDropDown(parent, 0, -dbg.getIntrinsicHeight()
                            - parent.getHeight());
                }

                // Runs on every tap, whether the popup opened or closed, and switches the footer
                // from voice mode back to text input.
                chatFooter.changeVoiceToInput();
            }
        });

        chatFooter.initChatEditText(500);
        chatFooter.addTextChangedListener(new TextWatcherProxy());
        chatFooter.setRecordVoiceListener(new MediaRecordManager.IAudioRecordListener() {

            @Override
            public void startRecord() {
            }

            @Override
            public void completeRecord(MediaRecordManager mrm, File file, long lastTime, String extra) {
                // Recordings whose lastTime is 1200 or less, or that have no file, are not sent;
                // the tip toast is posted with runOnUiThread so it shows on the main thread
                // whichever thread delivers the callback.
                if (file != null && lastTime > 1200) {
                    sendVoiceMessage(5, file, lastTime);
                } else {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            CustomToast.showToast(VOICE_DURATION_TIP, false, false);
                        }
                    });
                }

                // The recorder is cancelled after every completion, whether or not the message was
                // sent.
                if (mrm != null) {
                    mrm.cancel();
                }
            }

            @Override
            public void recordProgress(long duration) {
                chatFooter.setVoiceDuration(duration);
            }
        });
    }

    /**
     * Adds a header row that opens the help screen and logs the "letter_faq_touch" analytics
     * event.
     */
    private void initHeaderFaq(PullToRefreshListView view) {
        View header = View.inflate(this, R.layout.chatting_header_faq, null);
        LinearLayout layout = (LinearLayout) header.findViewById(R.id.title_bg);
        header.findViewById(R.id.content).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityChatting.this, Setting_help.class));
                MobclickAgent.onEvent(ActivityChatting.this, "letter_faq_touch");
            }
        });
        layout.setBackgroundDrawable(utils.getRepeatXDrawable(R.drawable.chat_card_title_bg));
        // Added before onCreate calls setAdapter, which ListView requires for header views on
        // older Android releases.
        view.getRefreshableView().addHeaderView(header);
    }

    /**
     * Builds an item card header from the JSON passed by the caller; missing fields show as empty
     * text or 0.
     */
    private void initHeaderItem(PullToRefreshListView view, Object jsonObj) {
        View header = View.inflate(this, R.layout.chatting_header_item, null);
        LinearLayout layout = (LinearLayout) header.findViewById(R.id.title_bg);
        layout.setBackgroundDrawable(utils.getRepeatXDrawable(R.drawable.chat_card_title_bg));

        RelativeLayout rLayout = (RelativeLayout) header.findViewById(R.id.new_product_imageView);
        URLImageView imageView = (URLImageView) rLayout.findViewById(R.id.browse_product_imageView);
        TextView name = (TextView) header.findViewById(R.id.new_name_textView);
        TextView loc = (TextView) header.findViewById(R.id.new_loc_textView);
        TextView dis = (TextView) header.findViewById(R.id.new_dis_textView);
        CountDownTextView time = (CountDownTextView) header.findViewById(R.id.new_time_textView);
        TextView price = (TextView) header.findViewById(R.id.new_money_textView);

        // On devices where isXiaoMiOne is true, the plain "origin_name" string is shown after
        // formatting; elsewhere the rich-text "name" object is bound.
        if (!MiliApplication.isXiaoMiOne()) {
            Object nameObj = JsonHelper.getJsonForKey(jsonObj, "name");
            RichTextUtils.bindTextViewWithRichJson(name, nameObj);
        } else {
            String itemName = JsonHelper.getStrForKey(jsonObj, "origin_name", "");
            itemName = StringUtil.formatChinesreAndEngStr(itemName);
            name.setText(itemName);
        }
        loc.setText(JsonHelper.getStrForKey(jsonObj, "poi_name", ""));
        dis.setText(JsonHelper.getStrForKey(jsonObj, "distance", ""));
        price.setText(String.valueOf(JsonHelper.getIntForKey(jsonObj, "bid_price", 0)));
        time.setTime(JsonHelper.getLongForKey(jsonObj, "end_time", 0));

        // Only the first entry of "pic_list" is shown; an absent list leads to an empty URL.
        Object picListObj = JsonHelper.getJsonForKey(jsonObj, "pic_list");
        String url = JsonHelper.getStrForKey(JsonHelper.getJsonForIndex(picListObj, 0), "url", "");
        imageView.setUrlWithType(url, 0);

        header.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                MobclickAgent.onEvent(ActivityChatting.this, "letter_goodscard_touch");
            }
        });

        // The button carries the item JSON in its tag, so the click handler reads ids from the tag
        // rather than from the enclosing method.
        SimpleButton control = (SimpleButton) header.findViewById(R.id.button1);
        control.setTag(jsonObj);
        control.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Object tag = v.getTag();
                if (tag != null) {
                    long user_id = JsonHelper.getLongForKey(tag, "user_id", 0);
                    long object_id = JsonHelper.getLongForKey(tag, "object_id", 0);
                    // The item message is sent only when both user_id and object_id are positive;
                    // the getters' 0 default blocks a send when either key is missing.
                    if (user_id > 0 && object_id > 0) {
                        sendItemMessage(user_id, object_id, tag);
                    }
                }
            }
        });

        view.getRefreshableView().addHeaderView(header);
    }

    /**
     * Loads the newest FETCH_NUM stored messages in the background and clears the unread counter
     * for this friend in the same step.
     */
    protected void getFirstPageData() {
        task = new KxAsyncTask<ArrayList<ChatMessage>>() {

            @Override
            public ArrayList<ChatMessage> getObject() {
                ArrayList<ChatMessage> list = messageStorage.getFirstPage(fuid, FETCH_NUM);
                DBStorage.getMessageListStorage().clearUnreadCount(fuid);
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<ChatMessage> list) {
                mergeMsgList(list);

                // A full page of 35 leaves isLoadedAll false, so scrolling near the top can still
                // load more.
                if (list.size() < FETCH_NUM) {
                    isLoadedAll = true;
                } else {
                    isLoadedAll = false;
                }

                // Selects the position equal to the adapter's row count, header rows included,
                // which scrolls the list to its newest entry.
                listView.getRefreshableView().setSelection(listView.getRefreshableView().getAdapter().getCount());

            }
        };

        task.execute();
    }

    /**
     * Asks the server for older history for this friend. When messages are loaded, the id of the
     * oldest one (index 0) is sent as last_stamp, so the server returns what comes before it.
     */
    public void getHistory() {
        String url = "/message/history?&accessToken=&user_id=" + fuid;
        if (msgList.size() > 0) {
            url += "&last_stamp=" + msgList.get(0).id;
        }

        Global.getSharedInstance().multiRequest.send(url, new HttpQueueListener(){

            @Override
            public void http_callback(HttpQueue obj, HttpResult result, HttpParameter param, int type) {
                // A missing "ret" reads as -100, and any value other than 0 skips processing
                // without an error tip.
                int ret = JsonHelper.getIntForKey(result.hjson, "ret", -100);
                try {
                    if (ret == 0) {
                        // Upload task ids for the fetched messages start one past the stored
                        // message count and go up by one for each item.
                        int idx = DBStorage.getMessageStorage().getCount() + 1;
                        JSONObject res = new JSONObject(result.hjson.toString());
                        JSONObject data = res.optJSONObject("data");
                        JSONArray list = data.optJSONArray("list");

                        Friend friend = new Friend();
                        friend.setUid(ActivityChatting.this.friend.getUid());
                        friend.setName(ActivityChatting.this.friend.getName());
                        friend.setGender(ActivityChatting.this.friend.getGender());
                        friend.setLogo(ActivityChatting.this.friend.getLogo().uri);
                        friend.setPinYin(ActivityChatting.this.friend.getPinYin());

                        // Each item is put at index 0, so the last item in the server's array ends
                        // up first in msgList; every item is also saved to the database.
                        for (int i=0; i<list.length(); i++) {
                            JSONObject item = list.optJSONObject(i);
                            ChatMessage.Message msg = ChatMessage.Message.parse(item.optJSONObject("message"));
                            ChatMessage cmsg = new ChatMessage();
                            cmsg.ctime = msg.createTime;
                            cmsg.id = msg.id;
                            cmsg.msg = msg;
                            cmsg.uploadTaskID = ++idx;
                            cmsg.user = ActivityChatting.this.friend;
                            long curId = item.optJSONObject("user").optLong("user_id");
                            long selfId = Global.getSharedInstance().getAccount().getUid();
                            // A message counts as from the friend unless its sender id equals the
                            // logged-in account's uid. Friend messages get status 3, the same
                            // value setMessageRead assigns, and own messages get status 2.
                            cmsg.isFromFriend = !(curId == selfId);
                            if (cmsg.isFromFriend) {
                                cmsg.status = 3;
                            } else {
                                cmsg.status = 2;
                            }
                            msgList.add(0, cmsg);
                            DBStorage.getMessageStorage().saveMessage(cmsg, true);
                        }
                        dataAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    // Any exception while parsing, such as a missing "data" object, shows the data
                    // error bar; the finally block always ends the pull-to-refresh indicator.
                    setStateOnFetchFinished(false);
                } finally {
                    listView.onRefreshComplete();
                }
            }

            @Override
            public void http_download_progress(int received, int expected, HttpParameter param) { }

            @Override
            public void http_upload_progress(int sent, int total, HttpParameter param) { }
        }, null, 0);

    }

    /**
     * Orders messages by ctime, oldest first, and puts entries with ctime -1 after any that have
     * one. When both are -1, mtime decides. For example, ctimes 50, -1 and 30 sort to 30, 50, -1.
     */
    Comparator<ChatMessage> comparator = new Comparator<ChatMessage>() {

        @Override
        public int compare(ChatMessage item1, ChatMessage item2) {
            int res = -1;
            // Each branch not taken leaves res at -1; this covers item1.ctime < item2.ctime in the
            // first branch and item1.mtime < item2.mtime in the second.
            if (item1.ctime != -1 || item2.ctime != -1) {
                if (item1.ctime == -1 && item2.ctime != -1)
                    res = 1;
                else if (item1.ctime != -1 && item2.ctime == -1)
                    res = -1;
                else if (item1.ctime > item2.ctime)
                    res = 1;
                else if (item1.ctime == item2.ctime)
                    res = 0;
            } else {
                if (item1.mtime > item2.mtime)
                    res = 1;
                else if (item1.mtime == item2.mtime)
                    res = 0;
            }
            return res;
        }
    };

    /**
     * Scratch buffer reused by every merge; it is filled from msgList and emptied again before
     * mergeMsgList returns.
     */
    List<ChatMessage> tempList = new ArrayList<ChatMessage>();

    /**
     * Merges a freshly loaded batch into msgList, re-sorts it, refreshes the adapter, and then
     * starts the read and status requests for the messages that need them.
     */
    private void mergeMsgList(ArrayList<ChatMessage> list) {
        List<ChatMessage> msgToGetStatusList = null;
        List<ChatMessage> msgToMarkReadList = null;

        tempList.addAll(msgList);

        // Matching uses indexOf, so it follows ChatMessage.equals; a match replaces the old entry
        // in place, and anything new is appended before sorting.
        for (ChatMessage msg : list) {
            int index = tempList.indexOf(msg);
            if (index == -1) {
                tempList.add(msg);
            } else {
                tempList.remove(index);
                tempList.add(index, msg);
            }
        }

        Collections.sort(tempList, comparator);

        msgList.clear();
        msgList.addAll(tempList);
        tempList.clear();
        dataAdapter.notifyDataSetChanged();

        // Called with true, which never shows the error bar.
        setStateOnFetchFinished(true);

        // Scans the whole merged list, not only the new batch. Every message whose status is not 3
        // goes either to the read list, if it came from the friend, or to the status list, if it
        // is the user's own.
        for (int i = 0; i < msgList.size(); i++) {
            ChatMessage item = msgList.get(i);
            if (item != null) {
                if (item.status != 3) {
                    if (item.isFromFriend) {
                        if (msgToMarkReadList == null) {
                            msgToMarkReadList = new ArrayList<ChatMessage>();
                        }
                        msgToMarkReadList.add(item);

                    } else {
                        if (msgToGetStatusList == null) {
                            msgToGetStatusList = new ArrayList<ChatMessage>();
                        }
                        msgToGetStatusList.add(item);
                    }
                }
            }
        }

        if (msgToMarkReadList != null && !msgToMarkReadList.isEmpty()) {
            setMessageRead(msgToMarkReadList);
        }

        if (msgToGetStatusList != null && !msgToGetStatusList.isEmpty()) {
            getMessageStatus(msgToGetStatusList);
        }
    }

    protected int getCount() {
        return msgList.size();
    }

    /**
     * Any touch on the list hides the keyboard, the smiley panel and the popup; it returns false
     * so scrolling and clicks still reach the list.
     */
    private OnTouchListener onListviewTouch = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            hideSoftInputFromWindow();
            chatFooter.hideSmilePanel();
            if (mPopupView != null && mPopupView.isShowing()) {
                mPopupView.dismiss();
            }
            return false;
        }
    };

    /**
     * Loads older messages whenever a row among the first 17 is visible and no load is in progress
     * or finished. For example, firstVisibleItem 3 triggers a load, and 20 does not.
     */
    private class MyOnScrollListener implements OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            if (!isLoadedAll && !isLoadingMore) {
                if (visibleItemCount > 0) {
                    if (firstVisibleItem < 17) {
                        getNextPageData(0, 1);
                    }
                }
            }
        }
    }

    /**
     * Loads the page of stored messages before the oldest loaded one. It returns at once if a
     * shared-slot task is still pending or running, or if nothing is loaded yet to serve as a
     * cursor.
     */
    protected void getNextPageData(final int count, final int messageIndex) {
        if (task != null) {
            if (task.getStatus() == AsyncTask.Status.PENDING|| task.getStatus() == AsyncTask.Status.RUNNING) {
                return;
            }
        }
        if (msgList.size() == 0)
            return;
        isLoadingMore = true;
        task = new KxAsyncTask<ArrayList<ChatMessage>>() {

            @Override
            public ArrayList<ChatMessage> getObject() {
                // The cursor is the mtime of msgList index 0, read when the background step runs.
                ChatMessage msg = msgList.get(0);
                ArrayList<ChatMessage> list = DBStorage.getMessageStorage().getNextPage(fuid, msg.mtime, FETCH_NUM);

                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<ChatMessage> list) {

                mergeMsgList(list);

                if (list.size() < FETCH_NUM) {
                    isLoadedAll = true;
                } else {
                    isLoadedAll = false;
                }
                // isLoadingMore is cleared only after the merge, so onScroll calls made during the
                // load are ignored.
                isLoadingMore = false;
            }
        };
        task.execute();
    }

    /**
     * Sends text from a new background thread; empty or null text does nothing.
     */
    private void sendTextMessage(final String message) {
        if (!TextUtils.isEmpty(message)) {
                new Thread() {
                    public void run() {
                        sendTextMessageAction(message);
                    }
                }.start();
        }
    }

    /**
     * Enqueues the send request first, because the queue id it returns is stored with the local
     * copy; the long-press delete uses that id to remove the queued task. Exceptions from either
     * step are discarded.
     */
    private void sendTextMessageAction(final String message) {
        try {
            EngineSendMessage req = new EngineSendMessage();
            req.setRequestParameters(fuid, message);
            long id = QueueManager.getInstance().addQueuedTask(req, BizzType.send_primate_mail);
            TextMessage msg = new TextMessage();
            msg.message = message;
            msg.createTime = System.currentTimeMillis();
            // The local copy is saved through saveUploadMsg with 10 as an argument and the current
            // time as createTime; the same call pattern is used by every send method below.
            messageStorage.saveUploadMsg(fuid, id, msg, msg.createTime, 10, msg.id, friend);
        } catch (Exception e) {
        }
    }

    /**
     * When isXiaoMiOne is true, the hi message is sent on a new thread and a waiting toast is
     * shown; otherwise it is sent on the calling thread.
     */
    private void sendHiMessage() {
        if (MiliApplication.isXiaoMiOne()) {
            new Thread() {
                public void run() {
                    sendHiMessageAction();
                }
            }.start();
            CustomToast.showToast("已发送，请耐心等待", true, false);
        } else {
            sendHiMessageAction();
        }
    }

    /**
     * Sends a message that carries no content; only the friend id is set on the request.
     */
    private void sendHiMessageAction() {
        EngineSendMessage req = new EngineSendMessage();
        req.setRequestParameters(fuid);
        long id = QueueManager.getInstance().addQueuedTask(req, BizzType.send_primate_mail);
        HiMessage msg = new HiMessage();
        msg.createTime = System.currentTimeMillis();
        messageStorage.saveUploadMsg(fuid, id, msg, msg.createTime, 10, msg.id, friend);
    }

    /**
     * Sends an item reference: the request gets the owner id, object id and the item JSON, while
     * the local copy keeps only the two ids. Exceptions are discarded.
     */
    private void sendItemMessage(long message_user_id, long object_id, Object extra) {
        try {
            EngineSendMessage req = new EngineSendMessage();
            req.setRequestParameters(fuid, message_user_id, object_id, extra);
            long id = QueueManager.getInstance().addQueuedTask(req, BizzType.send_primate_mail);
            ItemMessage msg = new ItemMessage();
            msg.user_id = message_user_id;
            msg.object_id = object_id;
            msg.createTime = System.currentTimeMillis();
            messageStorage.saveUploadMsg(fuid, id, msg, msg.createTime, 10, msg.id, friend);
        } catch (Exception e) {
        }
    }

    /**
     * Location coordinates and address go to both the request and the local copy without any
     * checks.
     */
    private void sendLocationMessage(double x, double y, String address) {
        EngineSendMessage req = new EngineSendMessage();
        req.setRequestParameters(fuid, x, y, address);
        long id = QueueManager.getInstance().addQueuedTask(req, BizzType.send_primate_mail);
        LocationMessage msg = new LocationMessage();
        msg.x = x;
        msg.y = y;
        msg.address = address;
        msg.createTime = System.currentTimeMillis();
        messageStorage.saveUploadMsg(fuid, id, msg, msg.createTime, 10, msg.id, friend);
    }

    /**
     * Sends a picture only if the file exists. Type 4 creates a PaintMessage for the local copy
     * and any other type a PictureMessage; the local copy stores the file's absolute path.
     */
    private void sendPictureMessage(int type, File paint) {
        if (paint != null && paint.exists()) {
            EngineSendMessage req = new EngineSendMessage();
            req.setRequestParameters(fuid, type, paint);
            long id = QueueManager.getInstance().addQueuedTask(req, BizzType.send_primate_mail);
            PictureMessage msg;
            if (type == 4) {
                msg = new PaintMessage();
            } else {
                msg = new PictureMessage();
            }
            msg.imgUrl = paint.getAbsolutePath();
            msg.createTime = System.currentTimeMillis();
            messageStorage.saveUploadMsg(fuid, id, msg, msg.createTime, 10, msg.id, friend);
        }
    }

    /**
     * Sends a voice file only if it exists, storing its absolute path and the given duration in
     * the local copy.
     */
    private void sendVoiceMessage(int type, File voice, long last) {
        if (voice != null && voice.exists()) {
            EngineSendMessage req = new EngineSendMessage();
            req.setRequestParameters(fuid, type, voice, last);
            long id = QueueManager.getInstance().addQueuedTask(req, BizzType.send_primate_mail);
            VoiceMessage msg = new VoiceMessage();
            msg.filePath = voice.getAbsolutePath();
            msg.lastTime = last;
            msg.createTime = System.currentTimeMillis();
            messageStorage.saveUploadMsg(fuid, id, msg, msg.createTime, 10, msg.id, friend);
        }
    }

    /**
     * A photo picked or taken by the user is re-encoded first and sent as type 2 only if the new
     * file was written.
     */
    @Override
    protected void dealPhotoResult(String filePath, String extra) {
        File scaledBitmap = generateScaledBitmap(filePath);
        if (scaledBitmap != null && scaledBitmap.exists()) {
            sendPictureMessage(2, scaledBitmap);
        }
    }

    /**
     * Builds a file path in the app cache directory: "mili ", then the current time as
     * year-month-day_hour_minute_second, then ".kxjpg".
     */
    protected String getTempPicFileName() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss",
                Locale.getDefault());
        StringBuilder picName = new StringBuilder();
        picName.append(FileUtil.getKXCacheDir(getApplicationContext())).append("/mili ")
                .append(dateFormat.format(new Date())).append(".kxjpg");
        return picName.toString();
    }

    /**
     * Returns null for an empty path, a missing source file, or a failed save; otherwise returns
     * the new file.
     */
    protected File generateScaledBitmap(String path) {
        if (TextUtils.isEmpty(path))
            return null;

        File sourcePath = new File(path);
        if (!sourcePath.exists())
            return null;

        Bitmap newBitmap = ImageUtil.loadBitmapFromFile(path, true);
        // Re-encodes the decoded bitmap as JPEG at quality 80 into a new cache file, leaving the
        // source untouched.
        String pathStr = ImageUtil.saveBitmapToFile(this, newBitmap, getTempPicFileName(),
                Bitmap.CompressFormat.JPEG, 80);
        if (!TextUtils.isEmpty(pathStr)) {
            File targetFile = new File(pathStr);
            if (targetFile.exists()) {
                return targetFile;
            }
        }
        return null;
    }

    /**
     * Cancels any unfinished read or status request, stops chat-mode tracking in MessageCenter,
     * and unregisters the notice handler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (taskSetRead != null && !taskSetRead.isCancelled()
                && taskSetRead.getStatus() != AsyncTask.Status.FINISHED) {
            taskSetRead.cancel(true);
            taskSetRead = null;
        }

        if (taskGetStatus != null && !taskGetStatus.isCancelled()
                && taskGetStatus.getStatus() != AsyncTask.Status.FINISHED) {
            taskGetStatus.cancel(true);
            taskGetStatus = null;
        }
        MessageCenter.setChattingUid(0);
        MessageCenter.getInstance().removeHandler(handler);
        MessageCenter.getInstance().setForegroundMode();
        // The service is stopped only when onCreate started it.
        if (service_activator)
            stopService(new Intent(getApplicationContext(), RefreshNewMessageService.class));
    }

    /**
     * While this screen is in front, MessageCenter is told which uid is being chatted with;
     * onPause resets it to 0.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MessageCenter.setChattingUid(fuid);
        MessageCenter.getInstance().setChattingMode();
        System.out.println("onresume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (dataAdapter != null)
            dataAdapter.onPause();
        MessageCenter.setChattingUid(0);
        if (mPopupView != null && mPopupView.isShowing()) {
            mPopupView.dismiss();
        }
    }

    /**
     * The popup is dismissed after the default back handling has run.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (mPopupView != null && mPopupView.isShowing()) {
            mPopupView.dismiss();
        }
    }

    /**
     * When the smiley panel is open, Back only closes it; the key is consumed and the screen stays
     * open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (chatFooter.isSmileyPanelShown()) {
                chatFooter.hideSmilePanel();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Tests the raw screen coordinates of the event against the view's on-screen bounds, with the
     * edges counting as inside. For a view at (100, 200) of size 50x40, a touch at (160, 210) is
     * outside because 160 > 150.
     */
    private static boolean isOutside(View view, MotionEvent ev) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        float x = ev.getRawX();
        float y = ev.getRawY();
        return x < loc[0] || x > loc[0] + view.getWidth() || y < loc[1] || y > loc[1] + view.getHeight();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The popup is dismissed only when the touch misses the send-other button and
        // also falls outside the popup. A touch on the button is left to its click handler, which
        // toggles the popup itself.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mPopupView != null && mPopupView.isShowing()) {
                View v = mPopupView.getContentView();
                View v2 = ChatFooter.getSendOtherBtn(chatFooter);
                if (isOutside(v2, ev) && isOutside(v, ev)) {
                    mPopupView.dismiss();
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Every exit hides the soft keyboard and reports RESULT_OK to a caller that used
     * startActivityForResult.
     */
    @Override
    public void finish() {
        hideSoftInputFromWindow();
        setResult(Activity.RESULT_OK);
        super.finish();
    }

    @Override
    public void onLeftButtonClick() {
        finish();
    }

    @Override
    public void onRightButtonClick() {
    }

    /**
     * Shows only a back button in the title bar; the right button is hidden and its handler does
     * nothing.
     */
    protected void initTitle() {
        mTitleBar.setLeftButtonBack(R.drawable.system_btn_back);
        mTitleBar.hideRight();
    }

    public boolean isSplitPageAcitivity() {
        return false;
    }

    /**
     * Setup order matters. The logged-in user must be known before storage is used, and the peer
     * must be read from the intent before anything that needs fuid. The header must be in place
     * before setAdapter. The first page loads only after the list is wired.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatting);
        QueueManager.getInstance().setContext(getApplicationContext());
        // Without a stored user, the screen closes straight away and nothing else is set up.
        User user = getUserFromPreference();
        if (user == null) {
            finish();
            return;
        }

        // Keeps UserManager and DBStorage pointed at the stored user, so storage queries use that
        // account.
        if (UserManager.getLoginedUser() == null || UserManager.getLoginedUser().getUid() != user.getUid()) {
            UserManager.setLoginedUser(user);
        }

        if (DBStorage.getUid() != user.getUid()) {
            DBStorage.setUid(user.getUid());
        }

        // Starts the refresh service only when no instance exists, and records that this screen
        // started it.
        if (RefreshNewMessageService.getInstance() == null) {
            service_activator = true;
            startService(new Intent(getApplicationContext(), RefreshNewMessageService.class));
        }

        clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        Intent intent = getIntent();
        // The "request_in_intent" extra must be present, because its uid and name are used without
        // a null check.
        friend = intent.getExtras().getParcelable("request_in_intent");
        fuid = friend.getUid();
        MessageCenter.setChattingUid(fuid);
        mTitleBar.setCenterText(friend.getName());
        messageStorage = DBStorage.getMessageStorage();
        entryTime = System.currentTimeMillis();

        // The adapter gets msgList itself and the long-press callback, so later changes to the
        // list reach it through notifyDataSetChanged.
        dataAdapter = new MessageItemAdapter.MessageDetailItemAdapter(this, msgList, callback);

        initChatFooter();

        listView = (PullToRefreshListView) findViewById(R.id.lv_result);
        // An item header is added only when the "json" extra is present; any unknown header type
        // adds nothing.
        switch (getIntent().getIntExtra("header_type", HEADER_TYPE_NONE)) {
            case HEADER_TYPE_ITEM:
                if (getIntent().hasExtra("json")) {
                    String itemInfo = getIntent().getStringExtra("json");
                    Object jsonObj = JsonHelper.parse(itemInfo);
                    initHeaderItem(listView, jsonObj);
                }
                break;

            case HEADER_TYPE_FAQ:
                initHeaderFaq(listView);
                break;

            case HEADER_TYPE_NONE:
            default:
                break;
        }
        listView.setAdapter(dataAdapter);
        listView.setOnRefreshListener(new OnRefreshListener<ListView>() {

            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                getHistory();
            }
        });
        listView.setOnTouchListener(onListviewTouch);
        listView.setOnScrollListener(new MyOnScrollListener());
        initTitle();
        // Loads the newest stored page; the pull-to-refresh listener above fetches older history
        // from the server.
        getFirstPageData();

        MessageCenter.getInstance().addHandler(MessageCenter.NoticeType.private_msg, handler);

    }

    /**
     * Holds the latest status request so that a new one, or onDestroy, can cancel it while it is
     * unfinished.
     */
    KXHttpRequestAsynTask<ChatMessage> taskGetStatus = null;

    /**
     * Fetches the delivery status of the given messages. It returns false for a null or empty
     * list, and true once a request has been started.
     */
    protected boolean getMessageStatus(final List<ChatMessage> list) {
        if (list != null && !list.isEmpty()) {

            if (taskGetStatus != null && !taskGetStatus.isCancelled()
                    && taskGetStatus.getStatus() != AsyncTask.Status.FINISHED) {
                taskGetStatus.cancel(true);
                taskGetStatus = null;
            }

            EngineGetMessageStatus request = new EngineGetMessageStatus();
            request.setRequestParameters(fuid, list);
            this.taskGetStatus = request.execByAsynTask(this, new KXDataEngine.IDealwithResult<ChatMessage>() {

                @Override
                public void onCancleTask() {
                }

                @Override
                public void onResponse(KXResponse<ChatMessage> response) {
                    if (KXResponse.isSucceed(response)) {
                        boolean flag = false;
                        List<ChatMessage> tempList = response.getResultList();
                        if (tempList != null && tempList.size() > 0) {
                            DBStorage.getMessageStorage().saveMessages(tempList, false, false);

                            for (ChatMessage msg : tempList) {
                                // Only results whose sender uid is this friend are applied, and
                                // each one updates every msgList entry with the same id; the
                                // adapter refreshes only if at least one status changed.
                                if (msg != null && msg.user != null && msg.user.getUid() == fuid) {
                                    for (ChatMessage msg2 : msgList) {
                                        if (msg2.id == msg.id) {
                                            msg2.status = msg.status;
                                            flag = true;
                                        }
                                    }
                                }
                            }

                            if (dataAdapter != null && flag) {
                                dataAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Holds the latest mark-read request; its extra data carries the message list, which the
     * response handler reads back.
     */
    KXHttpRequestAsynTask<MessageCenter.UnreadInfo> taskSetRead = null;

    /**
     * Marks the friend's messages as read on the server. It returns false for a null or empty
     * list, and true once a request has been started.
     */
    protected boolean setMessageRead(final List<ChatMessage> list) {
        if (list != null && !list.isEmpty()) {

            if (taskSetRead != null && !taskSetRead.isCancelled()
                    && taskSetRead.getStatus() != AsyncTask.Status.FINISHED) {
                taskSetRead.cancel(true);
                taskSetRead = null;
            }

            KXHttpRequestAsynTask.TaskExtraData data = new KXHttpRequestAsynTask.TaskExtraData();
            data.tag = list;

            // Sets status 3 in memory before the request is sent, so the next merge no longer
            // picks these messages; the database is updated only after a successful response.
            for (ChatMessage msg : list) {
                msg.status = 3;
            }

            EngineSetMessageStatus request = new EngineSetMessageStatus();
            request.setRequestParameters(3, list);
            this.taskSetRead = request.execByAsynTask(this, new KXDataEngine.IDealwithResult<MessageCenter.UnreadInfo>() {

                @Override
                public void onCancleTask() {

                }

                @Override
                public void onResponse(KXResponse<MessageCenter.UnreadInfo> response) {
                    if (KXResponse.isSucceed(response)) {
                        // The list saved comes from the current taskSetRead's extra data rather
                        // than from the method parameter.
                        if (taskSetRead != null && taskSetRead.getTaskExtraData() != null
                                && taskSetRead.getTaskExtraData().tag != null
                                && (taskSetRead.getTaskExtraData().tag instanceof List)) {
                            List<ChatMessage> mlist = (List<ChatMessage>) taskSetRead.getTaskExtraData().tag;
                            DBStorage.getMessageStorage().saveMessages(mlist, false, false);
                        }
                    }
                }
            }, data);
            return true;
        }
        return false;
    }

    /**
     * Shows the data error bar only on failure; success changes nothing.
     */
    protected void setStateOnFetchFinished(boolean ok) {
        if (!ok) {
            showErrorTipBar(getString(R.string.start_dataerr));
        }
    }

    /**
     * Handles results from the drawing and location screens, and always passes the result on to
     * the parent class.
     */
    @Override
    public void handleResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // The drawing is re-encoded like a photo, then sent as type 4 so that a PaintMessage
            // is stored.
            if (requestCode == REQUEST_CODE_PAINT) {
                String fileName = data.getStringExtra("paint_bitmap");
                File paint = generateScaledBitmap(fileName);
                if (paint != null && paint.exists()) {
                    sendPictureMessage(4, paint);
                }
            } else if (requestCode == REQUEST_CODE_LOCATION) {
                // Missing coordinates default to 0, and the location is sent without checking
                // them.
                double x = data.getDoubleExtra("x", 0);
                double y = data.getDoubleExtra("y", 0);
                String address = data.getStringExtra("address");
                sendLocationMessage(x, y, address);
            }
        }
        super.handleResult(requestCode, resultCode, data);
    }

    /**
     * Reloads the messages stored for this friend since entryTime, merges them, and clears the
     * unread counter; it is triggered by MessageCenter notices.
     */
    public void refreshUploadMsgs(final long since) {
        task = new KxAsyncTask<ArrayList<ChatMessage>>() {

            @Override
            public ArrayList<ChatMessage> getObject() {
                ArrayList<ChatMessage> list = DBStorage.getMessageStorage().getLatestUploadMsgs(fuid, entryTime);
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<ChatMessage> list) {
                mergeMsgList(list);
                DBStorage.getMessageListStorage().clearUnreadCount(fuid);

                // Posted through the handler so the scroll runs on a later pass of the message
                // loop, after the list has processed the data change.
                handler.post(new Runnable() {
                    public void run() {
                        listView.getRefreshableView().setSelection(listView.getRefreshableView().getAdapter().getCount());
                    }
                });
            }
        };
        task.execute();
    }

}
