package network;

/**
 * @description HttpQueueListener 是网络请求及上传回调相关接口
 */
public interface HttpQueueListener {
	/**
	 * http 请求回调函数
	 * @param httpQueue
	 * @param result
	 * @param param
	 * @param status
	 */
	void http_callback(HttpQueue httpQueue, HttpResult result, HttpParameter param, int status);
	/**
	 * 下载进度回调函数
	 * @param downloadSize
	 * @param downloadTotalSize
	 * @param param
	 */
    void http_download_progress(int downloadSize, int downloadTotalSize, HttpParameter param);
	/**
	 * 上传进度回调函数
	 * @param uploadSize
	 * @param uploadTotalSize
	 * @param param
	 */
	void http_upload_progress(int uploadSize, int uploadTotalSize, HttpParameter param);
}
