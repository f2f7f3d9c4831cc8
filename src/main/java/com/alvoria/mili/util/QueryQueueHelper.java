/*
 * Static front end that turns an image URL, wanted width and image type into a width-specific URL
 * and fetches it from one shared image queue. The requested width is rounded up to a size from the
 * table for that type and written into the file name, while a type below zero keeps the original
 * URL. Requests whose width is not yet known wait in a separate list until MakeSureWidth supplies
 * it, and both cancel methods clear that list before the queue. The static seqs value tags every
 * new request so a group can later be cancelled together.
 */
package com.alvoria.mili.util;

import android.graphics.Bitmap;

import java.util.Vector;

public class QueryQueueHelper {
	public static final int IMAGE_TYPE_UNKONW = -1;
	public static final int IMAGE_TYPE_IMAGE = 0; //说说里的图片
	public static final int IMAGE_TYPE_LOGO = 1; //头像
	public static final int IMAGE_TYPE_PRIVATE_MESSAGE = 2;

	/**
	 * One queue shared by all callers; every lookup checks its cache.
	 */
	static ImageQueryQueue fileQueue = new ImageQueryQueue();
	static Vector<QueryQueueHelperItem> unkonw_width = new Vector<QueryQueueHelperItem>();

	//在cancel前需要调用这个方法，也就是在网络请求前，来判断。
	static int[] seqs = null;

	/**
	 * Allowed widths per image type, indexed by the type constants 0 to 2 and kept ascending,
	 * which the search in find_best_width relies on.
	 */
	public static final int width[][] = {
		{50, 74, 100, 148, 160, 203, 320, 325,406, 640, 960},//说说里的图片
		{19, 35, 38, 50, 70, 83, 100, 140, 166, 320, 640, 800},//头像
		{200, 640, 1000}//私信
	};
	
	//对于有些key不知宽度的缓存，等待宽度计算。
	static final class QueryQueueHelperItem {
		int[] seqs;
		String url;
		int type;
		ImageQueryQueueListener listener;
		Object param;
		int task_id;
	}

	/**
	 * 这个函数可能需要根据task_id找到Item类型信息，然后执行此类型的上述_getImageWithURL方法。
	 */
	public static Bitmap MakeSureWidth(int task_id, int width, int[] handle_id)
	{
		for (int i = 0, nCount = unkonw_width.size(); i < nCount; i++) {
			QueryQueueHelperItem item = unkonw_width.elementAt(i);
			// On a match the stored request is sent with the now known width and leaves the
			// waiting list; handle_id is then written only if the image had to be queued.
			if (item.task_id == task_id) {
				Bitmap b = _getImageWithURL(item.url,
						width, item.type, item.listener, item.param, handle_id, item.seqs);

				item.url = null;
				item.listener = null;
				item.param = null;
				unkonw_width.removeElementAt(i);
				return b;
			}
		}
		// 0 in handle_id tells the caller that no request was made.
		handle_id[0] = 0;
		return null;
	}

	static Bitmap _getImageWithURL(String url, int wid, int type,
			ImageQueryQueueListener listener, Object param, int[] handle_id, int[] seqs) {

		//按照图片进行下载的封装url
		String fine_url = construct_fine_url(url, wid, type);

		ImageCallback callback = null;
		if (listener != null) {
			// ImageCallback wraps the listener for the queue; a null listener queues the request
			// with no callback.
			callback = new ImageCallback(listener);
		}

		//先查询内存中是否存在
		Bitmap bitmap = fileQueue.item_checker(fine_url);

		//若内存中不存在，才请求队列查询
		if (bitmap == null){
			fileQueue.request(fine_url, callback, param, seqs, handle_id);
		}

		return bitmap;
	}

	public static void cancelRequest(int handle_id) {
		//先在unkonw_width中找到，如果不存在，那么就在fileQueue里面找。
		for (int i = 0, nCount = unkonw_width.size(); i < nCount; i++) {
			QueryQueueHelperItem item = unkonw_width.elementAt(i);
			// task_id comes from getImageWithURL with a negative width; a match means nothing was
			// queued in fileQueue yet, so the method stops here.
			if (item.task_id == handle_id) {
				item.url = null;
				item.listener = null;
				item.param = null;
				unkonw_width.removeElementAt(i);
				return;
			}
		}
		fileQueue.cancel_with_handle(handle_id);
	}

	public static void cancelWithSeqs(int[] seqs) {
		//先在unkonw_width中找到，如果不存在，那么就在fileQueue里面找。
		for (int i = 0, nCount = unkonw_width.size(); i < nCount; i++) {
			QueryQueueHelperItem item = unkonw_width.elementAt(i);
			// Every waiting item in the group is dropped, and then the queue cancels its own
			// matching entries too.
			if (QueryQueue.check_seq(item.seqs, seqs)) {
				item.url = null;
				item.listener = null;
				item.param = null;
				unkonw_width.removeElementAt(i);
				i--;
				nCount--;
			}
		}

		fileQueue.cancel_with_seqs(seqs);
	}
	
	private static String construct_fine_url(String url, int wid, int type) {
		if (url == null)
			return "";

		//type<0的时候，直接使用原始url。
		if (type >= 0)
			url = construct_url_with_img_width(url, find_best_width(wid, type));
		return url;
	}
	
