/*
 * One queued HTTP request: it holds the URL, headers, form data and flags, runs a fresh
 * NSURLConnection on its own thread as a plain send or a multipart form post, and reports the
 * outcome to its HttpQueueListener and to the HttpQueue stored in delegate. HttpQueue calls
 * startConnection once the item gets a slot. callbackCurRequest collects the connection's bytes
 * and parsed json and leads to callbackRequestDone. While the request runs, timers posted through
 * Handler move network_status from the first state to the third, and each step is reported to the
 * delegate so it can adjust the shared counters. stop drops the connection and the listener, so
 * later completions reach nobody.
 */
package network;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alvoria.mili.commons.logutils.KXLog;

import java.util.Dictionary;
import java.util.Random;

/**
 * @description HttpItem处理客户端请求数据和上传，即http数据请求与上传，请求都是对其调用startConnection发起
 * @description 发起之时会根据请求类型type，即如为MSG_QUEUE_TYPE_SEND则调用startSendConnection函数，MSG_QUEUE_TYPE_POST_FORM则调用 startPostFormDataConnection函数处理
 * @description 在网络连接过程中会调用NSURLConnection进行http请求；
 */
public class HttpItem {

    private static final String TAG = "HttpItem";

    public static final int DEFAULT_HTTP_TIME_OUT = 30;

    public static final int MSG_QUEUE_TYPE_SEND = 0;
    public static final int MSG_QUEUE_TYPE_POST_FORM = 6;

    /**
     * There is a single result object per item; callbackCurRequest fills it and
     * callbackRequestDone hands it to the listener together with the form data.
     */
    HttpResult result = new HttpResult();

    /**
     * Starts at DEFAULT_HTTP_TIME_OUT and can be changed by task id through
     * HttpQueue.set_item_timeout.
     */
    int timeout;
    /**
     * method的类型
     */
    int type;
    /**
     * 信息队列的优先级
     */
    int priority;
    /**
     * http请求URL
     */
    String url;
    /**
     * 执行http请求的连接
     */
    NSURLConnection connection;
    /**
     * 存储信息
     */
    HttpParameter param;
    /**
     * 状态标志
     */
    boolean bStoped;
    /**
     * 下载标志
     */
    boolean bImage;

    /**
     * Passed to the connection unchanged; HttpQueue.downloadImage sets it.
     */
    String downloadKey;
    /**
     * Set when the URL began with the prefix slient_. Such items are left out of HttpQueue's
     * shared counters, and network_change does nothing for them.
     */
    boolean bSilent;
    /**
     * 回调接口
     */
    public HttpQueueListener listener;
    /**
     * 管理此请求的HttpQueue
     */
    HttpQueue delegate;
    /**
     * 表单数据
     */
    Dictionary<String, Object> form_data;

    /**
     * 请求头信息,其中都为key-value值
     */
    Dictionary<String, String> request_header;

    /**
     * LZMA压缩
     */
    boolean bLZMA;

    /**
     * 已下载大小
     */
    int downloadSize;
    /**
     * 下载总大小
     */
    int downloadTotalSize;
    /**
     * 是否解析json
     */
    boolean bjson;

    /**
     * Assigned by HttpQueue.insertAItem and returned by get, post and downloadImage, so callers
     * can cancel the task or look it up.
     */
    int id_task;
    /**
     * 返回状态值
     */
    int status;

    /**
     * 请求处于哪种状态，可分为3种
     */
    int network_status;
    /**
     * request_sleep为请求间隔，0为直接连接
     * error_ratio为发生错误的几率
     */
    public static int request_sleep = 0;
    /**
     * Percent chance, tested in __startConnection, that a request fails with status -1 without
     * connecting. 0 turns this off, and 100 or more fails every request.
     */
    public static int error_ratio = 0;

    /**
     * network_status三种状态
     */
    static final int __http_network_status1 = 0;
    /**
     * Reached one second after startConnection; network_change reports it and schedules the move
     * to the third state.
     */
    static final int __http_network_status2 = 1;
    /**
     * Reached five seconds after the second state, and only if the item is still running and not
     * silent.
     */
    static final int __http_network_status3 = 2;

