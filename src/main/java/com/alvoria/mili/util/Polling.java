/*
 * Keeps a long-poll loop running while at least one caller has entered. The first enter_polling
 * builds the HTTP queues and fetches polling info, and the last leave_polling tears them down. The
 * info supplies a host, a cookie and a sequence number. tick uses these to request the next
 * message, passes mo.mili.object payloads to Global's manager, and polls again. A failure waits
 * ten seconds and restarts from the info request.
 */
package com.alvoria.mili.util;

import android.os.Handler;
import android.os.Message;

import java.util.Dictionary;
import java.util.Hashtable;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;
import network.RequestQueue;

public class Polling {
	int polling;		//轮巡引用计数
	HttpQueue httpQueue;
	RequestQueue requestQueue;
	
	public void enter_polling() {
		if (polling == 0) {
			httpQueue = new HttpQueue(1);
			requestQueue = new RequestQueue(httpQueue);
			start();
		}	
		polling++;
	}
	
	public void leave_polling() {
		// Teardown happens only when the count returns to zero; clearing handler makes any pending
		// retry ignore itself.
		polling--;
		if (polling == 0) {
			json = null;
			requestQueue.dealloc();
			httpQueue.dealloc();
			
			requestQueue = null;
			httpQueue = null;
			handler = null;
		}
	}
	
	Object json;
	Handler handler;
	
	void retry() {
		start();
	}
	
	void start() {
		requestQueue.send("/object/polling_info.json?&accessToken=", new HttpQueueListener() {
			
			@Override
			public void http_callback(HttpQueue queue, HttpResult data,
					HttpParameter param, int bytes) {
				// A missing ret reads as -100 and is treated as a failure.
				int ret = JsonHelper.getIntForKey(data.hjson, "ret", -100);
				if (ret == 0) {
					json = JsonHelper.getJsonForKey(data.hjson, "data");
					tick();
				} else if (handler ==null) {
					handler = new Handler (){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if (this == handler) {
								retry();
								handler = null;
							}
						}
					};
					handler.sendMessageDelayed(handler.obtainMessage(), 10*1000);
				}
			}
			
			@Override
			public void http_upload_progress(int send, int total,
					HttpParameter param) {
				
			}
			
			@Override
			public void http_download_progress(int recv, int total,
					HttpParameter param) {
				
			}
		}, null, 0);
		// Clears any pending retry handler once a new info request is queued, so its delayed
		// message is ignored.
		handler = null;
	}

	
	void tick() {
		double t = System.currentTimeMillis();
		String host = JsonHelper.getStrForKey(json, "host", "");
		Object hcookie = JsonHelper.getJsonForKey(json, "cookie");
		Object cookie = JsonHelper.getJsonForIndex(hcookie, 0);
		int seq = JsonHelper.getIntForKey(json, "seq", 0);
		
		String url = null;
		// The path uses the default user's uid when there is no access token, and the account's
		// uid otherwise. It also carries the current time in milliseconds and seq, as in
		// ".../k/<time>/<uid>/5".
		if (Global.getSharedInstance().getAccount().getAccess_token() == null) {
			url = "slient_http://" + host + "/k/" + (long)t + "/" + Global.getSharedInstance().getDefaultuser().getUid() + "/" + seq;
		} else {
			url = "slient_http://" + host + "/k/" + (long)t + "/" + Global.getSharedInstance().getAccount().getUid() + "/" + seq;
		}
		Dictionary<String, String> dic = new Hashtable<String, String>();
		// Only the first cookie entry is sent, as a single name=value header.
		dic.put("Cookie", JsonHelper.getStrForKey(cookie, "name", "")+"="+JsonHelper.getStrForKey(cookie, "value", ""));
		int task_id = httpQueue.get(url, new HttpQueueListener() {
			public void http_callback(HttpQueue queue, HttpResult data,HttpParameter param, int bytes){
				Object h = data.hjson;
				String t = JsonHelper.getStrForKey(h, "t", "");
				if (t.equals("inform")) {
					Object info = JsonHelper.getJsonForIndex(JsonHelper.getJsonForKey(h, "infos"), 0);
					String c = JsonHelper.getStrForKey(info, "c", "");
					if (c.equals("mo.mili.object")) {
						Global.getSharedInstance().manager.board_cast_message(null, null, "mo.mili.object", 0, 0, JsonHelper.getJsonForKey(info, "o"));
					}
					// Each inform advances seq by one, say 5 to 6, before the next request.
					JsonHelper.setIntForKey(json, "seq", JsonHelper.getIntForKey(json, "seq", 0) + 1);
					tick();
				} else if (t.equals("refresh")) {
					int refresh_seq = JsonHelper.getIntForKey(h, "seq", 0);
					// A refresh whose seq is 0 or absent keeps the current seq.
					if (refresh_seq != 0) {
						JsonHelper.setIntForKey(json, "seq", refresh_seq);
					}
					tick();
				} else {
					// Unlike the info request, this replaces any pending handler, so only the
					// newest retry runs.
					handler = new Handler (){
						@Override
						public void handleMessage(Message msg) {
							super.handleMessage(msg);
							if (this == handler) {
								retry();
								handler = null;
							}
						}
					};
					handler.sendMessageDelayed(handler.obtainMessage(), 10*1000);
				}
			}
			
			@Override
			public void http_upload_progress(int send, int total,HttpParameter param) {
			}
			
			@Override
			public void http_download_progress(int recv, int total,HttpParameter param) {
			}
		}, null, dic, 0, true, false);
		
		httpQueue.set_item_timeout(task_id, 120);
	}
	
}
