/*
 * Outcome of one HttpItem request as passed to HttpQueueListener.http_callback: the URL, raw
 * bytes, parsed json, an error field and the posted form.
 */
package network;

import java.util.Dictionary;

/**
 * @description 封装http请求的结果信息，将其放入数据格式result中，并进行传递;这里将得到的data保存成json，jsonArray
 */
public class HttpResult {
	/**
	 * http请求的result
	 */
	public String url;
	public byte[] resultData;
	public String error;
	/**
	 * 解析后的json对象
	 */
	public Object hjson;

	Dictionary<String, Object> postForm;

	public HttpResult() {
	}

	/**
	 * Shallow copy: the byte array and objects are shared.
	 */
	public HttpResult(HttpResult result) {
		url = result.url;
		resultData = result.resultData;
		error = result.error;
		hjson = result.hjson;
		postForm = result.postForm;
	}
}
