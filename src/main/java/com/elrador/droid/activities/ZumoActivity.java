/*
 * Base activity that ties each subclass to the shared service connection and to the application's
 * activity counters. Two flags, guarded by the activity's monitor, record whether it is between
 * create and destroy and between start and stop. onZumoCreate and onZumoStart are posted to the UI
 * thread only when the matching flag is set and the service is available. onZumoStart can come
 * from onStart and again when the connection callback arrives, so a subclass may see it more than
 * once while visible.
 */
package com.elrador.droid.activities;

import android.app.Activity;
import android.os.Bundle;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;

public abstract class ZumoActivity extends Activity implements ZumoServiceHandler, ZumoServiceConnection.Listener {

    private boolean activityStarted = false;
    private boolean activityCreated = false;
    
    @Override
    public final synchronized void onZumoServiceConnected() {
        notifySubclassCreate();
        notifySubclassStart();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set before connecting so that a connection callback arriving at once finds the activity
        // marked as created.
        setActivityCreated(true);
        setActivityStarted(false);
        
        // connect to the zumo service
        ZumoServiceConnection.getInstance().connectService(getApplicationContext(), this);
    }
    
    @Override
    protected void onDestroy() {
        setActivityStarted(false);
        setActivityCreated(false);
        
        // disconnect from the zumo service
        ZumoServiceConnection.getInstance().disconnectService();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZumoDroid.getInstance().activityResumed(this);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        ZumoDroid.getInstance().activityPaused(this);
    }

    @Override
    protected final void onStart()
    {
    	super.onStart();
        ZumoDroid.getInstance().activityStarted(this);
        
        // mark the activity started prior to notifySubclassStart
        setActivityStarted(true);
        notifySubclassStart();
    }

    @Override
    protected void onStop() {
    	super.onStop();
    	
        // make sure our activity started flag is correct
        setActivityStarted(false);
        
        // Comes after clearing the flag, so when the last activity stops the service is told only
        // once nothing here can start work.
        ZumoDroid.getInstance().activityStopped(this);
    }
    
    private synchronized void setActivityCreated(boolean value) {
        activityCreated = value;
    }
    
    private synchronized boolean getActivityCreated() {
        return activityCreated;
    }

    private synchronized void setActivityStarted(boolean value) {
        activityStarted = value;
    }
    
    private synchronized boolean getActivityStarted() {
        return activityStarted;
    }
    
    private void notifySubclassCreate() {
        // Both conditions are needed: a connection can arrive after onDestroy, and onCreate can
        // run before the service is bound.
        if (getActivityCreated() && getZumoService() != null) {
            runOnUiThread(new Runnable() {
            
                @Override
                public void run() {
                    onZumoCreate();
                }
            });
        }
    }
    
    private void notifySubclassStart() {
        if (getActivityStarted() && getZumoService() != null) {
            runOnUiThread(new Runnable() {
    
                @Override
                public void run() {
                    onZumoStart();
                }
            });
        }
    }
    
    @Override
    public IZumoService getZumoService() {
        return ZumoServiceConnection.getInstance().getZumoService();
    }
    
    protected abstract void onZumoStart();
    protected abstract void onZumoCreate();
}
