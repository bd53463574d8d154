/*
 * Answers network questions from ConnectivityManager. It reports whether the active network is
 * connected, fast enough and not roaming, whether the mobile or Wi-Fi network is up or coming up,
 * and which network types count as fast. haveInternet combines the active network's state with
 * isConnectionFast and the roaming flag, while the mobile and Wi-Fi checks look up their network
 * type directly.
 */
package com.ralvono.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class ConnectivityUtil
{
	/**
	 * Requires a fast connection.
	 */
	public static boolean haveInternet(Context context)
	{
		return haveInternet(context, false);
	}
	 
    /**
     * True only for a connected, non-roaming active network that is also fast, unless allowSlow is
     * set. Example: a connected EDGE mobile network that is not roaming gives false with allowSlow
     * false and true with allowSlow true.
     */
    public static boolean haveInternet(Context context, boolean allowSlow)
    {
    	ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        
        if (info == null || !info.isConnected()) 
        {
            return false;
        }

        if (!allowSlow && !isConnectionFast(info.getType(), info.getSubtype()))
        {
        	return false;
        }
        
        if (info.isRoaming()) 
        {
            // no internet while roaming
            return false;
        }
        
        return true;
    }
     
    /**
     * CONNECTING counts as up, so this can return true before the link is usable. It returns false
     * when the device reports no mobile network.
     */
    public static boolean is3GInternet(Context context) 
    {
	    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    if (ni == null) 
	    {
	      return false;
	    } 
	    else
	    {
	      NetworkInfo.State mobile = ni.getState();
	      if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) 
	      {
	        return true;
	      }
	      else
	      {
	        return false;
	      }
	    }
    }
    
    /**
     * Same checks as is3GInternet, applied to the Wi-Fi network type.
     */
    public static boolean isWifiInternet(Context context)
    {
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	    if (ni == null) 
	    {
	      return false;
	    } 
	    else
	    {
	      NetworkInfo.State wifi = ni.getState();
	      if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) 
	      {
	        return true;
	      }
	      else
	      {
	        return false;
	      }
	    }
    }
    
    /**
     * Wi-Fi is fast. Mobile is fast for the EVDO, HSPA-family, UMTS, eHRPD and LTE subtypes and
     * slow for 1xRTT, CDMA, EDGE, GPRS and iDEN. Any other network type gives false.
     */
    public static boolean isConnectionFast(int type, int subType)
    {
        if(type == ConnectivityManager.TYPE_WIFI)
        {
            return true;
        }
        else if(type == ConnectivityManager.TYPE_MOBILE)
	    {
	        switch(subType)
	        {
	            case TelephonyManager.NETWORK_TYPE_1xRTT:
	                return false;
	            case TelephonyManager.NETWORK_TYPE_CDMA:
	                return false;
	            case TelephonyManager.NETWORK_TYPE_EDGE:
	                return false;
	            case TelephonyManager.NETWORK_TYPE_EVDO_0:
	                return true;
	            case TelephonyManager.NETWORK_TYPE_EVDO_A:
	                return true;
	            case TelephonyManager.NETWORK_TYPE_GPRS:
	                return false;
	            case TelephonyManager.NETWORK_TYPE_HSDPA:
	                return true;
	            case TelephonyManager.NETWORK_TYPE_HSPA:
	                return true;
	            case TelephonyManager.NETWORK_TYPE_HSUPA:
	                return true;
	            case TelephonyManager.NETWORK_TYPE_UMTS:
	                return true;
	            case TelephonyManager.NETWORK_TYPE_EHRPD:
	                return true;
	            case TelephonyManager.NETWORK_TYPE_EVDO_B:
	                return true;
	            case TelephonyManager.NETWORK_TYPE_HSPAP:
	                return true;
	            case TelephonyManager.NETWORK_TYPE_IDEN:
	                return false;
	            case TelephonyManager.NETWORK_TYPE_LTE:
	                return true;
	            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
	            // Unknown subtypes and any subtype not listed above land here and count as slow.
	            default:
	                return false;
	        }
	    }
	    else
	    {
	        return false;
	    }
    }
}
