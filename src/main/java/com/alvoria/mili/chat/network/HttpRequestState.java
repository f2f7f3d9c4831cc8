/*
 * Holds one HTTP request's outcome under a task id set at construction; parseData fills code,
 * request and error from JSON, and the response is set only by its setter.
 */
package com.alvoria.mili.chat.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP 请求结果状态值
 */
public class HttpRequestState {
	/**
	 * 错误码
	 */
	private int statusCode;
	/**
	 * 请求内容
	 */
	private String request;
	/**
	 * 错误信息
	 */
	private String error;
	/**
	 * 返回值
	 */
	private String reponse;

	private long taskId;

	public HttpRequestState(long taskId) {
		this.taskId = taskId;
	}

	public String getError() {
		return error;
	}

	public String getReponse() {
		return reponse;
	}

	public String getRequest() {
		return request;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public long getTaskId() {
		return taskId;
	}

	/**
	 * Null input changes nothing; malformed JSON throws before any field is set. Missing keys give
	 * 0 or an empty string via the optInt and optString defaults.
	 */
	public void parseData(String data) throws JSONException {
		if (data != null) {
			JSONObject json = new JSONObject(data);
			if (json != null) {
				statusCode = json.optInt("error_code");
				request = json.optString("request");
				error = json.optString("error");
			}
		}
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setReponse(String reponse) {
		this.reponse = reponse;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

}
