/*
 * Base for request engines. It holds the Android context and a request parameter map, and it runs
 * a request in one of two ways: synchronously through the subclass's execSync, or on a
 * KXHttpRequestAsynTask that passes the response or the cancellation on to a callback. It also
 * builds error responses. All engines share one static millisecond offset, which turns the local
 * clock into server time.
 */
package com.alvoria.mili.chat.commen;

import android.content.Context;

import com.alvoria.mili.R;

import java.util.HashMap;
import java.util.Map;

public abstract class IKXDataEngine<T> {
    /**
     * Milliseconds added to the local clock to get server time. It is static, so one value serves
     * every engine. It starts at 0, which makes server time equal local time until it is set.
     */
    private static long timeDiff = 0;

    /**
     * Returns seconds. For example, with timeDiff 2000 and a local clock of 1,000,000 ms, this
     * gives 1,002,000 / 1000 = 1002.
     */
    public static long getServerTime() {
        return (timeDiff + System.currentTimeMillis()) / 1000;
    }

    public static long getTimeDiff() {
        return timeDiff;
    }

    /**
     * Takes the server time in seconds. A value of zero or below is ignored, and the previous
     * offset is kept.
     */
    public static void setServerTime(long server) {
        if (server > 0)
            IKXDataEngine.timeDiff = server * 1000 - System.currentTimeMillis();
    }

    public static void setTimeDiff(long timeDiff) {
        IKXDataEngine.timeDiff = timeDiff;
    }

    protected Context context;

    protected Map<String, Object> requestParameter = new HashMap<String, Object>();

    long servertime = -1;

    public KXHttpRequestAsynTask<T> execByAsynTask(Context context,
            KXDataEngine.IDealwithResult<T> callback) {
        return execByAsynTask(context, callback, null);
    }

    public KXHttpRequestAsynTask<T> execByAsynTask(Context context,
            final KXDataEngine.IDealwithResult<T> callback, KXHttpRequestAsynTask.TaskExtraData data) {
        // The anonymous task only relays the response and the cancel to the callback. The callback
        // must not be null, or either relay throws NullPointerException.
        KXHttpRequestAsynTask<T> task = new KXHttpRequestAsynTask<T>() {
            protected void onResponse(KXResponse<T> response) {
                callback.onResponse(response);
            };

            protected void onCancleTask() {
                callback.onCancleTask();
            };

        };

        task.setTaskExtraData(data);
        task.setEngine(context, this);
        task.execute();

        return task;
    }

    public abstract KXResponse<T> execSync();

    public Context getContext() {
        return this.context;
    }

    public Map<String, Object> getRequestParameter() {
        return requestParameter;
    }

    /**
     * Builds a response that carries only the code, this engine's parameter map and servertime.
     * Codes -1005 and 0 get a localized error text, which needs context to be set. Any other code
     * leaves errorMessage unset.
     */
    public KXResponse<T> getResponse(int code) {
        KXResponse<T> kxResponse = new KXResponse<T>();
        kxResponse.resultCode = code;
        kxResponse.requestParameter = requestParameter;
        kxResponse.serverTime = servertime;
        if (code == -1005) {
            kxResponse.errorMessage = context.getResources().getString(R.string.response_err_network);
        } else if (code == 0) {
            kxResponse.errorMessage = context.getResources().getString(R.string.response_err);
        }
        return kxResponse;
    }

    /**
     * Stores the caller's map itself, replacing the engine's own empty map, so later changes
     * through either reference are seen by both.
     */
    public void init(Context context, Map<String, Object> requestParameter) {
        this.context = context;
        this.requestParameter = requestParameter;
    }

    public void setContext(Context context) {
        this.context = context;
    }

}
