/*
 * Reads an engine's locally cached data on a background thread and passes it to onResponse on the
 * UI thread. setEngine must run first; it also gives the engine the application context. Engines
 * that keep no cache file build the response from getResponse(0). Otherwise the cached JSON string
 * is parsed and routed to parse or parseError.
 */
package com.alvoria.mili.chat.commen;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 加载本地缓存的异步任务
 *
 * @param <T>
 */
public abstract class KXLoadCacheTask<T> extends
		AsyncTask<Void, Void, KXResponse<T>> {

	KXDataEngine<T> engine;
	
	Context context;

	/**
	 * 设置加载缓存所用的数据引擎
	 * @param context
	 * @param engine
	 */
	public void setEngine(Context context, KXDataEngine<T> engine) {
		this.context = context.getApplicationContext();
		this.engine = engine;
		engine.context = this.context;
	}

	private KXResponse<T> getErrorResponse(int errCode) {
		KXResponse<T> response = new KXResponse<T>();
		response.setResultCode(errCode);
		return response;
	}

	@Override
	protected KXResponse<T> doInBackground(Void... arg0) {
		KXResponse<T> response;
        // The 0 argument is passed to both cache calls; its meaning lives in the engine.
        if (!engine.isSaveCacheFile()) {
            response = engine.getResponse(0);
        } else {
            //获取本地数据
            String jsonString = engine.getCacheFileContext(context, 0);
            //解析本地数据
            try {
                if(TextUtils.isEmpty(jsonString)){
                    // An empty or missing cache file falls back to the engine's own response, the
                    // same as when there is no cache file.
                    response = engine.getResponse(0);
                }else{
                    JSONObject jsonObject = new JSONObject(jsonString);
                    jsonObject = jsonObject.getJSONObject("result");
                    // A missing "ret" reads as -1, so only an explicit 0 is treated as success.
                    // For example, {"result":{"ret":1}} goes to parseError.
                    if(jsonObject.optInt("ret", -1) != 0){
                        response = engine.parseError(jsonObject);
                    }else{
                        response = engine.parse(jsonObject);
                    }
                }
            } catch (JSONException e) {
                // Malformed JSON, or a cache without a "result" object, becomes a response with
                // only RESULT_PARSE_JSON_ERR set.
                response = getErrorResponse(KXResponse.RESULT_PARSE_JSON_ERR);
            }
        }
		return response;
	}

	@Override
	protected void onPostExecute(KXResponse<T> result) {
		onResponse(result);
	}

	abstract void onResponse(KXResponse<T> result);

}
