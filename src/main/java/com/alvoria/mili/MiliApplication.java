/*
 * Sets up process-wide state when the app process starts, and offers shared helpers to the rest of
 * the app. onCreate finds the current process name and stores the singleton. It then runs
 * loadRuntimeParameters, which fills the static version, debug, screen and channel fields and
 * hands them to OpenApi. After that it starts the map engine, the cache manager and its storage
 * receiver, push messaging, location, analytics, the display and the image loaders. It installs
 * itself last as the default crash handler. Until onCreate has run, the static getters return
 * their initial defaults, and getUUIDStr needs instance already set because it locks on it.
 */
package com.alvoria.mili;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.baidu.mapapi.BMapManager;
import com.igexin.slavesdk.MessageManager;
import com.alvoria.mili.activities.IActivityTransition;
import com.alvoria.mili.commons.DeviceUuidFactory;
import com.alvoria.mili.commons.filemanger.CacheFileManager;
import com.alvoria.mili.commons.logutils.KXLog;
import com.alvoria.mili.image.util.ImageCache;
import com.alvoria.mili.image.util.ImageDownLoaderManager;
import com.alvoria.mili.chat.commen.ImageDownloader;
import com.alvoria.mili.login.LoginActivity;
import com.alvoria.mili.oauth.OpenApi;
import com.alvoria.mili.util.LocalDisplay;
import com.alvoria.mili.util.TimerHelper;
import com.alvoria.mili.util.utils;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.atomic.AtomicInteger;

import location.LocationService;

import model.DiscoveryList;
import model.Global;

import network.HttpParameter;
import network.HttpQueue;
import network.HttpQueueListener;
import network.HttpResult;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

import sns.TencentWechat;

/**
 * Doubles as the default uncaught-exception handler, so a crash on any thread ends in
 * uncaughtException below.
 */