	public static String construct_url_with_img_width(String url, int width)
	{
		if (url == null)
			return "";

		if (width <= 0) {
			return url;
		}

		// The width goes before the last dot, so a/b.jpg at 74 becomes a/b_w74.jpg; with no dot,
		// _w74 is appended at the end.
		int index = url.lastIndexOf('.');
		String postfix = "";
		String prefix = "";
		if (index == -1) {
			postfix = "";
			prefix = url;
		} else {
			postfix = url.substring(index);
			prefix = url.substring(0, index);
		}
		url = prefix + "_w" + width + postfix;
		return url;
	}
	
	public final static int find_best_width(int wid, int type)
	{
		// Binary search for the smallest table width that is at least wid. For type 0 and wid 60:
		// mid 5 (203) moves high to 5, mid 2 (100) moves high to 2, and at mid 1 the test 50 < 60
		// <= 74 returns 74. A wid above the largest entry narrows until low and high are adjacent
		// and returns the last width, 960 for type 0.
		final int Width[] = QueryQueueHelper.width[type];
		final int numSize = QueryQueueHelper.width[type].length;
		int low = 0;
		int high = numSize - 1;
		int mid = (high + low) >> 1;
		while ( mid >= 0 && mid < numSize && low < high )
		{
			// Integer.MIN_VALUE lets the first entry match any wid up to it, including zero or
			// negative values.
			int preWidth = ((mid - 1) < 0) ? Integer.MIN_VALUE : Width[mid-1];
			int midWidth = Width[mid];
			int nextWidth = (mid + 1) >= numSize ? 0 : Width[mid + 1];
			if (preWidth < wid && wid <= midWidth)
				return midWidth;
			if (midWidth < wid && wid <= nextWidth)
				return nextWidth;
			if (low == high -1)
				return Width[high];
			if (wid > midWidth)
			{
				low = mid;
				mid = (high + low) >> 1;
			}
			else 
			{
				high = mid;
				mid = (high + low) >> 1;
			}
		}
		return 0;
		
	}
	
	/**
	 *得到一个任意宽度的图片，如果指定宽度没有，那么就拿一个已经在队列中的某个宽度作为对象。
	 */
	public static Bitmap getAnyImageWithoutDownload(String url, int wid, int type)
	{
		// 找到自己指定宽度的较低宽度是哪个，然后降序找到队列中存在的一个较低宽度，返回。
		int nSearchStartWidth = find_best_width(wid, type);
		// Widths are tried from largest to smallest, skipping those above the best fit, so wid 60
		// of type 0 checks 74 and then 50; the first cached image is returned and nothing is
		// downloaded.
		int[] widthArray = QueryQueueHelper.width[type];
		Bitmap bitmap = null;
		
		String fineUrl = "";
		for (int i = widthArray.length - 1; i >= 0; i--) {
			if (widthArray[i] <= nSearchStartWidth) {
				fineUrl = construct_url_with_img_width(url, widthArray[i]);
				bitmap = fileQueue.item_checker(fineUrl);
				if (bitmap != null) {
					return bitmap;
				}
			}
		}
		
		return null;
	}
	
	/**
	 *取得图片的显示版本。
	 *这个是通过url得到图片或者下载的接口。
	 *如果参数中的width<0，表示在这个时候并不能获得item的宽度信息。
	 *那么系统会找到最合适的宽度，请求，然后回调，然后通过handleID来 手动找到，当时要求的item的属性信息，
	 *然后计算宽度，并请求图片下载。
	 */
	public static Bitmap getImageWithURL(String url, int wid, int type,
			ImageQueryQueueListener listener, Object param, int[] handle_id) {

		Bitmap bitmap = null;
		// A negative width defers the request: it is stored with the current seqs and its id goes
		// into handle_id[0], which MakeSureWidth and cancelRequest take later, so handle_id must
		// hold at least one element here.
		if (wid < 0) {
			QueryQueueHelperItem item = new QueryQueueHelperItem();
			item.url = url;
			item.type = type;
			item.listener = listener;
			item.param = param;
			
			item.task_id = utils.getUniqueID();
			item.seqs = seqs;
			unkonw_width.addElement(item);
			
			handle_id[0] = item.task_id;
		} else {
			bitmap = _getImageWithURL(url, wid, type,
					listener, param, handle_id, seqs);
		}

		return bitmap;
	}
	
	/**
	* 获取图片
	*
	* @param url
	*            图片url
	* @param wid
	*            宽
	* @param type
	*            图片类型
	* @return 如果可以直接获取到,则返回该图片,否则返回null,不做下载
	*/
	public static Bitmap getImageWithoutDownload(String url, int wid, int type) {
		Bitmap bitmap = null;
		String fineUrl = construct_fine_url(url, wid, type);
		// Only the cache is consulted; a miss returns null without queuing anything.
		bitmap = fileQueue.item_checker(fineUrl);
		return bitmap;
	}
	
	public static void setSeqs(int[] seqs)
	{
		QueryQueueHelper.seqs = seqs;
	}

	//查找最合适的图片缓存路径
	public String getImageCachePath(String url, int width, int type) {
		// Maps the width-specific URL to its file cache location through ImageQueryQueue.
		String fineUrl = construct_fine_url(url, width, type);
		return ImageQueryQueue.get_file_cache_for_key(fineUrl);
	}

	//获取图片下载的进度
	public int[] getImageDownloadProgress(int handleId) {
		// Returns {0, 0} when the handle is not in the queue.
		return fileQueue.get_download_progress(handleId);
	}
	
	public String getImageUrl(String url, int width, int type) {
		if (url != null)
			return construct_fine_url(url, width, type);
		else
			return null;
	}

}
