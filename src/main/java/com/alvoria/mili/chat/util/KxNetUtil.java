/*
 * Classifies the device's network connection through Android's ConnectivityManager.
 * getNetworkStatus maps the active network to one of the int codes below, telling a mobile link
 * that goes through a proxy host from a direct one. isWapConnection scans every network for a
 * connected mobile one whose extra info names a wap access point, and isWifiConnecton checks only
 * the active network's type. Each method queries the system service afresh and keeps no state.
 */
package com.alvoria.mili.chat.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

/**
 * 网络处理工具类.
 */
public class KxNetUtil {
	public static final int disconnect = -1;
	public static final int wifi = 2;
	public static final int proxy = 3;
	public static final int net = 4;
	
	/**
	 * 获取当前网络类型
	 * @return -1：没有网络  2：WIFI网络 3：移动网络代理(wap)方式上网 4：移动net方式上网
	 */
	public static int getNetworkStatus(Context context)
	{
        // A null context is reported as no network rather than throwing.
        if (context == null) return disconnect;
        
        ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
        NetworkInfo info = connectivity.getActiveNetworkInfo();  

        if (info != null && (info.getState()==NetworkInfo.State.CONNECTING || info.getState()==NetworkInfo.State.CONNECTED)) { 
        	if(info.getType() == ConnectivityManager.TYPE_WIFI)	return wifi;
        	else if(info.getType() == ConnectivityManager.TYPE_MOBILE){
        		// A mobile link with neither a default proxy host nor a host for this context
        		// counts as direct net (4); either host being present gives proxy (3).
        		return Proxy.getDefaultHost() == null && Proxy.getHost(context) == null ? net : proxy;
        	}
         } else {
           return disconnect;	
         }
         
         // Reached when the network is connecting or connected but is neither wifi nor mobile, so
         // such links also yield -1.
         return disconnect;
	}
	
	/**
	 * 判断已连接的移动网络是否使用wap接入点(cmwap/3gwap/uniwap)
	 */
	 public static boolean isWapConnection(Context context)
	 {  
		  ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");
		  NetworkInfo[] arrayOfNetworkInfo = cm.getAllNetworkInfo();
		  int i = 0;
		  for(;i<arrayOfNetworkInfo.length; i++){
			  NetworkInfo localNetworkInfo = arrayOfNetworkInfo[i];
			  if(!localNetworkInfo.isConnected() || localNetworkInfo.getType() != ConnectivityManager.TYPE_MOBILE)	continue;
			  else if(localNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI){
				  return false;
			  }
			  else if (localNetworkInfo.getExtraInfo() == null)	continue;
			  else if (localNetworkInfo.getExtraInfo().equalsIgnoreCase("cmwap")){
				  return true;
			  }
			  else if (localNetworkInfo.getExtraInfo().equalsIgnoreCase("3gwap")){
				  return true;
			  }
			  else if (localNetworkInfo.getExtraInfo().equalsIgnoreCase("uniwap")){
				  return true;
			  }
		  }
		  return false;
	} 
	 
	/**
	 * 判断是否连接wifi
	 */
	public static boolean isWifiConnecton(Context context)
	{  
		  ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");
		  NetworkInfo info = cm.getActiveNetworkInfo();
		  if(info != null && info.getType() == ConnectivityManager.TYPE_WIFI)	return true;
		  return false;
	} 
}
