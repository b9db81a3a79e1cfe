/*
 * Refreshes one local server's connection status, logs whether it came online or went offline
 * compared with the state captured when the task was built, and broadcasts the result. When the
 * server is online it also starts a metadata sync for every file category and, if the app enables
 * it, queues a combined aggregate sync. The one-argument constructor snapshots isOnline and
 * isFirstDiscovery before execute refreshes them, so the transition check depends on the task
 * being built before the refresh. Equality and hashing use only the wrapped server, on top of the
 * base task's own equality.
 */
package com.elrador.sync.server;

import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.configuration.DebugSettings;
import com.elrador.constants.FileCategory;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.local.server.LocalServer;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;
import com.elrador.sync.media.CombinedAggregateSyncTask;

public class LocalServerConnectionCheckTask extends SyncTask {
    private static final String TAG = LocalServerConnectionCheckTask.class
            .getSimpleName();

    private LocalServer localServer;
    /**
     * Online state at construction time, compared with the refreshed state to decide whether a
     * transition is logged.
     */
    private boolean alreadyOnline;
    /**
     * Execute clears the server's first-discovery flag, so only tasks built from server info
     * before a check has run see it set.
     */
    private boolean firstDiscovery;

    public LocalServerConnectionCheckTask(
            LocalServer localServer) {
        // Reads both flags now, before any refresh, so execute compares against the status as it
        // was when the task was created.
        this(localServer, localServer.getServerInfo().isOnline(), localServer.getServerInfo().isFirstDiscovery());
    }

    public LocalServerConnectionCheckTask(
            LocalServer localServer, boolean alreadyOnline, boolean firstDiscovery) {
        this.localServer = localServer;
        this.alreadyOnline = alreadyOnline;
        this.firstDiscovery = firstDiscovery;
    }

    public LocalServer getLocalServer() {
        return localServer;
    }

    @Override
    public boolean execute() throws Exception {
        Log.i(TAG, "Checking connection info for: "
                + localServer.toString());
        Log.i(TAG, "Current connectivity: " + ZumoDroid.getConnectivityManager().getActiveNetworkInfo());
        LocalServerInfo localServerInfo = localServer.getServerInfo();
        // The refresh must come before getOptimalConnection and isOnline below, because both read
        // the updated status.
        localServerInfo.refreshConnectionStatus(DebugSettings.shouldForceRelayProxy(), ZumoDroid.getConnectivityManager().getActiveNetworkInfo());
        // Cleared right after the refresh, so tasks built later from this server info no longer
        // report a first discovery.
        localServerInfo.setFirstDiscovery(false);
        ConnectionInfo optimalConnection = localServerInfo.getOptimalConnection();
        String serverName = localServerInfo.getServerName();
        if (optimalConnection != null && optimalConnection.isConnectable()) {
            Log.i(TAG, String.format("Connected to %s via %s (%s)", serverName,
                  optimalConnection.getType().toString(),
                  optimalConnection.getHostWithPort(false)));
        } else {
          Log.i(TAG, "Cannot find a connection to: " + serverName);
        }
        if (localServerInfo.isOnline()) {
            // Logs only on a change, for example alreadyOnline false and now online, or on a first
            // discovery; the broadcast and the syncs below run on every online check.
            if (!alreadyOnline || firstDiscovery) {
                Log.i(TAG, "Server came online: " + localServerInfo.getServerName());
            }
            localServer.sendOnlineBroadcast(true);
            ZumoServer zServer = ZumoManager.getInstance().getServerById(localServerInfo.getServerId());
            // The server is looked up by this server's id, and the sync covers every FileCategory
            // value.
            SyncManager.getInstance().syncMetadata(zServer, FileCategory.values());

            ZumoDroid zumoDroid = ZumoDroid.getInstance();
            if (zumoDroid.syncCombinedAggregateNodes()) {
                (new CombinedAggregateSyncTask(zServer)).enqueue();
            }
        } else {
            // Logs when the server was online before or this is a first discovery; the offline
            // broadcast is sent every time.
            if (alreadyOnline || firstDiscovery) {
                Log.i(TAG, "Server went offline: " + localServerInfo.getServerName());
            }
            localServer.sendOnlineBroadcast(false);
        }
        return true;
    }

    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.HIGH;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((localServer == null) ? 0 : localServer.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Base equality is checked first, so two tasks match only if SyncTask also treats them as
        // equal and both wrap equal servers; the online flags are ignored.
        if (!super.equals(obj)) return false;
        if (getClass() != obj.getClass()) return false;
        LocalServerConnectionCheckTask other = (LocalServerConnectionCheckTask) obj;
        if (localServer == null) {
            if (other.localServer != null) return false;
        } else if (!localServer.equals(other.localServer)) return false;
        return true;
    }

}
