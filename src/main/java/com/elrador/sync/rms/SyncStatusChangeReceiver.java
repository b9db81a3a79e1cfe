/*
 * Receives the service-status and online-status broadcasts and forwards each one to the matching
 * SyncRmsAdapter handler. Intents with no action or with any other action are ignored.
 * registerReceiver listens for both actions on the given context, and unregisterReceiver must be
 * called on a context where it was registered.
 */
package com.elrador.sync.rms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * This is a broadcast receiver for intents relevant to SyncRmsAdapter.
 */
public class SyncStatusChangeReceiver extends BroadcastReceiver {

    public static final String TAG = "ServerChangeReceiver";
    public static final boolean LOCAL_LOGV = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        if ((action != null)) {
            if (action.equals("com.motorola.zumocast.status.SERVICE_STATUS_CHANGED")) {
                SyncRmsAdapter.getInstance().handleServiceStatusChange(context, intent);
            } else if (action.equals("com.motorola.zumocast.status.ONLINE_STATUS_CHANGED")) {
                SyncRmsAdapter.getInstance().handleServerStatusChange(context, intent);
            }
        }
    }

    public void registerReceiver(Context context) {
        IntentFilter filter = new IntentFilter("com.motorola.zumocast.status.ONLINE_STATUS_CHANGED");
        filter.addAction("com.motorola.zumocast.status.SERVICE_STATUS_CHANGED");
        // One filter covers both actions, so a single registration delivers both broadcasts to
        // onReceive.
        context.registerReceiver(this, filter);
    }
    public void unregisterReceiver(Context context) {
        context.unregisterReceiver(this);
    }
}
