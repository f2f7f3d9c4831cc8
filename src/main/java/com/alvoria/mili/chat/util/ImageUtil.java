/*
 * Keeps decoded bitmaps in layers and offers static helpers to load, save and reshape bitmaps.
 * getBitmap looks for an image in this order: the shared weak cache, each registered activity's
 * private map, the hardRecycleCache LRU of up to 30 entries, the softRecycleCache weak map that
 * the LRU spills into, and finally a file under the disk cache path named by getFileByUrl.
 * register must be called for an activity name before getBitmap can track views for it. unregister
 * moves that activity's bitmaps into the LRU. setContext must run before any disk lookup, since
 * every file method does nothing while mPicCachePath is empty.
 */
package com.alvoria.mili.chat.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.alvoria.mili.chat.commen.ImageDownloader;
import com.alvoria.mili.chat.db.DBStorage;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.util.CloseUtil;
import com.alvoria.mili.util.MD5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ImageUtil {
	/**
	 * Appended to the external storage folder in setContext; the internal fallback uses "/pic/"
	 * instead.
	 */
	private static final String SUB_FOLDER  = ".data/";	// 缓存目录在 "kaixin001/" 下的子目录
	private static final int HARD_CACHE_CAPACITY = 30;	
	// 设置缓存路径
	private String mPicCachePath;
	// 当前目录下的最多文件数
	private int mFileCount = 400;
	// 缓存图片的后缀名
	private String mFileExName = ".kxbmp";
	// 上下文Context
	private Context mContext = null;
	
	/**
	 * Bitmaps that more than one activity has asked for, held weakly so the collector may reclaim
	 * them; the house keeper prunes cleared references.
	 */
	Map<ImageDownloader.KxImageUri, WeakReference<Bitmap>> commonCache = new ConcurrentHashMap<ImageDownloader.KxImageUri, WeakReference<Bitmap>>();
	/**
	 * Strong per-activity bitmap maps keyed by the name given to register; getBitmap fills them on
	 * LRU, weak-cache and disk hits.
	 */
	Map<String, Map<ImageDownloader.KxImageUri,Bitmap>> activityCacheMap=new ConcurrentHashMap<String, Map<ImageDownloader.KxImageUri,Bitmap>>();
	/**
	 * Per-activity record of which url each view currently shows, used to recycle a view's old
	 * bitmap when it is rebound.
	 */
	Map<String,Map<View,ImageDownloader.KxImageUri>> activityViewMap=new ConcurrentHashMap<String,Map<View,ImageDownloader.KxImageUri>>();
	/**
	 * Its key set drives the cross-activity search in getBitmap; the weak value lets a destroyed
	 * activity drop out through the house keeper.
	 */
	Map<String,WeakReference<Activity>> activityMap=new ConcurrentHashMap<String,WeakReference<Activity>>();

	/**
	 * Access-ordered, so each get moves an entry to the young end and eviction removes the least
	 * recently used one.
	 */
	Map<ImageDownloader.KxImageUri, Bitmap> hardRecycleCache = new LinkedHashMap<ImageDownloader.KxImageUri, Bitmap>(HARD_CACHE_CAPACITY, 0.75f, true) {
		private static final long serialVersionUID = 1L;
		
		// Runs after each put; when the 31st entry arrives, the least recently used entry is
		// demoted to a weak reference in softRecycleCache rather than dropped.
		@Override protected boolean removeEldestEntry(java.util.Map.Entry<ImageDownloader.KxImageUri, Bitmap> eldest) {
			if (size() > HARD_CACHE_CAPACITY) {         
				softRecycleCache.put(eldest.getKey(), new WeakReference<Bitmap>(eldest.getValue()));
				KXLog.d("mem","remove bitmap to softRecycleCache");
				println();
				return true;
			}
			return false;
		}
	};
	/**
	 * Second recycle tier; getBitmap removes an entry from it on a hit and puts the bitmap back
	 * into the caller's strong map.
	 */
	Map<ImageDownloader.KxImageUri, WeakReference<Bitmap>> softRecycleCache = new ConcurrentHashMap<ImageDownloader.KxImageUri, WeakReference<Bitmap>>();
	
	/**
	 * Volatile so the house keeper thread sees stopHouseKeeper's write and leaves its loop.
	 */
	volatile boolean isStop=false;
	Thread houseKeeper=null;
	
	private static ImageUtil sInstance = null;
	private static final String TAG = "ImageUtil";
	
	private ImageUtil() {}
	
	/**
	 * Synchronized so concurrent first calls still create a single instance.
	 */
	public static synchronized ImageUtil getInstance() {
		if (null == sInstance) {
			sInstance = new ImageUtil();
		}
		return sInstance;
	}
	
	// 后台线程定期清理已被回收的弱引用
	private void startHouseKeeper(){
		// A Thread object can be started only once, so stopHouseKeeper nulls this field and the
		// next start builds a new thread.
		if(houseKeeper==null){
			houseKeeper=new Thread(){

				@Override
				public void run() {

					// Once a second, removes entries whose weak referent has been cleared from
					// commonCache, softRecycleCache and activityMap; activityCacheMap and
					// activityViewMap are not pruned here.
					while(!isStop){
						try{
							for(ImageDownloader.KxImageUri url:commonCache.keySet()){
								WeakReference<Bitmap> bitmapRef=commonCache.get(url);
								if(bitmapRef!=null&&bitmapRef.get()!=null){
									continue;
								}else{
									commonCache.remove(url);
								}
							}
							for(ImageDownloader.KxImageUri url:softRecycleCache.keySet()){
								WeakReference<Bitmap> bitmapRef=softRecycleCache.get(url);
								if(bitmapRef!=null&&bitmapRef.get()!=null){
									continue;
								}else{
									softRecycleCache.remove(url);
								}
							}
							for(String activity:activityMap.keySet()){
								WeakReference<Activity> activityRef=activityMap.get(activity);
								if(activityRef!=null&&activityRef.get()!=null){
									continue;
								}else{
									activityMap.remove(activity);
								}
							}
							Thread.sleep(1000);
						}catch(Exception e){
							KXLog.e(TAG, "error in houseKeeper thread", e);
						}
					}
				}
				
			};
		}
		isStop=false;
		houseKeeper.start();
	}
	
	/**
	 * The running thread finishes its current pass and exits at the next loop check.
	 */
	private void stopHouseKeeper(){
		isStop=true;
		houseKeeper=null;
	}
	
	/**
	 * Registering a name that already exists replaces its maps with empty ones; the old bitmaps
	 * are not moved to the recycle cache.
	 */
	public void register(Activity activity,String activityName){
		activityMap.put(activityName, new WeakReference<Activity>(activity));
		
		Map<ImageDownloader.KxImageUri,Bitmap> bitmaps=new HashMap<ImageDownloader.KxImageUri,Bitmap>();
		activityCacheMap.put(activityName,bitmaps);
		
		Map<View,ImageDownloader.KxImageUri> views=new HashMap<View,ImageDownloader.KxImageUri>();
		activityViewMap.put(activityName, views);
		if(isStop){
			startHouseKeeper();
		}
	}
	
	/**
	 * Every bitmap of the activity goes into hardRecycleCache, where at most 30 stay strongly
	 * held; once no activity maps remain, the house keeper is stopped.
	 */
	public void unregister(String activityName){
		Map<ImageDownloader.KxImageUri, Bitmap> cache=activityCacheMap.remove(activityName);
		addToRecycle(cache);
		
		Map<View,ImageDownloader.KxImageUri> views= activityViewMap.remove(activityName);
		views.clear();
		
		if(activityCacheMap.size()==0){
			stopHouseKeeper();
		}
		
	}
	
	/**
	 * Debug dump of the registered names and cache sizes, logged on each LRU eviction.
	 */
	private void println(){
		StringBuffer sb=new StringBuffer(200);
		for(String activity:activityMap.keySet()){
			sb.append(" activity=").append(activity);
		}
		for(String activity:activityCacheMap.keySet()){
			Map<ImageDownloader.KxImageUri,Bitmap> bitmaps=activityCacheMap.get(activity);
			sb.append(" activity=").append(activity)
			.append(" size="+bitmaps.size());
		}
		sb.append(",commonCache.size()=").append(commonCache.size())
		.append(",hardRecycleCache.size()=").append(hardRecycleCache.size())
		.append(",softRecycleCache.size()=").append(softRecycleCache.size());
		KXLog.d("mem",sb.toString());
	}
	
	/**
	 * Puts each entry into the LRU, which may evict older ones to softRecycleCache, then empties
	 * the map it was given.
	 */
	private void addToRecycle(Map<ImageDownloader.KxImageUri,Bitmap> cache){
		if(cache!=null){
			for(ImageDownloader.KxImageUri url:cache.keySet()){
				addToRecycle(url,cache.get(url));
			}
			cache.clear();
		}
	}
	
	/**
	 * Returns the bitmap previously stored under url in the LRU, or null.
	 */
	public Bitmap addToRecycle(ImageDownloader.KxImageUri url,Bitmap bmp){
		return hardRecycleCache.put(url, bmp);
	}
	public Bitmap getBitmap(final String activityName,View imageView,
			final ImageDownloader.KxImageUri url){

		// When the activity is registered, a view being reused first gives up the bitmap it
		// showed: that bitmap leaves the private map and goes to the LRU, and the view is bound to
		// the new url.
		Map<View,ImageDownloader.KxImageUri> views=activityViewMap.get(activityName);
			
		Map<ImageDownloader.KxImageUri,Bitmap> bitmaps=activityCacheMap.get(activityName);
		if(activityMap.containsKey(activityName)&&views!=null&&bitmaps!=null){
			
			// remove old url/bitmap pair from activity private view
			ImageDownloader.KxImageUri oldUrl=views.get(imageView);
			Bitmap bmp=bitmaps.get(oldUrl);
			if(bmp!=null){
				bitmaps.remove(oldUrl);
				// recycle bmp
				addToRecycle(oldUrl,bmp);
			}
			
			// set bind with current Activity
			views.put(imageView, url);
			
		}
		
		WeakReference<Bitmap> bitmapRef = commonCache.get(url);
		Bitmap bmp=null;
		
		// check if it is available in app global cache
		if(bitmapRef!=null&&bitmapRef.get()!=null){
			// Hit in the shared weak cache: returned without being added to the caller's private
			// map.
			bmp=bitmapRef.get();
			return bmp;
		}
		
		// check if it is available in other Activity's private cache
		for(String activity:activityMap.keySet()){
			// Checks every registered activity, including the caller, whose key is still in
			// activityMap.
			Map<ImageDownloader.KxImageUri,Bitmap> tmpBitmaps=activityCacheMap.get(activity);
			if(tmpBitmaps!=null){
				bmp = tmpBitmaps.get(url);
				
				if(bmp!=null){
					// if this bmp is on current Activity then return
					if(activityName.equals(activity)){
						
						// Found in the caller's own map, so nothing moves.
						return bmp;
					}
					
					// or remove it from other Activity private cache
					// and move this bmp into global cache
					commonCache.put(url, new WeakReference<Bitmap>(bmp));
					tmpBitmaps.remove(url);
					Map<View,ImageDownloader.KxImageUri> tmpView=activityViewMap.get(activity);
					if(tmpView!=null)
						tmpView.remove(imageView);
					if(views!=null)
						views.remove(imageView);
					return bmp;
				}
			}
		}
		
		// check if in recycle cache or not
		bmp=hardRecycleCache.get(url);
		if(bmp!=null){
			hardRecycleCache.remove(url);
			if(bitmaps!=null){
				bitmaps.put(url, bmp);
			}
			return bmp;
		}
		WeakReference<Bitmap> softRef = softRecycleCache.get(url);
		if (softRef != null && softRef.get() != null) {
			bmp = softRef.get();
			softRecycleCache.remove(url);
			if(bitmaps!=null){
				bitmaps.put(url, bmp);
			}
			return bmp;
		}
		
		// check if it is in cache file already
		bmp=getCacheBmp(url);
		if(bmp!=null){
			if(bitmaps!=null){
				bitmaps.put(url, bmp);
			}
			return bmp;
		}
		
		return null;
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		mContext = context;
		// 判断是否挂载了SD卡
		String picCachePath = null;
		// External storage is used when mounted; if its folder cannot be created, the method
		// returns and leaves the previous cache path, which is none on a first call.
		boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());   //判断sd卡是否存在
		if(sdCardExist)
		{   
			String sdRootPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/kaixin001/";
			// 创建提示SD中的个人目录
			if (!FileUtil.makeDirExist(sdRootPath)) {
				return;
			}
			picCachePath = sdRootPath + SUB_FOLDER;//缓存子目录
		} else {
        	// Without external storage, images go under the app's private cache directory.
        	picCachePath = mContext.getCacheDir().getAbsolutePath() + "/pic/";
		}
		setCachePath(picCachePath);
	}
	
	// 设置缓存文件的最大数量
	public void setMaxFileCount(int max) {
		mFileCount = max;
	}
	
	// 设置文件的存储路径, 不包括文件名
	private void setCachePath(String path) {
		// An empty path is ignored, keeping the previous one.
		if (!TextUtils.isEmpty(path)) {
			mPicCachePath = path;
			FileUtil.makeDirExist(mPicCachePath);
		}
	}
	
	public void clear() {
		clearCache();
	}
	
	// 清除缓存
	public synchronized boolean clearCache() {	
		// Trims the folder to mFileCount files by deleting the oldest. Returns true only when the
		// file count is under the limit or listing fails. With exactly 400 files trash is zero,
		// nothing is deleted and it returns false. An empty path or an exception also returns
		// false.
		try {
			if (TextUtils.isEmpty(mPicCachePath)) {
				return false;
			}
			
			File dir = new File(mPicCachePath);
			File[] files = dir.listFiles();
			if (null == files || files.length < mFileCount) {
				return true;
			}
			
			int len = files.length;
			// Example: 450 files with the default limit of 400 gives trash = 50.
			int trash = len - mFileCount;
			
			// 按修改时间排序，删除最旧的多余文件
			for (int i=0; i<trash; i++) {
				// A partial selection sort: pass i swaps the oldest remaining file into slot i, so
				// after trash passes slots 0..trash-1 hold the oldest files.
				for (int j=i+1; j<len; j++) {
					if (files[i].lastModified() > files[j].lastModified()) {
						File tmp = files[i];
						files[i] = files[j];
						files[j] = tmp;
					}
				}
			}
			
			for (int i=0; i<trash; i++) {
				FileUtil.deleteFileWithoutCheckReturnValue(files[i]);
			}
		} catch (Exception e) {
			KXLog.e(TAG, "clearCache", e);
		}
		return false;
	}
	
	// 删除缓存文件
	public void deleteFileAndCacheImage(ImageDownloader.KxImageUri url) {
		// Deletes only the disk file; the in-memory caches keep their entries.
		if (!TextUtils.isEmpty(mPicCachePath) && !TextUtils.isEmpty(url.uri) ) {
			String imageName = getFileByUrl(url);
			FileUtil.deleteFileWithoutCheckReturnValue(imageName);
		}
	}
	
	// 返回缓存图片，如果文件存在，但图片获取失败，会同时删除缓存文件
	public Bitmap getCacheBmp(ImageDownloader.KxImageUri url) {
		// Reads the cached file for url, scaling the decode by file size, and deletes the file if
		// it cannot be turned into a bitmap.
		Bitmap bmp = null;
		if (!TextUtils.isEmpty(mPicCachePath) && !TextUtils.isEmpty(url.uri) ) {
			String imageName = getFileByUrl(url);
			File file = new File(imageName);
			if (!file.exists()) {
				return null;
			}
			long len = file.length();
			if (0 == len) {
				deleteFileAndCacheImage(url);   // 0长度的文件要删除，图片不可用
				return null;
			}
			FileInputStream fis = null;
			try {
				// The sample size grows with the square root of the byte count: 320000 bytes gives
				// sqrt(10) ≈ 3.16, rounded to 3; 100000 gives 1.77, rounded to 2; under 8000 bytes
				// it rounds to 0, which BitmapFactory treats as 1.
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inSampleSize=(int) Math.round(Math.sqrt((len)/(320.0*100)));

				fis = new FileInputStream(file);
				bmp = BitmapFactory.decodeStream(fis, null, opt);
				// Touching the timestamp marks the file as recently used, so clearCache, which
				// deletes by oldest modification time, keeps it longer.
				if(!file.setLastModified(System.currentTimeMillis())){
					KXLog.d(TAG, "can not set last modified time to image");
				}
			} catch (Exception e) {
				KXLog.e(TAG, "getCacheBmp", len+" : "+url.uri);
				KXLog.e(TAG, "getCacheBmp", e);
				return null;
			} catch (OutOfMemoryError err) {
				KXLog.e(TAG, "getCacheBmp", len+" : "+url.uri);
				KXLog.e(TAG, "getCacheBmp", err);
				return null;
			} finally {
				// Runs for a failed decode, an exception and OutOfMemoryError alike, so a file
				// that yields no bitmap is always removed.
				if (null == bmp) {
					KXLog.e(TAG, "getCacheBmp: bmp == null");
					deleteFileAndCacheImage(url);   // 文件存在但获取不到，需要删除
				}
				CloseUtil.close(fis);
			}
		}
		return bmp;
	}
	

	// 检查文件是否存在
	public boolean isCacheFileExists(ImageDownloader.KxImageUri url) {
		// False when no cache path is set or the uri is empty, whether or not a file exists.
		boolean isExists = false;
		if (!TextUtils.isEmpty(mPicCachePath) && !TextUtils.isEmpty(url.uri) ) {
			String imageName = getFileByUrl(url);
			if (new File(imageName).exists()) {
				isExists = true;
			} 
		}
		return isExists;
	}
	
	/**
	 * Returns the absolute path written, or an empty string when bmp is null or the write produced
	 * no data.
	 */
	public static String saveBitmapToFile(Context context, Bitmap bmp, String destPath, CompressFormat format, int quality) {
		String result ="";
		if(null == bmp) {
			KXLog.d("saveBitmapToFile", "null == bmp");
		} else {
			File file = new File(destPath);
			FileUtil.ensureEmptyFile(file);
			result = saveBitmapToFileWithAbsolutePath(context, bmp, destPath, format, quality);
		}

		return result;
	}

	public static String saveBitmapToFileWithAbsolutePath(Context context, Bitmap bmp, String destPath, CompressFormat format) {
		return saveBitmapToFileWithAbsolutePath(context, bmp, destPath, format, 100);
	}
	
	/**
	 * Any existing file is deleted first. JPEG uses the given quality; every other format is
	 * written as PNG at 100. Success is judged only by the file existing with a nonzero length
	 * afterward.
	 */
	public static String saveBitmapToFileWithAbsolutePath(Context context, Bitmap bmp, String destPath, CompressFormat format, int quality) {
		File file = null;
		FileOutputStream os = null;
		try {
			String result = "";
			if(null == bmp) {
				KXLog.d("saveBitmapToFile", "null == bmp");
			} else {
				file=new File(destPath);
				if (file.exists()) {
					try {
						file.delete();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				try {
					os = new FileOutputStream(file);
					if(null != os) {
						if (format == CompressFormat.JPEG) {
							bmp.compress(CompressFormat.JPEG, quality, os);
						} else {
							bmp.compress(CompressFormat.PNG, 100, os);
						}
						
						os.flush();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					CloseUtil.close(os);
				}

				if (!file.exists() || file.length() == 0) {
					KXLog.d("saveBitmapToFile", "!file.exists() || file.length() == 0");
					return ""; 
				} else {
					result = file.getAbsolutePath();
				}
			}
			
			return result;
		} finally {
		}
	}
	
	// 返回图片真实的缓存位置
	public String getFileByUrl(final ImageDownloader.KxImageUri url) {
		// Uses the shape stored on the url itself.
		return getFileByUrl(url, url.shape);
	}
	
	/**
	 * Builds the path as cache path + type prefix + shape prefix + MD5.getMD5(url.uri) + ".kxbmp".
	 * For example, a MOBILE_PHOTO uri with shape 2 gives "mobile_photo_circle_<hash>.kxbmp". Other
	 * types get no type prefix, and shapes outside 0 to 3 get no shape prefix.
	 */
	public String getFileByUrl(final ImageDownloader.KxImageUri url, int shape) {
		String scheme = "";
		if (url.type == ImageDownloader.UriType.MOBILE_CONTACT) {
			scheme = "mobile_contact_";
		} else if (url.type == ImageDownloader.UriType.MOBILE_PHOTO) {
			scheme = "mobile_photo_";
		}
		String mShape = "";
		switch (shape) {
		case 0:
			mShape = "rect_";
			break;
		case 1:
			mShape = "round_";
			break;
		case 2:
			mShape = "circle_";
			break;
		case 3:
			mShape = "mirror_";
			break;
		default:
			break;
		}
		// Without setContext, mPicCachePath is null and string concatenation puts "null" at the
		// front of the path.
		return mPicCachePath + scheme + mShape + MD5.getMD5(url.uri) + mFileExName;	
	}
	
	/**
	 * 将图片上传到服务器之前先将图片进行处理减小文件尺寸大小
	 * @param context
	 * @param srcFile 原始图片
	 * @return 优化过的图片
	 */
	public static File getCompactImageForUpload(Context context, File srcFile){
		// Files of 51200 bytes or less are returned unchanged.
		long fileSize = srcFile.length();
		if(fileSize > 50 * 1024){ //先检查文件大小，只有超过一定值才需要进行优化
			try{
				Bitmap srcBmp = loadBitmapFromFile(srcFile.getAbsolutePath(), true); //优化前的图片
				String destPath = DBStorage.MILI_TEMP_PATH + srcFile.getName();
				// JPEG quality is 90 on Wi-Fi, 80 on a WAP connection and 85 otherwise.
				int quality = 85;
				if(KxNetUtil.isWifiConnecton(context)){
					quality = 90;
				} else if(KxNetUtil.isWapConnection(context)) {
					quality = 80;
				}
				String savedPath = saveBitmapToFile(context, srcBmp, destPath, CompressFormat.JPEG, quality);
				if(srcBmp != null){
					srcBmp.recycle();
				}
				// If the save fails, the original file is uploaded instead.
				if(TextUtils.isEmpty(savedPath)){
					return srcFile;
				}
				return new File(destPath);
			} catch(OutOfMemoryError e) {
				KXLog.e(TAG, "loadBitmapFromFile", e);
				return srcFile;
			} catch(Exception e){
				// Other exceptions fall through to return the original file, as OutOfMemoryError
				// does.
				KXLog.e(TAG, "loadBitmapFromFile", e);
			}
		}
		return srcFile;
	}
	
	// 根据文件路径加载图片，按文件大小缩小采样
	public static Bitmap loadBitmapFromFile(String filePath) {
		// Sample size is the rounded square root of length/3000. For example, 300000 bytes gives
		// sqrt(100) = 10, and 12000 bytes gives sqrt(4) = 2.
		Bitmap bmp = null;
		if (TextUtils.isEmpty(filePath))
			return bmp;

		File file = new File(filePath);	
		if (!file.exists()) {
			return bmp;
		}

		try {
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inJustDecodeBounds = false;
			
			opt.inSampleSize=(int) Math.round(Math.sqrt((file.length())/3000.0));
			bmp = BitmapFactory.decodeFile(filePath, opt);
			KXLog.d(TAG, "loadBitmapFromFile: outHeight=" + opt.outHeight + ", outWidth=" + opt.outWidth + ", file.length()=" + file.length() + ", inSampleSize=" + opt.inSampleSize);
		} catch (OutOfMemoryError e) {
			KXLog.e(TAG, "loadBitmapFromFile", e);
		} catch (Exception e) {
			KXLog.e(TAG, "loadBitmapFromFile", e);
		}
		
		return bmp;
	}
	/**
	 * With resize, the bounds are read first and the decode is scaled so that the longer side ends
	 * near 600 pixels; without it, the image is decoded at full size.
	 */
	public static Bitmap loadBitmapFromFile(String filePath,boolean resize) {
		Bitmap bmp = null;
		if (TextUtils.isEmpty(filePath))
			return bmp;

		File file = new File(filePath);	
		if (!file.exists()) {
			return bmp;
		}

		try {
			BitmapFactory.Options opt=null;
			if(resize){
				opt = new BitmapFactory.Options();
				opt.inJustDecodeBounds = true;
				Bitmap tmp = BitmapFactory.decodeFile(filePath, opt);
				if(tmp!=null && !tmp.isRecycled()){
					tmp.recycle();
					System.gc();
				}
				// Images whose sides are both under 600 pixels decode unscaled. Otherwise the
				// sample size is the integer quotient: 1920x1080 gives 1920/600 = 3, and 800x500
				// gives 1, so no scaling.
				if(opt.outHeight<600&&opt.outWidth<600){
					opt=null;
				}else{
					opt.inJustDecodeBounds = false; 
					opt.inSampleSize = Math.max(opt.outWidth, opt.outHeight)/600;  
				}
			}
	        
			bmp = BitmapFactory.decodeFile(filePath, opt);
		
		} catch (OutOfMemoryError e) {
			KXLog.e(TAG, "loadBitmapFromFile", e);
		} catch (Exception e) {
			KXLog.e(TAG, "loadBitmapFromFile", e);
		} 
		return bmp;
	}
	
	/**
	 * Cuts a centered circle out of the source's largest centered square. A 200x100 source gives
	 * width 100 and dx 50, so the source is drawn at (-50,0,150,100) and its middle square shows
	 * through the oval mask.
	 */
	public static Bitmap getCircleBitmap(Bitmap srcBitmap) {
		int width = srcBitmap.getWidth() < srcBitmap.getHeight() ? srcBitmap.getWidth() : srcBitmap.getHeight(); 
		Bitmap output = Bitmap.createBitmap(width, width,  
				Config.ARGB_8888); 
		Canvas canvas = new Canvas(output); 
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		RectF rectF = new RectF(0, 0, width, width);
		canvas.drawOval(rectF, paint); 
		// SRC_IN keeps source pixels only where the oval was already drawn, which clips the image
		// to the circle.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
		int dx = width < srcBitmap.getWidth() ? (srcBitmap.getWidth() - width) / 2 : 0;
		int dy = width < srcBitmap.getHeight() ? (srcBitmap.getHeight() - width) / 2 : 0;
		Rect srcRect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
		Rect dstRect = new Rect(-dx, -dy, srcBitmap.getWidth() - dx, srcBitmap.getHeight() - dy);
		canvas.drawBitmap(srcBitmap, srcRect, dstRect, paint);
		return output;
	}
	
	public static Bitmap getRoundedCornerBitmap(Bitmap srcBitmap, float cornerRadius) {
		int width = srcBitmap.getWidth() < srcBitmap.getHeight() ? srcBitmap.getWidth() : srcBitmap.getHeight(); 
		// The radius argument is scaled relative to a 60-pixel side: a width of 120 with
		// cornerRadius 10 gives a 20-pixel corner.
		cornerRadius = width * cornerRadius / 60;
		Bitmap output = Bitmap.createBitmap(width, width,  
				Config.ARGB_8888); 
		Canvas canvas = new Canvas(output); 
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); 
		RectF rectF = new RectF(0, 0, width, width);
		canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint); 
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN)); 
		int dx = width < srcBitmap.getWidth() ? (srcBitmap.getWidth() - width) / 2 : 0;
		int dy = width < srcBitmap.getHeight() ? (srcBitmap.getHeight() - width) / 2 : 0;
		Rect srcRect = new Rect(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
		Rect dstRect = new Rect(-dx, -dy, srcBitmap.getWidth() - dx, srcBitmap.getHeight() - dy);
		canvas.drawBitmap(srcBitmap, srcRect, dstRect, paint);
		return output;
	}
	
	/**
	 * Returns null for empty text or a null paint; otherwise the bitmap is sized to the measured
	 * text width and the ascent-plus-descent height.
	 */
	public static Bitmap createStringBitmap(String text, Paint paint) {
	    
		Bitmap b = null;
		
		if (!TextUtils.isEmpty(text) && paint != null) {
			float textWidth = paint.measureText(text);
			// ascent() is negative, so negating it gives the distance from the top of the bitmap
			// down to the baseline.
			float baseline = -paint.ascent(); 
			int height = (int) (baseline + paint.descent());
			int width = (int) textWidth;
			b = Bitmap.createBitmap(width, height, Config.ARGB_8888);
			Canvas canvas = new Canvas(b);
			canvas.drawText(text, 0, baseline, paint);
			b.setDensity(0);    // disable scale
		}

		return b;
	}

	// 若镜像缓存文件不存在，则由资源图片生成镜像图片并保存
	public static void generateMirrorBitmap(Context context, String src, int drawableId) {
		
		// check if file exists
		ImageDownloader.KxImageUri imageUrl = new ImageDownloader.KxImageUri(src, ImageDownloader.UriType.URL);
		// Shape 3 maps to the "mirror_" prefix in getFileByUrl, keeping mirror files apart from
		// other shapes of the same src.
		imageUrl.shape = 3;
		// Writes only when no mirror file exists yet; the uri-based variant below does the
		// opposite and overwrites only an existing file.
		if (!ImageUtil.getInstance().isCacheFileExists(imageUrl)) {
			
			Bitmap srcBitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);
			Bitmap targetBitmap = getMirrorBitmap(srcBitmap);

			if (null != targetBitmap) {
				String filePath = ImageUtil.getInstance().getFileByUrl(imageUrl);
	
				saveBitmapToFile(context, targetBitmap, filePath, CompressFormat.PNG, 100);
			}
		}
	}
	
	// 若镜像缓存文件已存在，则由指定文件重新生成镜像图片并保存
	public static void generateMirrorBitmap(Context context, String src, String uri) {
		
		// check if file exists
		ImageDownloader.KxImageUri imageUrl = new ImageDownloader.KxImageUri(src, ImageDownloader.UriType.URL);
		imageUrl.shape = 3;
		// Overwrites the existing mirror file with a flip of the image decoded from the given file
		// path.
		if (ImageUtil.getInstance().isCacheFileExists(imageUrl)) {
			
			Bitmap srcBitmap = BitmapFactory.decodeFile(uri);
			Bitmap targetBitmap = getMirrorBitmap(srcBitmap);

			if (null != targetBitmap) {
				String filePath = ImageUtil.getInstance().getFileByUrl(imageUrl);
	
				saveBitmapToFile(context, targetBitmap, filePath, CompressFormat.PNG, 100);
			}
		}
	}
	
	// 返回上下翻转后的图片，失败时返回null
	public static Bitmap getMirrorBitmap(Bitmap srcBitmap) {
		// A null source throws NullPointerException, which the Exception handler catches, so this
		// returns null.
		Bitmap bitmap = null;
		try {
			Matrix matrix = new Matrix();
			// A y scale of -1 flips the image top to bottom; createBitmap applies the matrix and
			// returns a bitmap of the same size.
			matrix.setScale(1f, -1f, 0, 0);
			int bitmapWidth = srcBitmap.getWidth();
			int bitmapHeight = srcBitmap.getHeight();
			Log.i("Mirror", bitmapWidth + ":" + bitmapHeight);
			bitmap = Bitmap.createBitmap(srcBitmap, 0, 0, bitmapWidth, bitmapHeight,
					matrix, false);
			Log.i("Mirror", bitmap.getWidth() + ":" + bitmap.getHeight());
		} catch (Exception e) {
			Log.i("Mirror", "", e);
			e.printStackTrace();
		}

		return bitmap;
	}
}