public class MiliApplication extends Application implements
		Thread.UncaughtExceptionHandler {

	public static final String PACKAGE = "com.alvoria.mili";
	public final static String FLURRY_KEY = "YOUR_FLURRY_KEY";
	/**
	 * Set early in onCreate; getUUIDStr synchronizes on this object, so calling it while this is
	 * still null throws NullPointerException.
	 */
	public static MiliApplication instance;
	private static String TAG = "MiliApplication";

	public static CacheFileManager cacheFileManager;
	/**
	 * Evaluated once at class initialization, so it keeps the storage path seen at that moment
	 * even if storage changes later.
	 */
	static public final String LOCAL_CACHE_DIR = Environment
			.getExternalStorageDirectory().toString() + "/.tuteng_data/";
	
	/**
	 * Stays true until loadRuntimeParameters reads FLAG_DEBUGGABLE from the package info.
	 */
	private static boolean isDebug = true;
	/**
	 * Stays -1 if the package lookup fails, and OpenApi then receives the string "-1".
	 */
	private static int VERSION_CODE = -1;
	private static String VERSION_NAME = "";
	/**
	 * Stays null when the manifest has no metadata bundle, because the "1.0.0" fallback is only
	 * applied inside that branch.
	 */
	private static String API_VERSION;
	private String mCtype = "";
	private String mChannelName = "";
	private String mPushToken = "";
	private static float SCREEN_DENSITY;
	private static int SCREEN_HEIGHT;
	private static int SCREEN_WIDTH;
	private static String uuidString = null;
	
	private TencentWechat wechat;

	public BMapManager mBMapManager = null;
	
	public final static String strKey = "YOUR_BAIDU_MAP_KEY";
	
	private AtomicInteger mAtomicInteger = null;
	
	public static MiliApplication getInstance() {
		return instance;
	}
	
	public static float getScreenDensity() {
		return SCREEN_DENSITY;
	}

	public static int getScreenHeightPixels() {
		return SCREEN_HEIGHT;
	}

	public static int getScreenWidthPixels() {
		return SCREEN_WIDTH;
	}

	/**
	 * 获取应用唯一标识
	 */
	public static String getUUIDStr() {
		// The first caller builds the id through DeviceUuidFactory and caches its string form, and
		// later callers get the cached value. The lock keeps two threads from building it twice.
		synchronized (instance) {
			if (uuidString == null) {
				uuidString = new DeviceUuidFactory(instance).getDeviceUuid()
						.toString();
			}
			return uuidString;
		}
	}
	
	/**
	 * 获取应用版本号
	 */
	public static int getVersionCode() {
		return VERSION_CODE;
	}

	/**
	 * 获取应用版本名称
	 */
	public static String getVersionName() {
		return VERSION_NAME;
	}
	
	//是否配置有smart bar
	public static boolean hasSmartBar() {
		// Returns false unconditionally.
		return false;
	}
	
	private void initDisplay() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
		((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(displayMetrics);
		LocalDisplay.init(displayMetrics);
	}
	
	private void initEnv() {
		// Each image helper singleton receives the application context, so it does not hold on to
		// an activity.
		ImageCache.getInstance().setContext(this);
		ImageDownLoaderManager.getInstance().setContext(this);
		ImageDownloader.getInstance().setContext(this);
	}
	
	private void initFileCacheManager() {
	    String SDCardStatus = Environment.getExternalStorageState();
	    // Picks the cache mode from the storage state at startup. The receiver registered next
	    // switches the mode whenever media is mounted or unmounted.
	    if(SDCardStatus.equals(Environment.MEDIA_MOUNTED))
	            cacheFileManager = new CacheFileManager(true);
	        else
	            cacheFileManager = new CacheFileManager(false);
	    
	    // Register SDCard state broadcast listener   
	    SDCardStateBroadcastReceiver sdcardStateReceiver=new SDCardStateBroadcastReceiver();
	    sdcardStateReceiver.register();
	}
	
	public static boolean isDebug() {
		return isDebug;
	}

	public static boolean isXiaoMiOne() {
		// Returns true at once for the listed Mi One product, model or device strings, or for any
		// SDK below Honeycomb (API 11). Otherwise it checks the model and manufacturer list: a
		// Sony phone on API 19 gives true, and a Samsung model other than GT-S7568 on API 19 gives
		// false.
		if (Build.PRODUCT.contains("mione_plus") || Build.MODEL.contains("MI_ONE")
				|| Build.DEVICE.contains("mione_plus") || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return true;
		}
		
		boolean flag = false;
		if (Build.MODEL.contains("Lenovo") || Build.MODEL.contains("GT-S7568")
		 		|| Build.MODEL.contains("9308")
				|| Build.MANUFACTURER.contains("Sony") || Build.MANUFACTURER.contains("HTC")
				|| Build.MANUFACTURER.contains("HUAWEI") || Build.MANUFACTURER.contains("ZTE")
				|| Build.MANUFACTURER.contains("OPPO") || Build.MANUFACTURER.contains("ALCATEL")
				|| Build.MANUFACTURER.contains("Coolpad") || Build.MANUFACTURER.contains("LENOVO")
				|| Build.MANUFACTURER.contains("motorola") || Build.MANUFACTURER.contains("K-Touch")) {
			flag = true;
		}
		return flag;
	}

	private void loadRuntimeParameters() {
		PackageInfo pkInfo = null;
		ApplicationInfo appInfo = null;

		try {
			// Both lookups share one try. If the first throws, both stay null. If the second
			// throws, pkInfo is kept and only the metadata step is skipped.
			pkInfo = getPackageManager().getPackageInfo(PACKAGE,
					PackageManager.GET_CONFIGURATIONS);
			appInfo = getPackageManager().getApplicationInfo(PACKAGE,
					PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			appInfo = null;
		}

		if (pkInfo != null) {
			// Any nonzero result of the bitwise AND means the installed build is debuggable.
			isDebug = (pkInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) > 0;
			VERSION_CODE = pkInfo.versionCode;
			VERSION_NAME = pkInfo.versionName;
			KXLog.w("versionCode=%d, versionName=%s", VERSION_CODE,
					VERSION_NAME);
		}

		if (appInfo != null) {
			Bundle metadata = appInfo.metaData;
			if (metadata != null) {
				mCtype = metadata.get("ctype").toString();
				KXLog.w("MiliInfo", "ctype=%s", new Object[]{mCtype});
				// Falls back to the fixed channel "kxalbum_00229" when the metadata value is empty
				// or is the literal text %CTYPE%.
				if (TextUtils.isEmpty(mCtype) || "%CTYPE%".equals(mCtype)) {
					mCtype = "kxalbum_00229";
				}
				
				String apiVersion = metadata.getString("apiversion");
				API_VERSION = TextUtils.isEmpty(apiVersion) ? "1.0.0"
						: apiVersion;
			}
		}
		
		// These are the resource display metrics, kept in statics for the static screen getters.
		DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();

		SCREEN_WIDTH = displayMetrics.widthPixels;
		SCREEN_HEIGHT = displayMetrics.heightPixels;
		SCREEN_DENSITY = displayMetrics.density;
		
		StringBuffer sb = new StringBuffer();
		sb.append("\nVERSION(SDK_INT) = ").append(Build.VERSION.SDK_INT);
		sb.append("\nPRODUCT = ").append(Build.PRODUCT);
		sb.append("\nMODEL = ").append(Build.MODEL);
		sb.append("\nMANUFACTURER = ").append(Build.MANUFACTURER);
		sb.append("\nDEVICE = ").append(Build.DEVICE);
		// On a fresh install this is the first call to getUUIDStr, so the device id gets created
		// here.
		sb.append("\nDEVICEID = ").append(getUUIDStr());
		KXLog.w(TAG, sb.toString());

		// Builds "MANUFACTURER:MODEL"; for example, manufacturer HTC and model One give "HTC:One".
		StringBuffer deviceMark = new StringBuffer();
		deviceMark.append(Build.MANUFACTURER).append(":").append(Build.MODEL);
		// Every global API parameter comes from the values loaded above, so this must run after
		// them.
		OpenApi.setGlobalApiParamsWithCurrentVersion(
				String.valueOf(VERSION_CODE),
				API_VERSION,
				deviceMark.toString(),
				String.valueOf(Build.VERSION.SDK_INT),
				getUUIDStr());
	}
	
	public static void showLogin(final Activity activity) {
		Bundle b = new Bundle();
		b.putString("aaa", "bbb");
		Intent intent = new Intent();

		intent.putExtras(b);
		intent.setClass(activity, LoginActivity.class);
		
		// Activities that implement IActivityTransition open the login screen with their modal
		// animation, and other activities use a plain startActivity.
		if (activity instanceof IActivityTransition)
			((IActivityTransition) activity).startActivityWithModalTransition(intent);
		else
			activity.startActivity(intent);
	}

	public static boolean validateLoginAndAlert(final Activity activity) {
		// Returns the login state at once. The dialog is only shown, not waited for, so a false
		// result means the caller should stop. Confirming opens the login screen through
		// showLogin.
		boolean hasLogin = Global.getSharedInstance().getAccount().hasLogin();
		if (hasLogin == false) {
			new AlertDialog.Builder(activity)
					.setMessage(R.string.alert_message_asklogin)
					.setNeutralButton(R.string.action_cancel, null)
					.setPositiveButton(R.string.action_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									showLogin(activity);
								}
							}).show();
		}
		return hasLogin;
	}

	//向服务器上报设备激活信息
	public void activateMe(double longti, double lati) {
		// A logged-out user gets a GET to the login URL plus activate_no_auth with the channel and
		// an optional encoded push token. The listener ignores the response and all progress
		// callbacks.
		if (!Global.getSharedInstance().getAccount().hasLogin()) {
			String pushToken = mPushToken;
			String channel = getCtype();
			StringBuffer connChat = new StringBuffer("/user/activate_no_auth.json").append("?channel=").append(channel);
			if (!TextUtils.isEmpty(pushToken)) {
				connChat.append("&token=").append(utils.URLEncode(pushToken));
			}
			
			Global.getSharedInstance().http.get(
							Global.getSharedInstance().getAccount().getLoginUrl() + connChat.toString(),
							new HttpQueueListener() {

								@Override
								public void http_upload_progress(
										int iTotalBytesWrite,
										int iTotalBytesExpectedToWrite,
										HttpParameter para) {

								}

								@Override
								public void http_download_progress(
										int iTotalBytesWrite,
										int iTotalBytesExpectedToWrite,
										HttpParameter para) {

								}

								@Override
								public void http_callback(HttpQueue http,
										HttpResult result, HttpParameter para,
										int cur_chunk_size) {

								}

							}, null, null, 0, true, false);
		} else {
			String uuidStr = getUUIDStr();
			String pushToken = mPushToken;
			String channel = getCtype();
			StringBuffer connChat = new StringBuffer("/user/activate.json?device_id=");
			connChat.append(utils.URLEncode(uuidStr)).append("&channel=").append(channel);
			if (!TextUtils.isEmpty(pushToken)) {
				connChat.append("&token=").append(utils.URLEncode(pushToken));
			}
			
			// Coordinates are sent only when both are nonzero. For example, 116.4 and 39.9 add
			// "&x=116.4&y=39.9", while a pair with either value at 0.0 adds nothing.
			if (longti != 0.0 && lati != 0.0) {
				connChat.append("&x=").append(longti);
				connChat.append("&y=").append(lati);
			}
			// append returns the same buffer, so key is connChat ending in "&accessToken=" with no
			// value after it.
			StringBuffer key = connChat.append("&accessToken=");
			Global.getSharedInstance().multiRequest.send(key.toString(), null, null, 0);
			// Records the logged-in uid under the analytics event "user_channel" after the
			// logged-in request is queued.
			MobclickAgent.onEvent(MiliApplication.this, "user_channel",String.valueOf(Global.getSharedInstance().getAccount().getUid()));
		}
	}
	

	public String getChannelName() {
		// The lookup repeats on each call until a non-empty name is found. Any failure is printed
		// and the current empty value is returned.
		if (TextUtils.isEmpty(mChannelName)) {
			PackageManager packageManager = getPackageManager();
			ApplicationInfo applicationInfo;
			try {
				applicationInfo = packageManager.getApplicationInfo(
						getPackageName(),
						PackageManager.GET_META_DATA);
				mChannelName = applicationInfo.metaData.getString("UMENG_CHANNEL");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return mChannelName;
	}
	
	public String getCtype() {
		return mCtype;
	}

	public void initEngineManager(Context context) {
        // The manager is created once, but init runs again with strKey on every call.
        if (mBMapManager == null) {
            mBMapManager = new BMapManager(context);
        }
        
        mBMapManager.init(strKey, null);
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Walks the running processes to find the name for this pid. If none matches, processName
		// stays empty, and the timer start below is skipped.
		int pid = android.os.Process.myPid();
		String processName = "";
		ActivityManager manager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo process : manager
				.getRunningAppProcesses()) {
			if (process.pid == pid) {
				processName = process.processName;
				break;
			}
		}

		KXLog.w(TAG, "Miliapplication onCreate: pid=%d processName=%s",
				new Object[]{pid, processName});

		// Assigned before loadRuntimeParameters, because that method calls getUUIDStr, which locks
		// on instance.
		instance = this;

		// Only the process whose name equals the package name starts the timer. Every other step
		// in onCreate runs in each process of the app.
		if (processName.equals(getPackageName())) {
			TimerHelper.start(this);
		}

		loadRuntimeParameters();
		
		initEngineManager(this);
		
		initFileCacheManager();
		
		MessageManager.getInstance().initialize(
				getApplicationContext());
		
		// Global keeps one LocationService, and a new one is made only when none exists yet.
		if (Global.getSharedInstance().locationService == null) {
			Global.getSharedInstance().locationService = new LocationService(this);
		}
		
		MobclickAgent.updateOnlineConfig(this);
		
		initDisplay();
		initEnv();
		
		// Installed last, so an exception thrown earlier in onCreate still reaches the previous
		// default handler.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}
	
	@Override
	public void onTerminate() {
	    // Releases the map engine and clears the field, so a later initEngineManager would build a
	    // new one.
	    if (mBMapManager != null) {
	        mBMapManager.destroy();
	        mBMapManager = null;
	    }
	    super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	public void setCtype(String ctype) {
		mCtype = ctype;
	}

	public void setPushToken(String pushToken) {
		mPushToken = pushToken;
		// Storing a push token immediately reports activation, using the coordinates DiscoveryList
		// currently holds.
		activateMe(DiscoveryList.getLontitude(), DiscoveryList.getLatitude());
	}
	
	public String getPushToken() {
		return mPushToken;
	}

	private HttpClient httpClient;
	// 连接最大数
	private static final int MAX_TOTAL_CONNECTION = 5;
	// setConnectTimeout：设置连接超时时间，单位毫秒
	private static final int CONNECTION_TIMEOUT = 30000;
	// setSoTimeout：请求获取数据的超时时间，单位毫秒。如果访问一个接口，多少时间内无法返回数据，就直接放弃此次调用。
	private static final int SO_TIMEOUT = 60000;

	/**
	 * 创建HTTPClient信息
	 * */
	private HttpClient createHttpClient() {
		// Limits the pool to 5 connections, with a 30 s connect timeout and a 60 s read timeout,
		// over HTTP/1.1 with Expect: 100-continue.
		HttpParams params = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(params, MAX_TOTAL_CONNECTION);
		HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, SO_TIMEOUT);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
		HttpProtocolParams.setUseExpectContinue(params, true);
		
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// A thread-safe connection manager lets the single cached client be shared by concurrent
		// requests.
		ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(manager, params);
	}
	
	public HttpClient getHttpClient() {
		// The client is built once, but the proxy is re-evaluated on every call. It is changed
		// only on mobile networks, so on Wi-Fi the last proxy setting stays in place.
		if (httpClient == null) {
			httpClient = createHttpClient();
		}
		
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			//proxy
			String proxyHost = Proxy.getDefaultHost();
			int proxyPort = Proxy.getDefaultPort();
			// Proxy.getDefaultPort returns -1 when no proxy is set, and then the route proxy is
			// cleared.
			if (proxyHost != null && proxyPort != -1) {
				HttpHost httpHost = new HttpHost(proxyHost, proxyPort);
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
			} else {
				httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, null);
			}
		}
		return httpClient;
	}

	/**
	 * 关闭 httpClient
	 */
	public void shutdownHttpClient() {
		// Closes pooled connections and drops the client, so the next getHttpClient call builds a
		// fresh one.
		if (httpClient != null && httpClient.getConnectionManager() != null) {
			try {
				httpClient.getConnectionManager().shutdown();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		httpClient = null;
	}
	
	/**
	 * The counter is created lazily under the method lock. getAndIncrement returns the value
	 * before the increment, so ids run 0, 1, 2 and so on for the life of the process.
	 */
	public synchronized int getUniqueId() {
        if (mAtomicInteger == null) {
            mAtomicInteger = new AtomicInteger(0);
        }

        return mAtomicInteger.getAndIncrement();
    }

	/**
	 * Keeps cacheFileManager's mode in step with storage mount events after startup.
	 */
	private class SDCardStateBroadcastReceiver extends BroadcastReceiver {   
		  @Override  
		  public void onReceive(Context context, Intent intent) {   
		        KXLog.w(TAG, "Media state changed, reloading resource managers:" + intent.getAction());   
		        // Unmounted switches the cache to false and mounted switches it to true; any other
		        // action leaves it unchanged.
		        if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction()))   
		             cacheFileManager.upDateCacheMap(false);   
		        else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction())){    
		        	cacheFileManager.upDateCacheMap(true);   
		        }   
		   }   

		   public void register(){   
		        IntentFilter iFilter=new IntentFilter();   
		        iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);   
		        iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);   
		        // Media intents carry a file: URI, so the filter needs this data scheme to match
		        // them.
		        iFilter.addDataScheme("file");   
		        MiliApplication.this.registerReceiver(this, iFilter);   
		    }   
		}  
	
	

	public TencentWechat getWechat() {
		// The Wechat helper is created on first request and reused after that.
		if (wechat == null) {
			wechat = new TencentWechat(MiliApplication.this);
		}
		return wechat;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// Logs the thread id and message, prints the stack trace, then kills its own process. The
		// previous default handler is therefore never called.
		KXLog.w("MiliException",
				"uncaughtException in thread " + thread.getId() + " with message:"
						+ ex.getMessage());
		ex.printStackTrace();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

}