    /**
     * 构造函数
     * param 表示params信息
     * url 表示当前请求linkURL地址
     * request_header 表示http请求头部信息
     * @param parameter
     * @param listener
     * @param type
     * @param priority
     * @param url
     * @param request_header
     */
    HttpItem(HttpParameter parameter, HttpQueueListener listener, int type, int priority, String url, Dictionary<String, String> request_header) {
        this.param = new HttpParameter(parameter);
        this.listener = listener;
        this.type = type;
        this.priority = priority;
        delegate = null;
        if (url.startsWith("slient_")) {
            this.url = url.substring(7);
            bSilent = true;
        } else {
            this.url = url;
            bSilent = false;
        }
        this.request_header = request_header;
        connection = null;
        downloadSize = 0;
        downloadTotalSize = 0;
        // Stays -1 until callbackCurRequest stores the result code; this equals
        // HttpQueue.HTTP_ERROR_UNKOWN.
        status = -1;
        timeout = DEFAULT_HTTP_TIME_OUT;
    }
    /**
     * 构造函数
     * param 表示params信息
     * url 表示当前请求linkURL地址
     * form_data 存储form表单
     * request_header 表示http请求头部信息
     * @param parameter
     * @param listener
     * @param type
     * @param priority
     * @param url
     * @param request_header
     */
    HttpItem(HttpParameter parameter, HttpQueueListener listener, int type, int priority, String url, Dictionary<String, String> request_header, Dictionary<String, Object> form_data) {
        this.param = new HttpParameter(parameter);
        this.listener = listener;
        this.type = type;
        this.priority = priority;
        delegate = null;
        if (url.startsWith("slient_")) {
            this.url = url.substring(7);
            bSilent = true;
        } else {
            this.url = url;
            bSilent = false;
        }
        if (this.type == MSG_QUEUE_TYPE_POST_FORM) {
            int n = this.url.indexOf('?');
            if(n != -1) {
                this.url = this.url.substring(0, n);
            }
        }
        this.request_header = request_header;
        this.form_data = form_data;
        connection = null;
        downloadSize = 0;
        downloadTotalSize = 0;
        status = -1;
        // Initial LZMA choice: a form post checks for an lzma key in the form, and other types
        // look for lzma=1 in the URL. HttpQueue.post and get overwrite it with their own argument.
        if (this.type == MSG_QUEUE_TYPE_POST_FORM && this.form_data != null) {
            bLZMA = this.form_data.get("lzma") != null;
        } else {
            if (this.url != null) {
                bLZMA = this.url.indexOf("lzma=1") != -1;
            }
        }
        // Keeps the item idle until startConnection clears the flag, so a callbackRequestDone
        // before any start does nothing.
        bStoped = true;
        timeout = DEFAULT_HTTP_TIME_OUT;
    }
    /**
     * 对每个请求进行处理；
     */
    void __startConnection() {
        //需要随机抛出一个模拟的HTTP请求结果返回
        final Random r = new Random();
        // nextInt() & 0xff gives 0..255, and % 100 folds that to 0..99. For example, 230 becomes
        // 30, which fails the request when error_ratio is above 30.
        if ((r.nextInt() & 0xff) % 100 < error_ratio) {
            if (connection != null) {
                connection.stop();
            }
            connection = null;
            // The failure is reported through a message on the current thread's Looper, so the
            // callback runs after __startConnection and its caller have returned.
            new Handler(){
                {
                    Message msg = obtainMessage();
                    sendMessage(msg);
                }
                @Override
                public void handleMessage(Message msg) {
                    callbackCurRequest(-1);
                }
            };
            return;
        }

        // Any other type starts no connection, and the item keeps its slot until it is stopped or
        // cancelled.
        if (type == MSG_QUEUE_TYPE_SEND) {
            startSendConnection();
        } else if (type == MSG_QUEUE_TYPE_POST_FORM) {
            startPostFormDataConnection();
        }
    }
    /**
     * 将返回数据封装成一个HttpResultData，再对此对象进行构造回调函数；
     * @param n
     */
    void callbackCurRequest(int n) {
        // The connection's bytes and parsed json are copied only while a connection exists; after
        // stop or the simulated failure, the result keeps whatever it held before.
        HttpResult result = this.result;
        status = n;
        result.url = url;
        if (connection != null) {
            result.resultData = connection.byteArray;
            result.hjson = connection.json;
        }
        callbackRequestDone();
    }
    /**
     * 请求完毕之后回调函数，调用delegate的返回函数，和listener的返回函数
     */
    void callbackRequestDone() {
        // bStoped makes completion run once per start: the first call sets it, and later calls, or
        // calls after stop, skip everything.
        if (!bStoped) {
            bStoped = true;
            if (delegate != null) {
                // Step one removes the item from the queue's connections before the listener runs,
                // so the listener sees the freed slot. Step two runs after the listener, fixes the
                // shared counters and schedules the next start.
                delegate.request_over_step1(this);
            }
            if (listener != null) {
                result.postForm = form_data;
                try {
                    // The logging is wrapped because hjson or resultData may be null, for example
                    // after a simulated failure; the exception is only logged.
                    Log.i(TAG, result.hjson.toString());
                    Log.i(TAG, result.resultData.toString());
                } catch (Exception e) {
                    KXLog.w("MiliException", e.toString() + " at HttpItem.java:272");
                }
                listener.http_callback(delegate, result, param, status);
            }
            if (delegate != null) {
                delegate.request_over_step2(this);
            }
        }
        // Cleared even when completion was skipped, so no later progress call reaches the old
        // listener.
        listener = null;
    }
    /**
     * cmwap 停止并开始连接
     */
    void cmwap_restart() {
        // stop clears the listener, so it is saved and restored before the item starts again with
        // a fresh connection.
        HttpQueueListener l = listener;
        stop();
        listener = l;
        startConnection();
    }
    /**
     * 下载进度条，这里是调用 listener.http_download_progress函数
     * @param n
     * @param n2
     */
    void downloadProgress(int n, int n2) {
        if (listener != null) {
            // The listener gets a copy of param, so it cannot change the item's scalar fields; obj
            // is still shared.
            listener.http_download_progress(n, n2, new HttpParameter(param));
        }
    }
    /**
     * 用来切换network_status三种状态
     */
    void network_change() {
        // Silent and stopped items leave the counters alone; this also ends the five-second chain
        // once the request completes or is cancelled.
        if (bSilent) {
            return;
        }
        if (bStoped) {
            return;
        }
        // The first step reports the second state and schedules another call in 5000 ms. That call
        // moves to the third state if the item is still running. From the third state nothing
        // further happens.
        if (network_status == __http_network_status1) {
            network_status = __http_network_status2;
            new Handler(){
                {
                    Message msg = obtainMessage();
                    sendMessageDelayed(msg, 5000);
                }
                @Override
                public void handleMessage(Message msg) {
                    network_change();
                }
            };
            delegate.request_network_change(this);
        } else if (network_status == __http_network_status2) {
            network_status = __http_network_status3;
            delegate.request_network_change(this);
        }
    }

