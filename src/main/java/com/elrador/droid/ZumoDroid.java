/*
 * Holds the single application object in a static field set in onCreate, and builds static lookups
 * on it for system services, network state, display metrics and the package version. The static
 * lookups return null or false when the application has not been created yet or a service is
 * absent. Instance hooks such as notify, startForeground, the metadata and aggregate sync choices
 * and the update feed name give default answers that a subclass replaces. Activities report start
 * and stop through synchronized counters, and only the first start and the last stop reach the
 * service over its remote interface, so each start must be paired with a stop.
 */
package com.elrador.droid;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.elrador.constants.FileCategory;
import com.elrador.constants.Notifications;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.utils.Storage;
import com.elrador.utils.FormatHelper;

public class ZumoDroid extends Application {
    /**
     * Assigned only in onCreate, so every static getter below sees null until the platform has
     * created the application.
     */
    private static ZumoDroid mInstance;
    private static final String TAG = ZumoDroid.class.getSimpleName();
    /**
     * Counts activities between onStart and onStop; only the transitions 0 to 1 and 1 to 0 reach
     * the service.
     */
    private int mNumStarted;
    /**
     * Counts activities between onResume and onPause, changed only under the application object's
     * monitor.
     */
    private int mNumActive;

    public static ZumoDroid getInstance() {
        return mInstance;
    }

    /**
     * Get the application context.
     *
     * @return An application context, or null before the application is created
     */
    public static Context getAppContext() {
        return mInstance != null ? mInstance.getApplicationContext() : null;
    }

    public static WifiManager getWifiManager() {
        Context c = getAppContext();
        // The cast is applied after the conditional, so a null context yields a null manager
        // rather than an exception; the other service getters follow the same pattern.
        return (WifiManager) (c != null ? c.getSystemService(Context.WIFI_SERVICE) : null);
    }

    public static PowerManager getPowerManager() {
        Context c = getAppContext();
        return (PowerManager) (c != null ? c.getSystemService(Context.POWER_SERVICE) : null);
    }
    
    public static TelephonyManager getTelephonyManager() {
        Context c = getAppContext();
        return (TelephonyManager) (c != null ? c.getSystemService(Context.TELEPHONY_SERVICE) : null);
    }
    
    public static NotificationManager getNotificationManager() {
        Context c = getAppContext();
        return (NotificationManager) (c != null ? c.getSystemService(Context.NOTIFICATION_SERVICE) : null);
    }
    
    // Subclasses override these to provide their own behaviour
    public void notify(int id, Notification notification) {
    }
    public void startForeground(Service service, int id, Notification notification) {
    }
    public boolean useServiceClassIntent() {
        return false;
    }
    public boolean includeDownloadRootInListCalls() {
        return false;
    }
    public boolean syncMetadata(FileCategory category) {
        return true;
    }
    public boolean syncCombinedAggregateNodes() {
        return true;
    }
    
    public static ConnectivityManager getConnectivityManager() {
        Context c = getAppContext();
        return (ConnectivityManager) (c != null ? c.getSystemService(Context.CONNECTIVITY_SERVICE) : null);
    }

    /**
     * Both checks must pass: an active network that is available but still connecting gives false.
     */
    public static boolean isOnline() {
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (info != null && info.isAvailable() && info.isConnected()); 
    }

    public static boolean isWifiEnabled() {
        WifiManager wm = getWifiManager();
        return (wm != null) ? wm.isWifiEnabled() : false;
    }

    /**
     * Reads only the type of the active network and ignores whether it is connected, so a Wi-Fi
     * network that is still connecting already counts as true.
     */
    public static boolean isConnectingOverWifi() {
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        if (info != null) {
            int type = info.getType();
            return (type == ConnectivityManager.TYPE_WIFI);
        } else {
            return false;
        }
    }

