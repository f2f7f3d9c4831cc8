/*
 * Priority scheduler for HttpItem requests. get, post and downloadImage build an item, and
 * insertAItem places it in queue in descending priority. updateConnection then moves items from
 * the head of queue into connections, starting each one, until numOfConnections are running. A
 * finished item calls request_over_step1 and request_over_step2, which free its slot and schedule
 * another updateConnection, while cancel and cancel_task remove matching items. Four static
 * counters, shared by every HttpQueue, track waiting and running non-silent items and those in the
 * later network_status states; each recomputed overall state is pushed to the registered
 * StateChange delegates.
 */
package network;

import android.os.Handler;
import android.os.Message;

import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.utils;

import java.util.Dictionary;
import java.util.Vector;

/**
 * @description HttpQueue 用于管理多个 http 请求，添加、删除、更新、优先级都由 HttpQueue 来管理
 *              所有HttpQueue共享再连接数的状态值；request_over_step1函数用来去除指定HttpItem
 *              request_over_step2函数用来更新连接计数并重新调度connections
 */
public class HttpQueue {

    private static final String TAG = "HttpQueue";

    /**
     * Overall states returned by state(), ranked from highest as RUNTIME3, RUNTIME2, RUNTIME1,
     * WAIT, NONE.
     */
    public static final int HTTP_QUEUE_STATE_NONE = 0;
    public static final int HTTP_QUEUE_STATE_RUNTIME1 = 1;
    public static final int HTTP_QUEUE_STATE_RUNTIME2 = 2;
    public static final int HTTP_QUEUE_STATE_RUNTIME3 = 3;
    public static final int HTTP_QUEUE_STATE_WAIT = 4;

    /**
     * Status codes for listeners; an HttpItem keeps HTTP_ERROR_UNKOWN as its status until a result
     * arrives.
     */
    public static final int HTTP_OK = 200;
    public static final int HTTP_ERROR_UNKOWN = -1;
    public static final int HTTP_TIMEOUT = -3;
    /**
     * 最大连接数目
     */
    private int numOfConnections;
    /**
     * 任务队列
     */
    private Vector<HttpItem> queue = null;
    /**
     * 连接队列
     */
    private Vector<HttpItem> connections = null;

    /**
     * 委托队列
     */
    private Vector<StateChange> stateChange = null;
    /**
     * 连接状态
     */
    static int __http_connections = 0;
    /**
     * 连接状态2
     */
    static int __http_connections2 = 0;
    /**
     * 连接状态3
     */
    static int __http_connections3 = 0;
    /**
     * 连接状态waiter
     */
    static int __http_connections_waiters = 0;

