/*
 * Keeps a map of local server status, keyed by server id, for list adapters whose rows depend on
 * server state, and reaches the service through the owning activity. refreshServers rebuilds the
 * map from the service and redraws the list. A broadcast receiver, registered by
 * startListeningToServerStatus and unregistered by stopListeningToServerStatus, repeats that
 * refresh whenever an online-status change is broadcast.
 */
package com.elrador.droid.adapters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.BaseAdapter;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.interfaces.ZumoServiceHandler;
import com.elrador.droid.services.IZumoService;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ServerBackedAdapter extends BaseAdapter implements
    ZumoServiceHandler {

  private ZumoListActivity activity;

  /**
   * Starts as an empty map so lookups work before the first refresh; it is replaced whole rather
   * than edited.
   */
  private Map<String, LocalServerStatus> servers = Collections.emptyMap();

  public ServerBackedAdapter(ZumoListActivity activity) {
    this(activity, true);
  }

  public ServerBackedAdapter(ZumoListActivity activity, boolean refreshServers) {
    this.activity = activity;
    if (refreshServers)
      refreshServers();
  }

  /**
   * Refreshes the server status from the service
   */
  public void refreshServers() {
    // Without a bound service there is nothing to read, so the old map is kept.
    if (getZumoService() == null)
      return;
    try {
      List<LocalServerStatus> serverNames = getZumoService()
          .getLocalServerInfo();
      Map<String, LocalServerStatus> tmpServers = new HashMap<String, LocalServerStatus>();
      for (LocalServerStatus status : serverNames) {
        tmpServers.put(status.getServerId(), status);
      }

      // The new map is built fully before being published under the lock, so getServers never
      // returns a half-filled map.
      setServers(tmpServers);

      notifyDataSetChanged();
    } catch (Exception ex) {
      Log.e(getClass().getSimpleName(),
          "Error refreshing cached copy of local server infos.", ex);
    }
  }

  protected ZumoListActivity getActivity() {
    return this.activity;
  }

  @Override
  public IZumoService getZumoService() {
    return getActivity().getZumoService();
  }

  private synchronized void setServers(Map<String, LocalServerStatus> servers) {
    this.servers = servers;
  }

  public synchronized Map<String, LocalServerStatus> getServers() {
    return servers;
  }

  private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String tag = getClass().getSimpleName();
      Log.i(tag, "LocalServerStatus BroadcastReceiver received intent: "
          + intent);
      refreshServers();
    }
  };

  public void startListeningToServerStatus() {
    IntentFilter filter = new IntentFilter("com.elrador.droid.status.ONLINE_STATUS_CHANGED");
    activity.registerReceiver(statusReceiver, filter);
  }

  public void stopListeningToServerStatus() {
    // Android throws if the receiver is not currently registered, so each call must pair with an
    // earlier startListeningToServerStatus.
    activity.unregisterReceiver(statusReceiver);
  }

}
