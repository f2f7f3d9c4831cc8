package com.alvoria.mili.chat.network;

/**
 * Listener for update of progress of HTTP client library
 */
public interface HttpProgressListener {
	/**
	 * Use this method to display updated progress value
	 * @param current - count of downloaded or uploaded bytes
	 * @param total - count of total bytes
	 */
	void transferred(long current, long total);
}
