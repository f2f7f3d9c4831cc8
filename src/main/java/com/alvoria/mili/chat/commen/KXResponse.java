/*
 * Holds the outcome of a request: a result code, an error message, a typed result list, a total
 * count, the server time and the parameters that were sent. Callers test for success with
 * isSucceed, which accepts only RESULT_OK.
 */
package com.alvoria.mili.chat.commen;

import java.util.List;
import java.util.Map;

/**
 * 网络请求的返回结果
 */
public class KXResponse<T> {
	/** 表示本地服务器返回的结果为0 */
	public static final int RESULT_ERR = 0;
	/** 表示本地服务器返回的结果为1 */
	public static final int RESULT_OK = 1;
	/**
	 * Positive codes are passed through from the server. The negative codes from here on are set
	 * on the client for local failures.
	 */
	public static final int RESULT_CAPTCHA_ERR = 19006;
	public static final int RESULT_VALIDATE_NEED_ERR = 19008;
	public static final int RESULT_INPUT_ERROR = 100303;
	/**
	 * 解析数据出错
	 */
	public static final int RESULT_PARSE_JSON_ERR = -1001;
	public static final int RESULT_HTTP_ERR = -1002;
	public static final int RESULT_SECURITY_ERR = -1003;
	/** 网络连接错误，是否有网络连接 */
	public static final int RESULT_NO_NETWORK = -1005;
	
	int total;
	/**
	 * Defaults to 0, which is RESULT_ERR, so a response whose code is never set does not count as
	 * a success.
	 */
	public int resultCode;
	String errorMessage;
	List<T> resultList;
	Map<String, Object> requestParameter;
	long serverTime;

	public static boolean isSucceed(KXResponse<?> response) {
		// A null response counts as failure. Any code except RESULT_OK, including 0, fails.
		return null != response && response.getResultCode() == RESULT_OK;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public Map<String, Object> getRequestParameters() {
		return requestParameter;
	}

	public int getResultCode() {
		return resultCode;
	}

	public List<T> getResultList() {
		return resultList;
	}

	public long getServerTime() {
		return serverTime;
	}

	public int getTotal() {
		return total;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public void setRequestParameters(Map<String, Object> requestParameter) {
		this.requestParameter = requestParameter;
	}

	public void setResultCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public void setResultList(List<T> resultList) {
		this.resultList = resultList;
	}

	public void setServerTime(long serverTime) {
		this.serverTime = serverTime;
	}

	public void setTotal(int total) {
		this.total = total;
	}
}
