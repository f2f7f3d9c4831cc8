/*
 * Holds one queued request's URL, caller data, listener, batch and task numbers, and transfer
 * progress.
 */
package com.alvoria.mili.util;

final class QUERY_QUEUE_PARAM {
	int handle_id;
	
	int[] seqs;
	String url;
	Object param;
	QueryQueueListener listener;
	boolean bDownload;
	int task;
	int query_counter;
	
	// 下载的进度
	int download_size;
	int download_total_size;
	
	// 上传的进度
	int upload_size;
	int upload_total_size;
}
