/*
 * Adapts a query-queue listener to an image listener, casting each result object to a Bitmap and
 * forwarding it and the progress calls while a target remains.
 */
package com.alvoria.mili.util;

import android.graphics.Bitmap;

// load bitmap queue listener
final class ImageCallback implements QueryQueueListener {
	ImageQueryQueueListener listener;
	
	ImageCallback(ImageQueryQueueListener listener) {
		this.listener = listener;
	}
	@Override
	public void queue_callback(QueryQueue queue, Object object, int id,
			Object param, int ret) {
		// The result must be a Bitmap or null, otherwise the cast throws.
		Bitmap bitmap = (Bitmap)object;
		if (listener != null) {
			listener.queue_callback(queue, bitmap, id, param, ret);
		}
		// After the first result the reference is dropped, so later results and progress calls are
		// ignored.
		listener = null;   // 只回调一次
	}
	@Override
	public void queue_download_progress(QueryQueue queue, int order,
			Object param, int amountDownloaded, int totalAmountToDownload) {
		if (listener != null) {
			listener.queue_download_progress(queue, order, param, amountDownloaded, totalAmountToDownload);
		}
	}
	@Override
	public void queue_upload_progress(QueryQueue queue, int order,
			Object param, int amountUploaded, int totalAmountToUpload) {
		if (listener != null) {
			listener.queue_upload_progress(queue, order, param, amountUploaded, totalAmountToUpload);
		}
		
	}
}
