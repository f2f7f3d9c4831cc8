package com.alvoria.mili.chat.commen;

import android.content.Context;
import android.text.TextUtils;

import com.alvoria.mili.chat.network.HttpConnection;
import com.alvoria.mili.chat.network.HttpException;
import com.alvoria.mili.chat.network.HttpMethod;
import com.alvoria.mili.chat.network.HttpProgressListener;
import com.alvoria.mili.oauth.OpenApi;
import com.alvoria.mili.util.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import model.Account;
import model.Global;

import org.json.JSONObject;

/**
 * Engine that gets its data from the API. Subclasses set httpPath (relative to the account's base
 * URL, e.g. "message/new.json") and httpMethod, put the request parameters into requestParameter
 * and turn the reply into a response in parse. Requests are signed like the rest of the app
 * (oauth.OpenApi with the signed-in account); File parameters go up as multipart file parts.
 */
public abstract class KXDataEngine<T> extends IKXDataEngine<T> {

	/**
	 * 异步请求的结果回调
	 */
	public interface IDealwithResult<T> {
		void onResponse(KXResponse<T> response);

		void onCancleTask();
	}

	protected String httpPath;
	protected HttpMethod httpMethod = HttpMethod.GET;
	private HttpProgressListener httpProgressListener;

	/**
	 * Sends the request and parses the JSON reply. A top-level "result" object is unwrapped; a
	 * non-zero "ret" goes to parseError, anything else to parse. A failed request gives
	 * RESULT_NO_NETWORK without a network, else RESULT_HTTP_ERR; an unreadable reply gives
	 * RESULT_PARSE_JSON_ERR.
	 */
	@Override
	public KXResponse<T> execSync() {
		String content;
		try {
			content = httpRequest();
		} catch (HttpException e) {
			return getResponse(HttpConnection.checkNetworkAvailable(context) == 0 ? KXResponse.RESULT_NO_NETWORK
					: KXResponse.RESULT_HTTP_ERR);
		}
		try {
			JSONObject json = TextUtils.isEmpty(content) ? null : new JSONObject(content);
			if (json != null && json.optJSONObject("result") != null) {
				json = json.optJSONObject("result");
			}
			if (json != null && json.optInt("ret", 0) != 0) {
				return parseError(json);
			}
			if (isSaveCacheFile()) {
				saveCacheFile(content, 0);
			}
			return parse(json);
		} catch (Exception e) {
			return getResponse(KXResponse.RESULT_PARSE_JSON_ERR);
		}
	}

	/**
	 * Signs and sends the request, returning the reply text.
	 */
	public String httpRequest() throws HttpException {
		Account account = Global.getSharedInstance().getAccount();
		StringBuilder url = new StringBuilder(account.getLoginUrl());
		if (!httpPath.startsWith("/")) {
			url.append('/');
		}
		url.append(httpPath);
		Map<String, Object> files = new HashMap<String, Object>();
		char sep = '?';
		if (requestParameter != null) {
			for (Map.Entry<String, Object> e : requestParameter.entrySet()) {
				if (e.getValue() instanceof File) {
					files.put(e.getKey(), e.getValue());
				} else {
					url.append(sep).append(utils.URLEncode(e.getKey())).append('=')
							.append(utils.URLEncode(String.valueOf(e.getValue())));
					sep = '&';
				}
			}
		}
		HttpConnection connection = new HttpConnection(context);
		if (isPostRequest()) {
			// Like RequestQueue.post_form: the query is signed and moved into the form, then the
			// files are added unsigned.
			Hashtable<String, Object> form = new Hashtable<String, Object>();
			String postUrl = OpenApi.getOpenApiPostSignature(url.toString(), account.getXAuth_APP_KEY(),
					account.getXAuth_APP_SECRET(), account.getAccess_token(), account.getTokenSecret(), form);
			form.putAll(files);
			return connection.httpRequest(postUrl, HttpMethod.POST, form, null, null, httpProgressListener);
		}
		String getUrl = OpenApi.getOpenApiSignature(url.toString(), account.getXAuth_APP_KEY(),
				account.getXAuth_APP_SECRET(), account.getAccess_token(), account.getTokenSecret());
		return connection.httpRequest(getUrl, HttpMethod.GET, null, null, null, null);
	}

	protected abstract KXResponse<T> parse(JSONObject json);

	/**
	 * A failed reply: the code is its "ret" (RESULT_ERR for a ret of 1, which would read as
	 * RESULT_OK), RESULT_SECURITY_ERR when the token is no longer valid (1004, 100100-100115,
	 * 100500-100505); the message is its "error".
	 */
	protected KXResponse<T> parseError(JSONObject json) {
		int ret = json.optInt("ret", KXResponse.RESULT_ERR);
		if (ret == KXResponse.RESULT_OK) {
			ret = KXResponse.RESULT_ERR;
		}
		if (ret == 1004 || (ret >= 100100 && ret <= 100115) || (ret >= 100500 && ret <= 100505)) {
			ret = KXResponse.RESULT_SECURITY_ERR;
		}
		KXResponse<T> response = getResponse(ret);
		String error = json.optString("error", null);
		if (!TextUtils.isEmpty(error)) {
			response.setErrorMessage(error);
		}
		return response;
	}

	protected List<T> asList(T item) {
		List<T> list = new ArrayList<T>();
		list.add(item);
		return list;
	}

	public boolean isPostRequest() {
		return httpMethod == HttpMethod.POST;
	}

	/**
	 * Told the upload progress of POST requests.
	 */
	public void setHttpProgressListener(HttpProgressListener listener) {
		this.httpProgressListener = listener;
	}

	/**
	 * Whether successful replies are kept as a cache file for KXLoadCacheTask; no by default.
	 */
	protected boolean isSaveCacheFile() {
		return false;
	}

	private File getCacheFile(Context context, int index) {
		return new File(context.getCacheDir(), getClass().getName() + "_" + index);
	}

	private void saveCacheFile(String content, int index) throws IOException {
		OutputStream out = new FileOutputStream(getCacheFile(context, index));
		try {
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	/**
	 * The reply kept by the last successful request, or null when there is none.
	 */
	protected String getCacheFileContext(Context context, int index) {
		try {
			Scanner scanner = new Scanner(getCacheFile(context, index), "UTF-8");
			try {
				return scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
			} finally {
				scanner.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