    /**
     * numOfConnections caps how many items this queue runs at once; with 0 or less, nothing ever
     * starts.
     */
    public HttpQueue(int numOfConnections) {
        this.numOfConnections = numOfConnections;
        this.queue = new Vector<HttpItem>();
        this.connections = new Vector<HttpItem>();
        this.stateChange = new Vector<StateChange>();
    }
    /**
     * 将request插入到request_queue中
     */
    private void insertAItem(HttpItem request) {
        // Every insertion gets a fresh id from utils.getUniqueID, which get, post and
        // downloadImage then return.
        request.id_task = utils.getUniqueID();
        int n = queue.size();
        for (int i = 0; i < n; ++i) {
            HttpItem request2 = queue.elementAt(i);
            if (request2 == request) {
                continue;
            }
            // Higher priority runs first. The item goes before the first entry with a lower
            // priority, so equal priorities keep arrival order; inserting 3 into [5,3,1] gives
            // [5,3,3,1], with the new item after the old 3.
            if (request2.priority < request.priority) {
                queue.insertElementAt(request, i);
                if(!request.bSilent){
                    // Only non-silent items count as waiters in the shared counter.
                    __http_connections_waiters++;
                }
                return;
            }
        }
        queue.addElement(request);
        if(!request.bSilent){
            __http_connections_waiters++;
        }
    }
    /**
     * 根据传入HttpParameter的值对其进行检 mask，arg0，arg1，arg2，arg3，arg4，arg5，arg6，arg7
     * @param msg
     * @param obj_filter
     * @return
     */
    public static boolean msg_mask(HttpParameter msg, HttpParameter obj_filter) {
        if (msg == null || obj_filter == null) {
            return false;
        }

        // The masks must share at least one bit; for example, mask 2 passes against 3 but fails
        // against 1.
        if ((msg.mask & obj_filter.mask) == 0) {
            return false;
        }

        // Arguments are checked in order from arg0, and only while the filter's value is non-zero;
        // the first zero ends the check. So filter arg0=7, arg1=0, arg2=9 matches any param with
        // arg0 7, whatever its arg2. obj is never compared.
        if (obj_filter.arg0 != 0) {
            if (obj_filter.arg0 != msg.arg0) {
                return false;
            }

            if (obj_filter.arg1 != 0) {
                if (obj_filter.arg1 != msg.arg1) {
                    return false;
                }
                if (obj_filter.arg2 != 0) {
                    if (obj_filter.arg2 != msg.arg2) {
                        return false;
                    }
                    if (obj_filter.arg3 != 0) {
                        if (obj_filter.arg3 != msg.arg3) {
                            return false;
                        }
                        if (obj_filter.arg4 != 0) {
                            if (obj_filter.arg4 != msg.arg4) {
                                return false;
                            }
                            if (obj_filter.arg5 != 0) {
                                if (obj_filter.arg5 != msg.arg5) {
                                    return false;
                                }
                                if (obj_filter.arg6 != 0) {
                                    if (obj_filter.arg6 != msg.arg6) {
                                        return false;
                                    }
                                    if (obj_filter.arg7 != 0) {
                                        if (obj_filter.arg7 != msg.arg7) {
                                            return false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }
    /**
     * 根据__http_connections状态参数返回相应int
     * @return
     */
    public static int state() {
        // Later checks override earlier ones, so any running request outranks waiters. With 2
        // waiters and 1 running item in neither later network_status state, the result is
        // RUNTIME1.
        int n = HTTP_QUEUE_STATE_NONE;
        if (__http_connections_waiters > 0) {
            n = HTTP_QUEUE_STATE_WAIT;
        }
        if (__http_connections > 0) {
            if (__http_connections3 > 0) {
                n = HTTP_QUEUE_STATE_RUNTIME3;
            } else if (__http_connections2 > 0) {
                n = HTTP_QUEUE_STATE_RUNTIME2;
            } else {
                n = HTTP_QUEUE_STATE_RUNTIME1;
            }
        }
        return n;
    }
    /**
     * 将所有的queue中的HttpItem的停滞连接清除，删除 queue 和 connections 中的个所有的项
     */
    private void stopAllConnection() {
        HttpItem requestObj = null;
        // Each running item is stopped, which also clears its listener so it gets no callback. It
        // is also unlinked from this queue, so a late completion does not touch the queue.
        int count = connections.size();
        int remove_connections = 0;
        for (int i = 0; i < count; ++i) {
            requestObj = connections.elementAt(i);
            requestObj.stop();
            requestObj.delegate = null;
            // Silent items were never counted, so they are removed without touching the counters.
            if(requestObj.bSilent)
                continue;
            remove_connections++;
            // An item in the third state is counted only in __http_connections3, because
            // request_network_change moved it out of __http_connections2.
            if (requestObj.network_status == HttpItem.__http_network_status3) {
                __http_connections3--;
            } else if (requestObj.network_status == HttpItem.__http_network_status2) {
                __http_connections2--;
            }
        }
        // Only this queue's items are subtracted; counts from other HttpQueue instances stay in
        // the shared totals.
        __http_connections -= remove_connections;
        connections.removeAllElements();

        count = queue.size();
        int remove_waiters = 0;
        // Queued items have no connection yet, so they are only counted and dropped.
        for (int i = 0; i < count; ++i) {
            requestObj = queue.elementAt(i);
            if(requestObj.bSilent)
                continue;
            remove_waiters++;
        }
        __http_connections_waiters -= remove_waiters;
        queue.removeAllElements();

        // Same ranking as state(), computed after the counters change so delegates see the new
        // value.
        int curState = HTTP_QUEUE_STATE_NONE;
        if (__http_connections_waiters > 0) {
            curState = HTTP_QUEUE_STATE_WAIT;
        }
        if (__http_connections > 0) {
            if (__http_connections3 > 0) {
                curState = HTTP_QUEUE_STATE_RUNTIME3;
            } else if (__http_connections2 > 0) {
                curState = HTTP_QUEUE_STATE_RUNTIME2;
            } else {
                curState = HTTP_QUEUE_STATE_RUNTIME1;
            }
        }

        StateChange state = null;
        for (int i = 0; i < stateChange.size(); ++i) {
            state = stateChange.elementAt(i);
            state.state_change(this, curState);
        }
    }
    /**
     * 根据 queue 和 connections 中的各项对当前状态及各个参数进行更新，如为 __http_connections_waiters 和 __http_connections 进行重新赋值
     */
    private void updateConnection() {
        HttpItem requestObj = null;
        while (true) {
            // Free slots are filled from the head of queue, which holds the highest priority. With
            // a cap of 2, one item running and three queued, only the first queued item starts.
            if (connections.size() >= numOfConnections) {
                break;
            }
            if (queue.size() <= 0) {
                break;
            }
            requestObj = queue.elementAt(0);
            // The item is started before delegate is set; startConnection does nothing for an item
            // that already has a connection.
            requestObj.startConnection();
            requestObj.delegate = this;
            connections.addElement(requestObj);
            queue.removeElement(requestObj);
            // A started non-silent item moves from the waiter count to the running count.
            if(!requestObj.bSilent){
                __http_connections++;
                __http_connections_waiters--;
            }
        }

        // Delegates are notified after every pass, even when nothing started.
        int curState = HTTP_QUEUE_STATE_NONE;
        if (__http_connections_waiters > 0) {
            curState = HTTP_QUEUE_STATE_WAIT;
        }
        if (__http_connections > 0) {
            if (__http_connections3 > 0) {
                curState = HTTP_QUEUE_STATE_RUNTIME3;
            } else if (__http_connections2 > 0) {
                curState = HTTP_QUEUE_STATE_RUNTIME2;
            } else {
                curState = HTTP_QUEUE_STATE_RUNTIME1;
            }
        }

        StateChange state = null;
        for (int i = 0; i < stateChange.size(); ++i) {
            state = stateChange.elementAt(i);
            state.state_change(this, curState);
        }
    }
    /**
     * 添加状态委托函数管理，由于stateChange是一个StateChange队列
     * @param state
     */
    public void add_delegate(StateChange state) {
        stateChange.addElement(state);
    }

    /**
     * 当前 connections 队列的size小于最大连接数目 numOfConnections 则返回 true，否则返回 false；
     * @return
     */
    public boolean can_run_more_connection(){
        // Compares only this queue's running items with its cap; waiting items are ignored.
        return (connections.size() < numOfConnections);
    }

    /**
     * 这里会对queue中的每项HttpItem进行检查，如为符合msg_mask中的状态，会相应更新HttpItem状态及各个状态标志标志
     * @param messageFilter
     */
    public void cancel(HttpParameter messageFilter) {
        //cancel queue
        HttpParameter obj_filter = new HttpParameter(messageFilter);
        HttpItem requestObj = null;
        int remove_connections = 0;
        // Matching running items are stopped and unlinked. i is stepped back after each removal so
        // the element shifted into slot i is checked too.
        for (int i = 0; i < connections.size(); ++i) {
            requestObj = connections.elementAt(i);
            if (msg_mask(requestObj.param, obj_filter)) {
                requestObj.stop();
                requestObj.delegate = null;
                connections.removeElementAt(i);
                i--;
                if(requestObj.bSilent)
                    continue;
                remove_connections++;
                // The running counters are reduced according to the item's network_status, as in
                // request_over_step2, because a stopped item never reaches that step.
                if (requestObj.network_status == HttpItem.__http_network_status3) {
                    __http_connections3--;
                } else if (requestObj.network_status == HttpItem.__http_network_status2) {
                    __http_connections2--;
                }
            }
        }
        __http_connections -= remove_connections;

        int remove_waiters = 0;
        for (int i = 0; i < queue.size(); ++i) {
            requestObj = queue.elementAt(i);
            // Queued matches only need unlinking and removal, since they have no connection to
            // stop.
            if (msg_mask(requestObj.param, obj_filter)) {
                requestObj.delegate = null;
                queue.removeElementAt(i);
                i--;
                if(requestObj.bSilent)
                    continue;
                remove_waiters++;
            }
        }
        __http_connections_waiters -= remove_waiters;
        // Refilling the freed slots is deferred to a message on the current thread's Looper, so it
        // runs after this call returns; no state change is sent until then.
        new Handler(){
            {
                Message msg = obtainMessage();
                sendMessage(msg);
            }
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                updateConnection();
            }
        };
    }
    /**
     * 通过id号来对 connections 中的HttpItem的状态进行修改，进而更新connection
     * @param id
     */
    public void cancel_task(int id) {
        //cancel queue
        if(id == 0)
            return;
        // Id 0 returns early without changes. Otherwise the same removal as in cancel runs,
        // matching on id_task instead of the mask filter.
        HttpItem requestObj = null;
        int remove_connections = 0;
        for (int i = 0; i < connections.size(); ++i) {
            requestObj = connections.elementAt(i);
            if (requestObj.id_task == id) {
                requestObj.stop();
                requestObj.delegate = null;
                connections.removeElementAt(i);
                i--;
                if(requestObj.bSilent)
                    continue;
                remove_connections++;
                if (requestObj.network_status == HttpItem.__http_network_status3) {
                    __http_connections3--;
                } else if (requestObj.network_status == HttpItem.__http_network_status2) {
                    __http_connections2--;
                }
            }
        }
        __http_connections -= remove_connections;

        int remove_waiters = 0;
        for (int i = 0; i < queue.size(); ++i) {
            requestObj = queue.elementAt(i);
            if (requestObj.id_task == id) {
                requestObj.delegate = null;
                queue.removeElementAt(i);
                i--;
                if(requestObj.bSilent)
                    continue;
                remove_waiters++;
            }
        }
        __http_connections_waiters -= remove_waiters;
        new Handler(){
            {
                Message msg = obtainMessage();
                sendMessage(msg);
            }
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                updateConnection();
            }
        };
    }
    public void dealloc() {
        // stopAllConnection notifies the delegates one last time before they are dropped; the
        // later clears of queue and connections find both already empty.
        stopAllConnection();
        queue.removeAllElements();
        connections.removeAllElements();
        stateChange.removeAllElements();
    }
    /**
     * 下载图片，通过url,listener,priority生成相应的HttpItem，通过updateConnection发起请求；
     * @param url
     * @param listener
     * @param parameter
     * @param priority
     * @param downloadKey
     * @return
     */
    public int downloadImage(String url, HttpQueueListener listener, HttpParameter parameter, int priority, String downloadKey) {
        KXLog.w(TAG, "download image>>%s", new Object[]{url});

        // Image downloads send no headers, skip json parsing and LZMA, and pass downloadKey on to
        // the connection.
        Dictionary<String, String> request_header = null;
        HttpItem requestObj = new HttpItem(parameter, listener, HttpItem.MSG_QUEUE_TYPE_SEND, priority, url, request_header);
        requestObj.bjson = false;
        requestObj.bImage = true;
        requestObj.bLZMA = false;
        requestObj.downloadKey = downloadKey;
        // Here the item only waits in queue; updateConnection, run from the posted message, starts
        // it if a slot is free.
        insertAItem(requestObj);
        new Handler(){
            {
                Message msg = obtainMessage();
                sendMessage(msg);
            }
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                updateConnection();
            }
        };

        // The id is known before the request starts, so the caller can cancel it at once.
        return requestObj.id_task;
    }
    /**
     * 建立 http 请求，方式为 get;
     * @param link
     * @param listener
     * @param parameter
     * @param header
     * @param priority
     * @param bParseJson
     * @param bLZMA
     * @return
     */
    public int get(String link, HttpQueueListener listener, HttpParameter parameter, Dictionary<String, String> header, int priority, boolean bParseJson, boolean bLZMA) {
        KXLog.w(TAG, "GET>>\n%s", new Object[]{link});

        // MSG_QUEUE_TYPE_SEND selects the non-post connection path.
        HttpItem requestObj = new HttpItem(parameter, listener, HttpItem.MSG_QUEUE_TYPE_SEND, priority, link, header);
        requestObj.bjson = bParseJson;
        // Overrides whatever the HttpItem constructor derived from the URL.
        requestObj.bLZMA = bLZMA;
        insertAItem(requestObj);
        new Handler(){
            {
                Message msg = obtainMessage();
                sendMessage(msg);
            }
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                updateConnection();
            }
        };
        return requestObj.id_task;
    }
    /**
     * 根据传入 id 到 connections 中查找，返回 connections 中是否包含此 HttpItem
     * @param id
     * @return
     */
    public boolean is_connection(int id){
        // Id 0 never matches. Only running items count, so a task that is still queued gives
        // false.
        if(id == 0)
            return false;
        HttpItem requestObj = null;
        for (int i = 0; i < connections.size(); ++i) {
            requestObj = connections.elementAt(i);
            if (requestObj.id_task == id) {
                return true;
            }
        }
        return false;
    }
    /**
     * 建立 http 请求，方式为 post
     * @param link
     * @param form_data
     * @param listener
     * @param parameter
     * @param header
     * @param priority
     * @param bParseJson
     * @param bLZMA
     * @return
     */
    public int post(String link, Dictionary<String, Object> form_data, HttpQueueListener listener, HttpParameter parameter, Dictionary<String, String> header, int priority, boolean bParseJson, boolean bLZMA) {
        KXLog.w(TAG, "POST>>%s\n%s", new Object[]{link, form_data});

        // The form-data constructor strips the URL's query string and selects the post path.
        HttpItem requestObj = new HttpItem(parameter, listener, HttpItem.MSG_QUEUE_TYPE_POST_FORM, priority, link, header,form_data);
        requestObj.bjson = bParseJson;
        // Replaces the constructor's check for an lzma key in form_data.
        requestObj.bLZMA = bLZMA;
        insertAItem(requestObj);
        new Handler(){
            {
                Message msg = obtainMessage();
                sendMessage(msg);
            }
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                updateConnection();
            }
        };
        return requestObj.id_task;
    }
    /**
     * 移除状态委托函数管理，由于stateChange是一个StateChange队列
     */
    public void remove_delegate(StateChange state) {
        // Vector.removeElement removes only the first matching delegate.
        stateChange.removeElement(state);
    }
    /**
     * 重新对当前队列中的状态进行设值
     * @param item
     */
    void request_network_change(HttpItem item) {
        // Called by HttpItem.network_change after the item's state advances. Entering the second
        // state adds to __http_connections2, and entering the third moves the count from the
        // second counter to the third. A request that goes through both steps leaves counts2
        // unchanged and counts3 one higher.
        if (item.network_status == HttpItem.__http_network_status3) {
            __http_connections2--;
            __http_connections3++;
        } else if (item.network_status == HttpItem.__http_network_status2) {
            __http_connections2++;
        }

        int curState = HTTP_QUEUE_STATE_NONE;
        if (__http_connections_waiters > 0) {
            curState = HTTP_QUEUE_STATE_WAIT;
        }
        if (__http_connections > 0) {
            if (__http_connections3 > 0) {
                curState = HTTP_QUEUE_STATE_RUNTIME3;
            } else if (__http_connections2 > 0) {
                curState = HTTP_QUEUE_STATE_RUNTIME2;
            } else {
                curState = HTTP_QUEUE_STATE_RUNTIME1;
            }
        }

        StateChange state = null;
        for (int i = 0; i < stateChange.size(); ++i) {
            state = stateChange.elementAt(i);
            state.state_change(this, curState);
        }
    }
    /**
     * 在connections中去除指定HttpItem
     * @param item
     */
    void request_over_step1(HttpItem item) {
        // Runs before the listener callback, so the listener already sees a free slot through
        // can_run_more_connection.
        connections.removeElement(item);
    }
    /**
     * 重新设置当前HttpItem信息，更新connection
     * @param item
     */
    void request_over_step2(HttpItem item) {
        // The counters are reduced according to the item's last network_status; silent items were
        // never counted.
        item.delegate = null;
        if(!item.bSilent){
            __http_connections--;
            if (item.network_status == HttpItem.__http_network_status3) {
                __http_connections3--;
            } else if (item.network_status == HttpItem.__http_network_status2) {
                __http_connections2--;
            }
        }

        // After a completion, the next start waits 1000 ms, unlike the immediate refill after a
        // cancel.
        new Handler(){
            {
                Message msg = obtainMessage();
                sendMessageDelayed(msg, 1000);
            }
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                updateConnection();
            }
        };
    }
    /**
     * 通过id号来设置指定HttpItem的timeout值
     * @param id
     * @param timeout
     */
    public void set_item_timeout(int id, int timeout) {
        if(id == 0)
            return;

        HttpItem requestObj = null;
        // Running items are searched first, then queued ones, and only the first match changes; an
        // unknown id changes nothing.
        for (int i = 0; i < connections.size(); ++i) {
            requestObj = connections.elementAt(i);
            if (requestObj.id_task == id) {
                requestObj.timeout = timeout;
                return;
            }
        }

        for (int i = 0; i < queue.size(); ++i) {
            requestObj = queue.elementAt(i);
            if (requestObj.id_task == id) {
                requestObj.timeout = timeout;
                return;
            }
        }
    }


}
