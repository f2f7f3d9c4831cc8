/*
 * Classifies the device's connection through Android's ConnectivityManager, using static methods
 * that keep no state. getNetworkStatus maps the active network to one of the int codes below;
 * isWapConnection scans all networks for a connected mobile one whose extra info names a WAP
 * access point.
 */
package com.alvoria.mili.chat.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

/**
 * ClassName: KxNetUtil
 */
public class KxNetUtil {
	
	public static final int disconnect = -1;
	
	public static final int wifi = 2;
	
	public static final int proxy = 3;
	
	public static final int net = 4;

	// 检查网络链接,-1:没有网络 2:wifi连接 3:代理连接 4:net连接
	public static int getNetworkStatus(Context context){
		// Stays disconnect when context is null, no network is active, or the active network is
		// neither Wi-Fi nor mobile.
		int netStatus= disconnect;
		if(context != null)
		{
			ConnectivityManager connManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connManager.getActiveNetworkInfo();
			// CONNECTING counts too, so a link still coming up already reports wifi, proxy or net.
			if(info != null && (info.getState() == NetworkInfo.State.CONNECTING || info.getState() == NetworkInfo.State.CONNECTED))
			{		
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {					
					netStatus = wifi;
				} else if (info.getType() == ConnectivityManager.TYPE_MOBILE){
					String proxyHost = Proxy.getDefaultHost();
					// A mobile network counts as proxied when either the default proxy host or the
					// context's proxy host is non-null.
					if(proxyHost != null || Proxy.getHost(context)!= null)
						netStatus = proxy;
					else
						netStatus = net;
				}

			}
		}

		return netStatus;
	}

	/**
	 * 检查当前网络是否为wap网络
	 */
	public static boolean isWapConnection(Context context){
		ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo[] netInfos = manager.getAllNetworkInfo();
		for (int i = 0;i<netInfos.length;i++){
			NetworkInfo ni = netInfos[i];
		    if (ni.isConnected()&&ni.getType() == ConnectivityManager.TYPE_MOBILE){
			    if (ni.getType()==ConnectivityManager.TYPE_WIFI)
			    	return false;
			    
			    String mInfo = ni.getExtraInfo();
			    // Networks without extra info are skipped rather than ending the scan, so a later
			    // network can still match.
			    if (mInfo == null)
			    	continue;
			    if (mInfo.equalsIgnoreCase("cmwap"))// 中国移动
			    	return true;
			    else if (mInfo.equalsIgnoreCase("3gwap"))// 中国联通的3G
			    	return true;
			    else if (mInfo.equalsIgnoreCase("uniwap"))// 中国联通的2G
			    	return true;
			}
		}
		return false;
	}
	
	/**
	 * 检查当前网络是否为WiFi
	 */
	public static boolean isWifiConnecton(Context context){
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
		    return true;
		}else {
		    return false;
		}
	}
}
