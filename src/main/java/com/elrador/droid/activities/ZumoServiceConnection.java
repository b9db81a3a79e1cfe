package com.elrador.droid.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;
import com.elrador.droid.services.ZumoService;
import com.elrador.utils.SafeRunnable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * This class creates a connection with the Zumo service.
 * 
 * Activities that require the service should implement the
 * Listener interface and call connectService() to bind
 * to the service and register themselves as a listener.
 * 
 * disconnectService() should be called to release the
 * binding when the Activity is destroyed.
 */
public class ZumoServiceConnection implements ZumoServiceHandler, ServiceConnection {
  
  /**
   * Simple listener interface.  Can add more details as needed.
   */
  public interface Listener {
    
    public void onZumoServiceConnected();
  }
  
  /**
   * One shared instance, so every activity uses a single binding.
   */
  private static ZumoServiceConnection instance;
  
  private static final String TAG = ZumoServiceConnection.class.getSimpleName();
  
  /**
   * Pointer to the service API interface of our service.
   * This is the remote version of our service.
   */
  private IZumoService zumoService           = null;
  
  /**
   * Indicates whether or not our service is currently bound.
   */
  private boolean isBound                    = false;
  
  /**
   * A set of listeners for the service connection.
   */
  private Set<Listener> connectionListeners  = Collections.synchronizedSet(new HashSet<Listener>());
  
  /**
   * Counts connectService calls. The binding is released when this drops back to zero, or at
   * once when the service dies.
   */
  private int connections                    = 0;
  
  /**
   * The context from the last bind, used later to unbind.
   */
  private Context savedContext;

  /**
   * A hidden constructor since this is a singleton
   */
  private ZumoServiceConnection() { }
  
  public static synchronized ZumoServiceConnection getInstance() {
    if (instance == null) {
        instance = new ZumoServiceConnection();
    }
    
    return instance;
  }

  @Override
  public synchronized void onServiceConnected(ComponentName className, IBinder service) {
    // This is called when the connection with the service has been
    // established, giving us the service object we can use to
    // interact with the service.  We are communicating with our
    // service through an IDL interface, so get a client-side
    // representation of that from the raw service object.
    
    Log.v(TAG, "onServiceConnected");

    zumoService = IZumoService.Stub.asInterface(service);

    // Call the onServiceConnected method for the listeners.
    for (Listener l : connectionListeners) {
      // This runs while this object's lock is held.
      l.onZumoServiceConnected();
    }

    // Pending listeners are notified once and then dropped. Later callers are served by
    // connectService directly.
    connectionListeners.clear();
  }

  @Override
  public void onServiceDisconnected(ComponentName className) {
    
    Log.v(TAG, "onServiceDisconnected");
    
    // This is called when the connection with the service has been
    // unexpectedly disconnected -- that is, its process crashed.
    disconnectService(savedContext, true);
  }
  
  /**
   * Make sure everyone initializing these activities can use the Service.
   * 
   * Initialize the service connection, which will indicate the Service is
   * ready using onZumoServiceConnected.
   * 
   * You should call disconnectService() before the context is torn
   * down to prevent memory leaks.
   */
  public synchronized void connectService(Context context, Listener listener) {
    
    Log.v(TAG, "connectService");
   
    // check requirements
    if (listener == null) throw new IllegalArgumentException("Listener cannot be null!");
    
    if (!isBound) {
      
      Log.v(TAG, "Attempting to start service");

      Intent newIntent;
      if (ZumoDroid.getInstance().useServiceClassIntent())
        newIntent = new Intent(context, ZumoService.class);
      else
        newIntent = new Intent("com.elrador.droid.services.IZumoService");

      // start the service
      context.startService(new Intent(newIntent));
      
      // Registered before binding so the listener is present when onServiceConnected runs.
      connectionListeners.add(listener);

      // establish a connection with the service
      isBound = context.bindService(newIntent, this, 0);
      
      // save the context for disconnectService()
      savedContext = context;
      
    } else if (getZumoService() == null) {
      // if we are bound, but our service handle is null, add the listener to our list
      connectionListeners.add(listener);
    } else {
      // if we are bound, and everything is fine, call the callback immediately
      (new Thread(new SafeRunnable() {
        @Override
        public void safeRun() {
          listener.onZumoServiceConnected();
        }
      })).start();
    }
    
    // increment our number of connections
    connections++;
  }
  
  public void disconnectService() {
    disconnectService(savedContext, false);
  }
  
  /**
   * Release the binding to the service.
   * 
   * Call this when you are no longer using the service
   * or in the onDestroy of the activity using the service.
   * 
   * @param context The current context.
   * @param force Whether to release the binding now, keeping the count.
   */
  private synchronized void disconnectService(Context context, boolean force) {
    
    Log.v(TAG, "disconnectService");
    
    // A forced release keeps the count, as connected activities still release their own later.
    if (!force) {
      // Never goes below zero, even if disconnects outnumber connects.
      if (connections > 0) {
        connections--;
      }
    }

    // Unbinding happens once the last connection is released, or when the service has died.
    if (isBound && (force || connections == 0)) {
      
      Log.v(TAG, "unbindService");
      
      context.unbindService(this);
      isBound = false;
      zumoService = null;
    }
  }

  /**
   * Remote accessor to get our service API object.
   */
  @Override
  public IZumoService getZumoService() {
    return zumoService;
  }
}
