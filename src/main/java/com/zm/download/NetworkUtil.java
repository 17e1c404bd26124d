/*
 * Static helpers that ask the connectivity, Wi-Fi and telephony services whether a network is
 * usable, whether Wi-Fi is on or connected, which kind of network is connected, and whether the
 * subscriber ID begins with "460". Each call takes a Context and queries the service anew; only
 * checkNetworkAvailable keeps its result, in isNetConnective.
 */
package com.zm.download;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

public class NetworkUtil {
	private static int wifi;
	/**
	 * Written only by checkNetworkAvailable, so it holds the result of the last check, not the
	 * current state.
	 */
	public static boolean isNetConnective = false;

	/**
	 * 检测当前数据连接是否可用
	 */
    public static boolean checkNetworkAvailable(final Context context) {     
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);     
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network counts as unavailable.
        if(info!=null && info.isAvailable()) {
            isNetConnective = true;
        }  

        else { 
        	Log.i("aee","\ufffd\ufffd\u01f0\ufffd\ufffd\ufffd\ufffd\u00fb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
        	isNetConnective = false;    
        }
        return isNetConnective;
    } 
    
    /**
     * 开启WIFI（注意必须要在AndroidManifest.xml 文件里增加 android.permission.CHANGE_WIFI_STATE 权限）
     */
    public static void enableWiFi(Context context) {    
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
        // The call is skipped when Wi-Fi is already on or turning on.
        if(!wm.isWifiEnabled() && wm.getWifiState()!=WifiManager.WIFI_STATE_ENABLING) {    
            wm.setWifiEnabled(true);    
        }    
    }
    
    /**
     * 检测wifi当前连接状态
     */
    public static boolean isWiFiActive(Context context) {
    	ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);   
    	boolean isWifi = false;
		NetworkInfo[] networkInfos = cm.getAllNetworkInfo();    
		if (networkInfos != null) { 
			for (NetworkInfo ni : networkInfos) {  
				// Matches on the type name string; any connected Wi-Fi entry makes the result
				// true.
				if ("WIFI".equals(ni.getTypeName()) && ni.isConnected())
					isWifi = true;
			}
		}						
		return isWifi;
    }
    
    /**
     * 获取网络类型：根据返回的字符串是否等于"WIFI"或"GPRS"或"Unknown"来分别判断
     */
    public static String getNetWorkType(Context context) { 
	    String strNetworkType = "Unknown"; 
	    PackageManager pm = context.getPackageManager(); 
	    int permission = pm.checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, context.getPackageName()); 
	    // Without ACCESS_NETWORK_STATE the connectivity service is not queried at all.
	    if (permission != PackageManager.PERMISSION_GRANTED) { 
	    	strNetworkType = "Unknown"; 
	    } 
	    else { 
		    ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		    if (connectivityManager == null) 
			    strNetworkType = "Unknown"; 
		    else { 
			    // Wi-Fi is checked first, so it wins when Wi-Fi and mobile are both connected;
			    // "GPRS" stands for any connected mobile network.
			    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI); 
			    if (networkInfo!=null && networkInfo.getState() == NetworkInfo.State.CONNECTED) 
				    strNetworkType = "WIFI"; 
			    else { 
				    networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE); 
				    if (networkInfo!=null && networkInfo.getState() == NetworkInfo.State.CONNECTED) 
					    strNetworkType = "GPRS"; 
				    else 
					    strNetworkType = "Unknown"; 
			    		} 
		    		} 
	    		} 
	    return strNetworkType; 
	} 
	
    /**
     * 检测wifi当前是否可用
     */
    public static boolean isWiFiEnabled(Context context) {    
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);   
        return wm.isWifiEnabled();   
    }
    
    /**
     * 判断当前用户所处运营商为中国内地或海外
     */
    public static boolean judgeChina(Context context) {
    	TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String imsi = telephonyManager.getSubscriberId();
		// A null subscriber ID gives false instead of throwing.
		boolean isChina = imsi != null && imsi.startsWith("460");
		
    	return isChina;
    }
    
}
