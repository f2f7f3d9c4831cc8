/*
 * Callbacks a QueryQueue makes to a requester: one final result with a status constant, plus
 * download and upload progress.
 */
package com.alvoria.mili.util;

public interface QueryQueueListener {
	public void queue_callback(QueryQueue queue, Object data, int handle_id, Object param, int status);
	
	public void queue_download_progress(QueryQueue queue, int handle_id, Object param, int download, int total); 
	
	public void queue_upload_progress(QueryQueue queue, int handle_id, Object param, int upload, int total); 

}
