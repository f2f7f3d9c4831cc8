package com.alvoria.mili.image.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.chat.util.ImageUtil;
import com.alvoria.mili.util.ImageQueryQueue;

import java.io.File;

/**
 * Pictures by URL: a memory cache of decoded bitmaps (least recently used go first, an eighth of
 * the heap), and the file each URL is kept in, the same file ImageQueryQueue reads and writes.
 */
public class ImageCache {
	private static ImageCache instance;
	private Context context;
	private LruCache<String, Bitmap> hardCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};
	
	public static synchronized ImageCache getInstance() {
		if (instance == null)
			instance = new ImageCache();
		return instance;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
	
	public Bitmap loadMemoryCacheImage(String url) {
		return hardCache.get(url);
	}
	
	public void addBitmapToHardCache(String url, Bitmap bitmap) {
		hardCache.put(url, bitmap);
	}
	
	/**
	 * The path of the cache file for a URL (or any name). Without external storage the file cache
	 * has no files, so the app's own cache directory is used.
	 */
	public String getFileByUrl(String url) {
		String key = ImageQueryQueue.get_file_cache_for_key(url);
		File file = MiliApplication.cacheFileManager.getImageCacheWorker().getFile(key);
		if (file == null)
			file = new File(context.getCacheDir(), key);
		return file.getAbsolutePath();
	}
	
	/**
	 * Decodes a picture file, or gives null; with resize, sampled down to about 600 pixels.
	 */
	public static Bitmap loadBitmapFromFile(String path, boolean resize) {
		return ImageUtil.loadBitmapFromFile(path, resize);
	}
}
