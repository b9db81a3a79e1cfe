/*
 * Refreshes the list of local servers by fetching their info from the main server, then registers
 * or updates each server and queues connection checks for it. It also rebuilds the super root's
 * children from the servers' root entries and broadcasts an online-status change. If the main
 * server cannot be reached, it either fails quietly or queues a direct connection check for every
 * stored local server, depending on the ping flag. A static timestamp, shared by all instances,
 * throttles enqueueIfNecessary to one run per refresh interval.
 */
package com.elrador.sync.server;

import android.content.Intent;
import android.util.Log;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.local.server.LocalServer;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LocalServerInfoSyncTask extends SyncTask {

    private static final String TAG = LocalServerInfoSyncTask.class.getSimpleName();

    // five minutes
    private static final int REFRESH_INTERVAL = 300000;

    /**
     * Static, so every instance reads and writes the same value; starting at 0 means the first
     * enqueueIfNecessary call passes the time test.
     */
    private static long lastCheck = 0;

    // whether we should ping known local servers or not
    private boolean pingExistingServers;

    public LocalServerInfoSyncTask() {
        this(true);
    }

    public LocalServerInfoSyncTask(SyncTaskListener listener) {
        this(true, listener);
    }

    public LocalServerInfoSyncTask(boolean pingExistingServers) {
        this(pingExistingServers, null);
    }

    public LocalServerInfoSyncTask(boolean pingExistingServers, SyncTaskListener listener) {
        super(listener);
        this.pingExistingServers = pingExistingServers;
    }

    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.HIGH;
    }

    /**
     * Only tasks with pinging on are enqueued here, and false means either throttled or refused by
     * enqueue. The timestamp moves only inside execute, so each call made before a task has run
     * passes the test again.
     */
    public static boolean enqueueIfNecessary() {
        if (System.currentTimeMillis() - lastCheck > REFRESH_INTERVAL) {
            return (new LocalServerInfoSyncTask()).enqueue();
        } else {
            return false;
        }
    }

    @Override
    public boolean execute() throws Exception {

        Log.i(TAG, "Refreshing server info");
        List<LocalServerInfo> serverInfos;
        try {
            serverInfos = ZumoManager.getInstance().getLocalServerInfo(false);
            Log.i(TAG, "Received " + serverInfos.size() + " servers");
        } catch (RemoteServerException e) {
            // With pinging off, an unreachable main server ends the run with false and leaves
            // lastCheck untouched.
            if (!pingExistingServers) { // ignore server-unavailable errors
                return false;
            }
            Log.i(TAG, "Main server is offline, connecting to servers directly");

            // Fallback path: each stored server gets its own connection check, and the run counts
            // as successful even though no info was fetched.
            for (LocalServer localServer: LocalServer.getLocalServers()) {
                (new LocalServerConnectionCheckTask(localServer)).enqueue();
            }
            return true;
        }

        // A run with pinging off stamps lastCheck only while no local servers are known, so it
        // does not delay a later pinging refresh.
        if (pingExistingServers || LocalServer.getLocalServers().isEmpty()) {
            lastCheck = System.currentTimeMillis();
        }

        // Collections.sort is stable, so servers that were last online move to the front and the
        // rest keep their received order; the roots list below follows this order.
        Collections.sort(serverInfos, new Comparator<LocalServerInfo>() {

            @Override
            public int compare(LocalServerInfo server1, LocalServerInfo server2) {
                if (server1.isLastOnline() == server2.isLastOnline()) {
                    return 0;
                } else if (server1.isLastOnline()) {
                    return -1;
                } else {
                    return 1;
                }
            }

        });

        List<ZumoFile> roots = new ArrayList<ZumoFile>(serverInfos.size());
        for (LocalServerInfo serverInfo: serverInfos) {
            // Entries without a server id are skipped completely: they add no root and create or
            // update no local server.
            if (StringUtils.isEmpty(serverInfo.getServerId())) {
                continue;
            }

            if (serverInfo.getRootInfo() != null) {
                roots.add(serverInfo.getRootInfo());
            }

            // The second argument is true only for infos not marked deleted; a null result means
            // this entry gets no update and no connection check.
            LocalServer localServer = LocalServer.getByServerId(serverInfo.getServerId(),
                    !serverInfo.isDeleted());
            if (localServer != null) {
                if (localServer.isBrandNew()) {
                    Log.i(TAG, "Registering new server: " + serverInfo);
                }
                boolean addConnectionCheck = false;
                // A server is rewritten and checked when it is new, when it is deleted but its
                // content has not been reset, or on every pinging run.
                if (localServer.isBrandNew() ||
                        (serverInfo.isDeleted() && !localServer.hasResetContent()) ||
                        pingExistingServers) {

                    addConnectionCheck = true;
                    localServer.updateServerInfo(serverInfo);
                    localServer.getServerInfo().setFirstDiscovery(true);
                    localServer.save();
                }
                if (addConnectionCheck) {
                    // Any pending check that matches this server is cancelled first, so the
                    // freshly saved info is checked by a single new task.
                    SyncManager.getInstance().cancel(new LocalServerConnectionCheckTask(localServer), true);
                    Log.i(TAG, "checking connection for: " + localServer);
                    final LocalServerConnectionCheckTask connectionCheck =
                            new LocalServerConnectionCheckTask(localServer);
                    if(!connectionCheck.enqueue()) {
                        Log.w(TAG, "failed to enqueue connection check for " +
                                localServer);
                    }
                }
            }
        }

        // The super root takes the collected roots as its children and gets a fetch time, then it
        // is saved and a sync broadcast is posted.
        RemoteFile superRoot = RemoteFile.getSuperRoot();
        superRoot.processChildren(roots);
        superRoot.setLastFetched(System.currentTimeMillis());
        superRoot.save();
        superRoot.postSyncBroadcast();

        Intent broadcastIntent = new Intent(
                ZumoDroid.getInstance().getOnlineStatusChangedNotification());

        ZumoDroid.getInstance().sendBroadcast(broadcastIntent);

        return true;
    }

    /**
     * Hash and equality depend only on the ping flag; 1231 and 1237 are the values
     * Boolean.hashCode uses for true and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (pingExistingServers ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof LocalServerInfoSyncTask))
            return false;
        LocalServerInfoSyncTask other = (LocalServerInfoSyncTask) obj;
        if (pingExistingServers != other.pingExistingServers)
            return false;
        return true;
    }

}
