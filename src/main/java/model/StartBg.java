/*
 * Keeps a cached list of start-screen posters, each with poster_id, src, start_time and end_time,
 * and refreshes it from the server. The constructor loads the cached list and builds a set of
 * known poster ids. operationCompelete replaces the list only when the response holds a positive
 * id not in that set; it then saves the list, rebuilds the set and starts an image download for
 * each entry. getRecentBg picks the poster to show now, and clearData gives every entry a negative
 * id so getRecentBg skips them all.
 */
package model;

import android.content.Context;
import android.text.TextUtils;

import com.alvoria.mili.image.util.ImageCacheToFile;
import com.alvoria.mili.util.JsonHelper;
import com.alvoria.mili.util.LocalDisplay;
import com.alvoria.mili.util.OperationQueue;
import com.alvoria.mili.util.TimerHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import network.SimpleRequestOperationQueue;

public class StartBg extends SimpleWidget{

	ArrayList<ImageCacheToFile> caches;
	private Context context;
	/**
	 * Used as a set: key and value are both the poster id. Null means the set is not built yet,
	 * and setting it to null forces formatPoiIds to rebuild it.
	 */
	HashMap<Long,Long> poster_ids;
	public StartBg()
	{
		super();
		loadCache();
		// Runs after loadCache so that the set is built from the cached list.
		formatPoiIds();
		
	}
	
	private void formatPoiIds(){
		if(poster_ids == null){
			poster_ids = new HashMap<Long, Long>();
			if(this.data != null && JsonHelper.getCount(this.data) > 0){
				for(int i = 0;i < JsonHelper.getCount(this.data);++i){
					Object obj = JsonHelper.getJsonForIndex(this.data, i);
					long poster_id = JsonHelper.getLongForKey(obj, "poster_id", -1);
					// Ids of zero or below are left out, which covers a missing key (read as -1)
					// and the negative ids written by clearData.
					if(poster_id > 0)
						poster_ids.put(Long.valueOf(poster_id), Long.valueOf(poster_id));
				}
			}
		}
	}
	
	private void savePic(){
		if(this.data != null && JsonHelper.getCount(this.data) > 0){
			for(int i = 0;i < JsonHelper.getCount(this.data);++i){
				Object obj = JsonHelper.getJsonForIndex(this.data, i);
				String pic_url = JsonHelper.getStrForKey(obj, "src", "");
				if(!TextUtils.isEmpty(pic_url)){
					// The list is created on first use and then only grows, since each call
					// appends one cache per image URL.
					if(caches == null)
						caches = new ArrayList<ImageCacheToFile>();
					// Uses the context stored by the last getRecentBg call, which may still be
					// null.
					ImageCacheToFile cache = new ImageCacheToFile(context);
					cache.cacheImageWithUrlAndType(pic_url, -1);
					caches.add(cache);
				}
			}
		}
	}
	
	public void clearData(){
		if(this.data != null){
			// Counts down, so entries get ids -1, -2, -3 and so on: each is unique, and
			// getRecentBg and formatPoiIds skip them all.
			int start_time = -1;
			for(int i = 0;i < JsonHelper.getCount(this.data);++i){
				Object obj = JsonHelper.getJsonForIndex(this.data, i);
				JsonHelper.setLongForKey(obj, "poster_id", start_time--);
			}
			saveCache();
		}
	}
	
	@Override
	protected String getCacheFileKey() {
		return "startbg";
	}
	
	public String getRecentBg(Context context){
		if(this.data == null)
			return null;
		this.context = context;
		String url = null;
		// Server time in seconds, compared against each entry's start_time and end_time.
		long time = TimerHelper.guessServerMsTime()/1000;
		long ask_time = -1;
		for(int i = 0;i < JsonHelper.getCount(this.data);++i){
			Object obj = JsonHelper.getJsonForIndex(this.data, i);
			long start_time = JsonHelper.getLongForKey(obj, "start_time", -1);
			long end_time = JsonHelper.getLongForKey(obj, "end_time", -1);
			long poster_id = JsonHelper.getLongForKey(obj, "poster_id", -1);
			if(poster_id > 0){
				if(start_time<=time && end_time >=time){
					// Among the entries showing at this time, keeps the one with the earliest
					// start. Example: active entries starting at 500 and 300 return the src of the
					// 300 one. On a tie the first such entry is kept, and -1 means none has been
					// found yet.
					if(ask_time > start_time || ask_time == -1){
						ask_time = start_time;
						url = JsonHelper.getStrForKey(obj, "src", null);
					}
				}
			}
		}
		return url;
	}
	
	@Override
	public void operationCompelete(OperationQueue obj, Object data) {
		Object json_data;
		// Ignores results from any queue other than this widget's own refresh task.
		if (task != null && obj == task.task) {
			json_data = JsonHelper.getJsonForKey(((SimpleRequestOperationQueue)obj).json, "data");
			if(json_data != null && JsonHelper.getCount(json_data)>0){
				boolean need_save = false;
				if(poster_ids != null){
					for(int i = 0;i < JsonHelper.getCount(json_data);++i){
						Object obj_start_bg = JsonHelper.getJsonForIndex(json_data, i);
						long poster_id = JsonHelper.getLongForKey(obj_start_bg, "poster_id", -1);
						if(poster_id>0 && !poster_ids.containsKey(Long.valueOf(poster_id))){
							need_save = true;
							break;
						}
					}
				}else{
					// With no id set built, any non-empty response is saved.
					need_save = true;
				}
				
				if(need_save){
					this.data = json_data;
					saveCache();
					poster_ids = null;
					// Resets and then rebuilds the set so the new list's ids count as known.
					formatPoiIds();
					savePic();
				}
			}
		}
	}
	
	@Override
	protected SimpleRequestOperationQueue refresh_operation() {
		// The request carries the screen size in pixels and sends no form fields.
		String url = "/common/poster.json?&accessToken=";
		url += ("&width="+LocalDisplay.SCREEN_WIDTH_PIXELS);
		url += ("&height="+LocalDisplay.SCREEN_HEIGHT_PIXELS);
		Hashtable<String,Object> ht = null;
		ht = new Hashtable<String, Object>();
		SimpleRequestOperationQueue q = new SimpleRequestOperationQueue(url,ht);
		return q;
	}

}
