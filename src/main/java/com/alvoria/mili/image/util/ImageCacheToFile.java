package com.alvoria.mili.image.util;

import android.content.Context;

import com.alvoria.mili.util.ImageQueryQueue;

import model.Global;

/**
 * Downloads a picture into its ImageCache file, to be shown later from there (the start screen
 * poster).
 */
public class ImageCacheToFile {
	public ImageCacheToFile(Context context) {
	}
	
	/**
	 * type -1 (the only one used) is the picture as the URL gives it.
	 */
	public void cacheImageWithUrlAndType(String url, int type) {
		Global.getSharedInstance().multiHttp.downloadImage(url, null, null, 0, ImageQueryQueue.get_file_cache_for_key(url));
	}
}