    /**
     * 开始连接，如未设置间隔时间request_sleep，则直接调用__startConnection函数进行处理；
     * 否则延迟request_sleep后再调用__startConnection函数
     * 请求的各种状态值更改后，发送通知；
     */
    void startConnection() {
        // Cleared first so that callbackRequestDone will run for this start.
        bStoped = false;
        // A non-null connection means the item is already running, so the call does nothing.
        if (connection == null) {
            // URLs with this prefix get no connection, but the network_status timers below still
            // run.
            if (url.startsWith("http://haijiao")) {
                // 此类URL不发起连接
            } else 	if (request_sleep == 0) {
                __startConnection();
            } else {
                // When request_sleep is set, the connection starts that many milliseconds later,
                // on the current thread's Looper.
                new Handler(){
                    {
                        Message message = obtainMessage();
                        sendMessageDelayed(message, request_sleep);
                    }
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        __startConnection();
                    }
                };
            }
            // Every start resets the item to the first state and checks it again after 1000 ms
            // through network_change.
            network_status = __http_network_status1;
            new Handler(){
                {
                    Message message = obtainMessage();
                    sendMessageDelayed(message, 1000);
                }
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    network_change();;
                }
            };
        }
    }
    /**
     * 将请求方面设置为上传的类型post
     */
    void startPostFormDataConnection() {
        // Each start builds a fresh connection from the item's settings and runs it on a new
        // thread; httpItem gives the connection a back reference to this item.
        connection = new NSURLConnection();
        connection.downloadKey = downloadKey;
        connection.header = request_header;
        connection.bjson = bjson;
        connection.blzma = bLZMA;
        connection.bImage = bImage;

        // bPost and bMultipary together select a multipart post of form_data to the URL, which had
        // its query string removed.
        connection.bPost = true;
        connection.bMultipary = true;
        connection.formData = form_data;
        connection.requestUrl = url;
        connection.httpItem = this;
        try {
            new Thread(connection).start();
        } catch (Exception e) {
        }
    }
    /**
     * 将请求方面设置为发送的类型send
     */
    void startSendConnection() {
        connection = new NSURLConnection();
        connection.downloadKey = downloadKey;
        connection.header = request_header;
        connection.bjson = bjson;
        connection.blzma = bLZMA;
        connection.bImage = bImage;
        // bPost false is the plain send that HttpQueue.get and downloadImage use.
        connection.bPost = false;
        connection.requestUrl = url;
        connection.httpItem = this;
        try {
            new Thread(connection).start();
        } catch (Exception e) {
        }
    }

    /**
     * 停止NSURLConnection连接，将此对象的监听器和连接清空
     */
    void stop() {
        // Marking the item stopped first makes any later callbackRequestDone skip both the queue
        // and the listener.
        bStoped = true;
        if (connection != null) {
            connection.stop();
        }
        connection = null;
        listener = null;
    }

    /**
     * 上传进度条，这里是调用 listener.http_upload_progress函数
     * @param n
     * @param n2
     */
    void uploadProgress(int n, int n2) {
        if (listener != null) {
            listener.http_upload_progress(n, n2, new HttpParameter(param));
        }
    }


}
