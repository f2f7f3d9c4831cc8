/*
 * Fetches a static map image centred on a coordinate from a map web service and keeps the latest
 * decoded bitmap in one shared static field. run starts the request, and its callback swaps the
 * new bitmap into the cache and recycles the old one. getCachedImage reads the cache, skipping a
 * recycled bitmap, and release recycles and clears it.
 */
package com.alvoria.mili.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class BaiduMapImageGetter {
	private static Bitmap cachedImage = null;

	private BaiduMapImageGetter() {
	}

	public static Bitmap getCachedImage() {
		if (cachedImage == null || cachedImage.isRecycled()) {
			return null;
		}

		return cachedImage;
	}

	public static void release() {
		if (cachedImage != null && !cachedImage.isRecycled()) {
			cachedImage.recycle();
		}

		cachedImage = null;
	}

	public static void run(int width, int height, double latitude, double longitude, final OnCompleteListener listener) {
		// Going through the integer microdegree point truncates to six decimals, so 39.9151234567
		// becomes 39915123 and then 39.915123. Longitude goes first in the centre parameter.
		final GeoPoint center = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
		double pointy =center.getLatitudeE6() / 1.0E6;
		double pointx = center.getLongitudeE6() / 1.0E6;
		String url = "http://api.map.baidu.com/staticimage?center=" + pointx + "," + pointy + "&width=" + width
				+ "&height=" + height + "&zoom=16";

		Global.getSharedInstance().http.get(url, new HttpQueueListener() {
			@Override
			public void http_callback(HttpQueue queue, HttpResult result, HttpParameter param, int extParam) {
				byte[] imageData = result.resultData;
				if (imageData == null) {
					listener.onComplete(null);
					return;
				}

				Bitmap image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
				// A missing or undecodable response reports null and leaves the cached bitmap
				// untouched.
				if (image == null) {
					listener.onComplete(null);
				} else {
					Bitmap oldImage = BaiduMapImageGetter.cachedImage;

					BaiduMapImageGetter.cachedImage = image;
					if (oldImage != null && !oldImage.isRecycled()) {
						oldImage.recycle();
					}

					// The bitmap handed out is the cached one, so the next successful run or a
					// release call recycles it while the caller may still hold it.
					listener.onComplete(BaiduMapImageGetter.cachedImage);
				}
			}

			@Override
			public void http_download_progress(int amountDownloaded, int totalAmountToDownload, HttpParameter param) {

			}

			@Override
			public void http_upload_progress(int amountUploaded, int totalAmountToUpload, HttpParameter param) {

			}
		}, null, null, 0, false, false);
	}

	public interface OnCompleteListener {
		void onComplete(Bitmap bitmap);
	}
}
