/*
 * Drives a once-per-second tick: a java.util.Timer runs this task every 1000 ms, the task posts a
 * message to a Handler, and the handler, while the app is active, hands the estimated server time
 * to every registered listener and about every tenth tick asks the server for its clock. Each
 * successful reply is stored in a ring buffer of (receive, send, server) times, and time_diff, the
 * server-minus-local offset, is recomputed from it. All state is static and shared by every
 * caller.
 */
package com.alvoria.mili.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvoria.mili.MiliApplication;
import com.alvoria.mili.commons.AppUtils;
import com.alvoria.mili.commons.logutils.KXLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

/**
 * 客户端每秒调度的帮助类：通知各监听者，并定期与服务器对时
 */
public class TimerHelper extends TimerTask implements Handler.Callback {
	private static final String TAG = TimerHelper.class.getSimpleName();

	/**
	 * Built with this object as callback while it is constructed, so messages are handled on the
	 * looper of the thread that creates the helper (the caller of start), not on the Timer thread.
	 */
	private Handler timeHandler=new Handler(TimerHelper.this);
	private static Timer helperTimer;
	private static TimerHelper helper;
	
	/**
	 * Parallel to listeners_seqs: index i in one pairs with index i in the other, so every add and
	 * remove touches both.
	 */
	static Vector<TimerListener> listeners=new Vector<TimerListener>();
	static Vector<int[]> listeners_seqs=new Vector<int[]>();
	
	/**
	 * Tag that makeSureListener attaches to each newly added listener; set it with setSeqs before
	 * registering.
	 */
	static int []seqs;
	static boolean isRunning = false;
	
	/** 客户端轮循调度的ALARM动作 **/
	public static final String ACTION_POLLING_RECEIVER = "com.alvoria.mili.ACTION_POLLING_RECEIVER";
	
	static BroadcastReceiver pingAlarmReceiver = null;


	public static void removeListener(TimerListener listener) {
		int loc = listeners.indexOf(listener);
		if (loc!=-1) {
			listeners.remove(loc);
			listeners_seqs.remove(loc);
		}
	}

	static public void cancelWithSeqs(int[] seqs) {
		int n = listeners_seqs.size();
		for (int i=0; i<n; i++) {
			// After a removal, i and n step back so the element shifted into slot i is checked
			// too.
			if ( QueryQueue.check_seq(listeners_seqs.elementAt(i), seqs) ) {
				listeners.removeElementAt(i);
				listeners_seqs.removeElementAt(i);
				i--;
				n--;
			}
		}
	}

	static int time_start, time_end;
	/**
	 * 303 longs hold 101 records of (receive, send, server) time; time_start is the oldest record
	 * and time_end the next slot to write.
	 */
	static long times[] = new long[303];
	
	/**
	 * A listener already present is left as it is and keeps its original tag.
	 */
	public static void makeSureListener(TimerListener listener) {
		if (listeners.indexOf(listener)==-1) {
			listeners.addElement(listener);
			listeners_seqs.addElement(seqs);
		}
	}

	public static void setSeqs(int []seqs) {
		TimerHelper.seqs = seqs;
	}
	
	static double time_diff;
	static int timecount = 0;
	static int task_id = 0;
	
