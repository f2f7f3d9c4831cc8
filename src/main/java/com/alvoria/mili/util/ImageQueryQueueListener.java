/*
 * Callbacks an image queue reports to: the bitmap or error code for each task, plus upload and
 * download byte progress.
 */
package com.alvoria.mili.util;

import android.graphics.Bitmap;

public interface ImageQueryQueueListener {
	void queue_callback(QueryQueue queue, Bitmap photo, int task, Object tag, int error);
	void queue_upload_progress(QueryQueue queue, int task, Object tag, int written, int total);
	void queue_download_progress(QueryQueue queue, int task, Object tag, int received, int total);
}
