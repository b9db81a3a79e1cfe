/*
 * Application variant that switches on the base hooks: it posts notifications and foreground state
 * straight through the platform, names an update feed and chooses metadata sync per file category.
 * It also owns a broadcast receiver for sign-in status. When a sign-out arrives, the receiver
 * clears the thumbnail drawable cache and sends the user back to the main activity. Start and stop
 * listening must be called in pairs, because unregistering a receiver that is not registered
 * throws.
 */
package com.elrador.droid;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elrador.configuration.DebugSettings;
import com.elrador.constants.FileCategory;
import com.elrador.droid.activities.ZumoMainActivity;
import com.elrador.droid.views.thumbnails.ThumbnailManager;

public class ZumoDroidStandalone extends ZumoDroid {
    public void notify(int id, Notification notification) {
        // Relies on onCreate having run, since the static getter returns null before then.
        getNotificationManager().notify(id, notification);
    }
    
    public void startForeground(Service service, int id, Notification notification) {        
        service.startForeground(id, notification);
    }
    
    public boolean useServiceClassIntent() {
        return true;
    }
    
    public boolean includeDownloadRootInListCalls() {
        return true;
    }
    
    public String getClientUpdateString() {
        return "android_zc";
    }
    
    /**
     * Music gets metadata and photos and videos do not; any other category falls to the base rule,
     * which returns true.
     */
    public boolean syncMetadata(FileCategory category) {
        boolean syncMetadata = false;
        switch (category) {
            case Music:
                syncMetadata = true;
                break;
            case Photo:
                syncMetadata = false;
                break;
            case Video:
                syncMetadata = false;
                break;
            default:
                syncMetadata = super.syncMetadata(category);
                break;
        }
        
        return syncMetadata;
    }
    
    public boolean syncCombinedAggregateNodes() {
        return DebugSettings.shouldStandaloneIncludeCombinedAggregateNodes();
    }
    
    public void startListeningToSigninStatus() {
        IntentFilter filter = new IntentFilter("com.elrador.droid.status.SIGNIN_STATUS_CHANGED");
        // Registered against the application context, so the receiver lives until
        // stopListeningToSigninStatus is called, not with any one activity.
        registerReceiver(statusReceiver, filter);
    }
    
    public void stopListeningToSigninStatus() {
        unregisterReceiver(statusReceiver);
    }
    
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // A missing extra defaults to true, so an intent without the flag is taken as signed
            // in and ignored.
            boolean signinStatus = intent.getBooleanExtra("com.elrador.droid.status.signedIn", true);
            if (signinStatus == false) {
                // signed out: clear the drawable cache
                ThumbnailManager.clearDrawableCache();
                // go back to the main activity
                Intent loginIntent = new Intent(ZumoDroidStandalone.this, ZumoMainActivity.class);
                // NEW_TASK is needed because the activity is started from the application rather
                // than from an activity; CLEAR_TOP drops any activities above an existing main
                // activity.
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(loginIntent);
            }
        }
    };
}
