package com.elrador.os;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class is a wrapper class to keep no framework-specific stuff in the framework.
 * This file deals with the native code of Android OS.
 */
public class NativeHelper {

	private static String uniqueDeviceId = null;
	
	public static String platform() {
		return "Android";
	}
	
	public static String apiPlatform() {
		return platform() + " API";
	}

	public static String getOSVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static String getDeviceName() {
		return Build.DEVICE;
	}

	public static String getDeviceModel() {
		return Build.MODEL;
	}
	
	/**
	 * Returns a cached device id, falling back from the Android id to the serial number,
	 * the telephony device id and finally a random UUID.
	 */
    public synchronized static String getDeviceId(Context context) {
        if (uniqueDeviceId == null) {
        	
        	TelephonyManager tm = null;
        	String androidId = null;
        	if (context != null) {
        		tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        		androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        	}

        	if (!StringUtils.isEmpty(androidId) &&
        			!"9774d56d682e549c".equals(androidId) &&
        			!android.provider.Settings.Secure.ANDROID_ID.equals(androidId))
        		uniqueDeviceId = androidId;
        	else if (Build.VERSION.SDK_INT >= 9 && !StringUtils.isEmpty(Build.SERIAL))
        		uniqueDeviceId = Build.SERIAL;
            else if (tm != null && !StringUtils.isEmpty(tm.getDeviceId()))
            	uniqueDeviceId = tm.getDeviceId();
            else
            {
            	// generate a random UUID
        		uniqueDeviceId = UUID.randomUUID().toString();
            }
        }
        return uniqueDeviceId;
    }
}