    public static boolean isConnectingOverMobile() {
        ConnectivityManager cm = getConnectivityManager();
        NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static WindowManager getWindowManager() {
        Context c = getAppContext();
        return (WindowManager) (c != null ? c.getSystemService(Context.WINDOW_SERVICE) : null);
    }

    /**
     * Fills a new metrics object from the default display on every call, and returns null when no
     * window manager can be had.
     */
    public static DisplayMetrics getDisplayMetrics() {
        WindowManager wm = getWindowManager();
        DisplayMetrics metrics = null;
        if (wm != null) {
            metrics = new DisplayMetrics();
            Display display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
        }
        return metrics;
    }

    /**
     * Flags of 0 request no extra package details; a package not found is logged and gives null,
     * just as a missing context does.
     */
    public static PackageInfo getPackageInfo() {
        PackageInfo pinfo = null;
        try {
            Context c = getAppContext();
            if (c != null) {
                String packageName = c.getPackageName();
                PackageManager pm = c.getPackageManager();
                pinfo = pm.getPackageInfo(packageName, 0);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Could not find package by name...");
        }
        return pinfo;
    }
    
    public static String getAppVersion() {
        PackageInfo info = getPackageInfo();
        // Returns null when the package info could not be read.
        return  (info != null) ? info.versionName : null;
    }
    
    public String getAppName() {
        return getString(R.string.app_name);
    }

    // Broadcast actions; the service sends the first once a home server is known.
    public String getSetupStatusCompleteNotification() {
        return "com.elrador.droid.status.SETUP_STATUS_COMPLETE";
    }

    public String getOnlineStatusChangedNotification() {
        return Notifications.ONLINE_STATUS_CHANGED;
    }

    // Standalone returns its update feed name (android_zc); the base returns null
    public String getClientUpdateString() {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else can call the static getters; the counters start from zero for
        // each process.
        mInstance = this;
        mNumStarted = 0;
        mNumActive = 0;
    }

    /**
     * Both counters share the application object's monitor, so resume and pause from different
     * threads cannot lose an update.
     */
    public synchronized void activityResumed(ZumoServiceHandler serviceHandler) {
        mNumActive++;
    }

    public synchronized void activityPaused(ZumoServiceHandler serviceHandler) {
        mNumActive--;
    }

    /**
     * Trace: the first activity to start finds the count at 0, calls clientStarted, and the count
     * becomes 1; a second activity sees 1 and sends nothing. If the service is not connected yet,
     * nothing is sent for that transition, and a remote failure is swallowed.
     */
    public synchronized void activityStarted(ZumoServiceHandler serviceHandler) {
        if (mNumStarted == 0) {
            IZumoService service = serviceHandler.getZumoService();
            if (service != null) {
                try {
                    service.clientStarted(ZumoDroid.class.getName());
                } catch (RemoteException e) {
                    
                }
            }
        }
        mNumStarted++;
    }

    public synchronized void activityStopped(ZumoServiceHandler serviceHandler) {
        // Decrementing before the check means the call is made when the count drops from 1 to 0,
        // that is, when the last started activity stops.
        mNumStarted--;
        if (mNumStarted == 0) {
            IZumoService service = serviceHandler.getZumoService();
            if (service != null) {
                try {
                    // Passes this base class's name rather than the runtime subclass, matching the
                    // string sent by clientStarted.
                    service.clientStopped(ZumoDroid.class.getName());
                } catch (RemoteException e) {
                    
                }
            }
        }
    }

    /**
     * Logs at info level, with each byte count from Storage turned into readable text by the
     * formatter.
     */
    public static void logStorageUsageStats() {
        Log.i(TAG, "Total internal storage: "
                + FormatHelper.formatSizeInBytes(Storage.getTotalInternalStorageSize()));
        Log.i(TAG, "Available internal storage: "
                + FormatHelper.formatSizeInBytes(Storage.getAvailableInternalStorageSize()));
        Log.i(TAG, "Total external storage: "
                + FormatHelper.formatSizeInBytes(Storage.getTotalExternalStorageSize()));
        Log.i(TAG, "Available external storage: "
                + FormatHelper.formatSizeInBytes(Storage.getAvailableExternalStorageSize()));
    }

    public static void logMemoryUsageStats() {
        // totalMemory is the heap currently reserved, maxMemory the ceiling the VM may grow to,
        // and freeMemory the unused part of the current heap.
        Log.i(TAG, "Total memory: "
                + FormatHelper.formatSizeInBytes(Runtime.getRuntime().totalMemory()));
        Log.i(TAG, "Max VM memory: "
                + FormatHelper.formatSizeInBytes(Runtime.getRuntime().maxMemory()));
        Log.i(TAG, "Free memory: "
                + FormatHelper.formatSizeInBytes(Runtime.getRuntime().freeMemory()));
    }
}