	private static void ping() {
		KXLog.d(TAG, "ping .......");
		// A request goes out only when timecount has reached 10 and none is in flight (task_id is
		// nonzero until the reply arrives); while one is pending, timecount keeps rising and the
		// next request leaves on the first tick after the reply.
		if (timecount >= 10) {
			if (task_id == 0) {
				HttpParameter params = new HttpParameter();
				// The send time travels in arg4 to the callback so the round trip can be measured.
				params.arg4 = System.currentTimeMillis();
				task_id = Global.getSharedInstance().multiRequest.send("/common/current_time.json?&accessToken=", new HttpQueueListener() {
					public void http_callback(HttpQueue sender, HttpResult hresult, HttpParameter param, int pqid) {
						task_id = 0;
						long end_time = System.currentTimeMillis();
						long start_time = param.arg4;
						int ret=JsonHelper.getIntForKey(hresult.hjson, "ret", -100);
						
						if(ret==0){
							long server_time = JsonHelper.getLongForKey(hresult.hjson, "data",0L);
							times[time_end*3+0] = end_time;
							times[time_end*3+1] = start_time;
							times[time_end*3+2] = server_time;
							time_end++;
							if ( time_end == times.length/3 ) {
								time_end = 0;
							}
							// When time_end catches up with time_start the buffer is full, so the
							// oldest record is dropped.
							if (time_end == time_start) {
								time_start++;
							}
							if (time_start == times.length/3) {
								time_start = 0;
							}
						}
						// Runs even after a failed reply, recomputing from the samples already
						// stored.
						computeTimeDiff();
					}
					public void http_download_progress(int downloaded, int totaldown, HttpParameter param) {
					}
					public void http_upload_progress(int uploaded, int totalup, HttpParameter param) {
					}
				}, params, 0);
				timecount = 0;
			}
		}
		timecount++;
	}
	
	final static int saved_time = 100;
	static double []data = new double[saved_time*2];
	
	static void computeTimeDiff() {
		double []pp;
		int n;

		// An empty buffer leaves time_diff unchanged, which is 0 until the first sample arrives.
		if (time_start == time_end) {
			return;
		}
		
		if (time_end - time_start == 1) {
			long nt = times[time_start*3+0];
			long ot = times[time_start*3+1];
			long st = times[time_start*3+2];
			// Server time minus the midpoint of the round trip: sent at 1000, received at 1200,
			// server 5100 gives 5100 - 1100 = 4000.
			time_diff = st - (nt+ot)/2;
		}
		else {
			int t0 = time_start;
			n = time_end - time_start;
			// A wrapped range reads a fixed 100 records from time_start, matching data's room for
			// 100 pairs.
			if (n < 0) {
				n = 100;
			}
			for (int i=0; i<n; i++) {
				long nt = times[t0*3+0];
				long ot = times[t0*3+1];
				long st = times[t0*3+2];
				// Each pair is x = round-trip time and y = server time minus send time; time_diff
				// takes the first value the regression returns.
				data[i*2+0] = nt - ot;
				data[i*2+1] = st - ot;
				t0++;
				if (t0 == times.length/3) {
					t0 = 0;
				}
			}
			pp = LinearRegression.OneRegression(data, n,null);
			time_diff = pp[0];
		}
	}
	
	public static final long guessServerMsTime() {
		return (long)(System.currentTimeMillis()+time_diff);
	}
	
	public static final long getTimeDiff() {
		return (long)(time_diff);
	}
	
	private static void time() {
		long utc = guessServerMsTime();
		
		// Iterates a snapshot so listeners may add or remove themselves inside secondPass.
		Vector<TimerListener> mm=(Vector<TimerListener>) listeners.clone();
		
		for (TimerListener pl:mm) {
			pl.secondPass(utc);
		}
	}

	
	public static void start(Context context) {
		// Later calls are ignored while isRunning is set.
		if (isRunning) 
		{
			return;
		}
		isRunning = true;
		helper = new TimerHelper();
		if (helperTimer != null)
		{
			helperTimer.cancel();
		}
		helperTimer = new Timer();
		// The first run happens at once, then one every 1000 ms.
		helperTimer.schedule(helper, 0, 1000);
		KXLog.w(TAG,"SUCCESSFULLY STARTING PING ALERM");
	}
	
	protected static void pollingFired() {
		if (AppUtils.isAppActived(MiliApplication.instance)) {
			time();
			ping();
		}
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		pollingFired();
		return true;
	}
	
	@Override
	public void run() {
		
		// run executes on the Timer thread and prepares a looper there if none exists; the message
		// is still handled on timeHandler's thread.
		if (Looper.myLooper() == null) 
		{
			Looper.prepare();
		}
		
        timeHandler.sendEmptyMessage(0);
		
	}
}
