package com.alvoria.mili.commons.filemanger;

import com.alvoria.mili.commons.constants.MiliContants;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Holds the image cache and the data cache, keyed by directory name. Each can be either a real
 * disk cache or a no-op one, depending on storage state.
 */
public class CacheFileManager {

    private static final String NOMEDIA_IMAGE = ".cache_image";
    private static final String NOMEDIA_DATA = ".cache_data";
    private static final String TAG = "CacheFileManager";
	private HashMap<String, IDiskCache> mDiskCacheMap;

	public CacheFileManager(boolean isOn) {
		setDiskCache(isOn);
	}

	private void setDiskCache(boolean isOn) {
		KXLog.w(TAG, "switch disk cache workers because of SDCard mounted changing. [mounted:%s]", new Object[]{String.valueOf(isOn)});
		// A new map is filled and then assigned in one step instead of editing the current map in
		// place.
		HashMap<String, IDiskCache> map = new HashMap<String, IDiskCache>(3);
		
		if(isOn){
		    map.put(NOMEDIA_IMAGE, new BaseDiskCache(MiliContants.FILE_CACHE_DIR,
		            NOMEDIA_IMAGE));
		    map.put(NOMEDIA_DATA, new BaseDiskCache(MiliContants.FILE_CACHE_DIR,
		            NOMEDIA_DATA));
		} else {
		    // With storage off, both names map to the shared no-op cache, so reads miss and writes
		    // are dropped.
		    map.put(NOMEDIA_IMAGE, NullDiskCache.instance());
            map.put(NOMEDIA_DATA, NullDiskCache.instance());
		}
		
		mDiskCacheMap = map;
	}
	
	/**
	 * 给对应url返回 JSONString
	 */
	public byte[] getCacheJSON(String url) {
		InputStream is = null;
		ByteArrayOutputStream cache = new ByteArrayOutputStream();
		// Any failure, including a missing entry, is logged and yields null rather than an
		// exception.
		try {
			is = mDiskCacheMap.get(NOMEDIA_DATA).getInputStream(url);
			
			// Read the cached data.
			final byte[] chunk = new byte[1024];
			while (true) {
				final int count = is.read(chunk);
				// Stops on -1 at end of stream and also on a zero-length read.
				if (count <= 0)
					break;

				cache.write(chunk, 0, count);
			}

			byte[] data = cache.toByteArray();
			return data;

		} catch (Exception e) {
			KXLog.w("MiliException", e.getMessage() + " at "
					+ CacheFileManager.class.getSimpleName() + ".java:106");
		} finally {
			utils.closeSilently(is);
			utils.closeSilently(cache);
		}
		return null;
	}
	
	/**
	 * 给对应url返回 JSONString
	 */
	public String getCacheJSONString(String url) {
		byte[] imageData = getCacheJSON(url);
		if(imageData == null)return null;
		
		// Decodes with the platform default charset, the same one content.getBytes() uses when
		// storing.
		return new String(imageData);
	}
	
	public IDiskCache getDataCacheWorker() {
	    return getFileCacheWorkerForName(NOMEDIA_DATA);
	}
	
	public IDiskCache getImageCacheWorker() {
	    return getFileCacheWorkerForName(NOMEDIA_IMAGE);
	}
	
	/**
	 * Returns null for any name other than the two cache names.
	 */
	public IDiskCache getFileCacheWorkerForName(String cacheName){
	    return mDiskCacheMap.get(cacheName);
	}
	
	/**
	 * 判断对应url的JSONString是否存在
	 */
	public boolean hasRawJSON(String url){
		return mDiskCacheMap.get(NOMEDIA_DATA).exists(url);
	}
	
	public void storeRowJSON(String url, String content) {
		KXLog.f(TAG, content);
		// The url is passed unchanged as the cache key, and therefore as the file name.
		mDiskCacheMap.get(NOMEDIA_DATA).store(url, content.getBytes());
	}

	public void upDateCacheMap(boolean isOn) {
		setDiskCache(isOn);
	}
}
