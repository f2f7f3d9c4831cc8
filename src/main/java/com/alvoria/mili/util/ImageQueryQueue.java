/*
 * Answers image requests for QueryQueue: item_checker reads the memory cache, and
 * execute_cell_action turns the URL into a cache file name. If that file exists, a background
 * thread decodes it and a Handler passes the bitmap to the listener with code 200; otherwise
 * HttpQueue downloads the image under the same name. from_files holds the ids of pending file
 * reads, so cancelling and status checks look there before asking HttpQueue.
 */
package com.alvoria.mili.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.image.util.ImageCache;

import java.io.InputStream;
import java.util.Dictionary;
import java.util.Hashtable;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

public class ImageQueryQueue extends QueryQueue  {
	/**
	 * Ids of file reads that have not yet delivered. The handler delivers only ids it still finds
	 * here, so removing an id cancels its callback.
	 */
	Dictionary<Integer, Runnable> from_files = new Hashtable<Integer, Runnable>();
	HttpQueue http = new HttpQueue(1);

	public ImageQueryQueue() { 
	}

	public static void cacheImage(String url, Bitmap bitmap) {
		ImageCache.getInstance().addBitmapToHardCache(url, bitmap);
	}

	public static boolean fileExist(String path) {
		return MiliApplication.cacheFileManager.getImageCacheWorker().exists(path);
	}

	public static String findoutSuffix(String url) {
		String sfx = "bin";
		if (url == null) return sfx;
		
		int len = url.indexOf('?');
		if (len == -1) len = url.length();
		
		int last = url.lastIndexOf('.', len);
		if (last >= 0 && last > url.lastIndexOf('/', len)) sfx = url.substring(last + 1, len);
		
		return sfx;
	}

	private static Bitmap getCacheImage(String url) {
		return ImageCache.getInstance().loadMemoryCacheImage(url);
	}
	
	/**
	 * The name is the MD5 of the whole key plus its suffix, so the same URL always maps to the
	 * same file; a query string changes the hash but not the suffix.
	 */
	public static String get_file_cache_for_key(String key) {
		if (key == null) return null;
		return MD5.getMD5(key) + "." + findoutSuffix(key);
	}

	/**
	 * Cancelling a file read only drops its id; the reading thread keeps running, but its result
	 * is discarded when it arrives.
	 */
	@Override
	protected void cancel_cell_action(int id) {
		Runnable r = from_files.get(id);
		if (r != null) from_files.remove(id);
		else http.cancel_task(id);
	}
	
	public void clear_cache_files() {
	}
	
	@Override
	public void dealloc() {
		super.dealloc();
		http.dealloc();
		http = null;
	}

	@Override
	protected int execute_cell_action(String url, final HttpQueueListener _listener, HttpParameter parameter) {
		int task; 

		final String path;

		path = get_file_cache_for_key(url);
		if (fileExist(path)) {
			task = utils.getUniqueID();
			final int task2 = task;

			final HttpParameter hp = new HttpParameter(parameter);
			
			// The Handler binds to the calling thread's Looper, so results are delivered on that
			// thread, and the caller must have a Looper.
			final Handler handler = new Handler(new Handler.Callback() {		
				@Override
				public boolean handleMessage(Message msg) {
					Runnable r = from_files.get(msg.what);
					if (r != null) { 
						HttpResult result = new HttpResult();
						result.hjson = msg.obj;
						_listener.http_callback(null, result, hp, 200);
						from_files.remove(msg.what);
					}
					return false;
				}
			});
			
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					Bitmap result_obj = null;
					
					// Any failure while opening or decoding leaves result_obj null, which
					// invalidates the file below and delivers a null bitmap.
					try {
						InputStream in = MiliApplication.cacheFileManager.getImageCacheWorker().getInputStream(path);
						result_obj = BitmapFactory.decodeStream(in);
						in.close();
					} catch (Exception e) {
						
					}
					
					if (result_obj == null) {
						// 读文件返回空，说明文件已经坏了，删除之。
						MiliApplication.cacheFileManager.getImageCacheWorker().invalidate(path);
					}
					
					Message msg = handler.obtainMessage();
					msg.obj = result_obj;
					msg.what = task2;
					handler.sendMessage(msg);
				}
			};
			from_files.put(task, runnable);
			
			Thread thread = new Thread(runnable);
			thread.start();
		} else {
			task = http.downloadImage(url, _listener, parameter, 0, get_file_cache_for_key(url));
		}
		return task;
	}
	
	@Override
	protected boolean is_cell_action_real_execute(int id) {
		Runnable r = from_files.get(id);
		if (r != null) return true;
		return http.is_connection(id);
	}
	
	@Override
	protected void item_analysis_data_from_combine(HttpResult result) {}
	
	@Override
	protected Bitmap item_checker(String url) {
		return getCacheImage(url);
	}
	
	@Override
	protected String item_combine_url(String[] urls) {
		return null;
	}
	
	/**
	 * Only a 200 result that carries a bitmap goes into the hard cache; anything else returns
	 * null.
	 */
	@Override
	protected Object item_handler(String key, HttpResult result, int error) {
		if (error == 200 && result.hjson != null) {
			cacheImage(key, (Bitmap)result.hjson);
			return result.hjson;
		}
		
		return null;
	}
}
