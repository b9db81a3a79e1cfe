/*
 * Rechecks the current optimal connection of either every known local server or one given server.
 * A server with no optimal connection is skipped. A failed validation broadcasts offline and
 * queues a full LocalServerConnectionCheckTask, and a passing one broadcasts online.
 */
package com.elrador.sync.server;

import android.util.Log;

import com.elrador.local.server.LocalServer;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.Collection;
import java.util.LinkedList;

public class LocalServerConnectionValidationTask extends SyncTask {
    private static final String TAG = LocalServerConnectionValidationTask.class.getSimpleName();
    Collection<LocalServer> serversToCheck;

    public LocalServerConnectionValidationTask() {
        serversToCheck = LocalServer.getLocalServers();
    }

    public LocalServerConnectionValidationTask(LocalServer server) {
        serversToCheck = new LinkedList<LocalServer>();
        serversToCheck.add(server);
    }

    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.HIGH;
    }

    @Override
    public boolean execute() {
        for (LocalServer localServer : serversToCheck) {
            // Without an optimal connection there is nothing to validate, and that server gets no
            // broadcast at all.
            if (localServer.getServerInfo().getOptimalConnection() != null) {
                if (!localServer.getServerInfo().validateConnectionStatus()) {
                    localServer.sendOnlineBroadcast(false);
                    // Offline is broadcast before the full check is queued, and that check
                    // snapshots the server's status as it stands at this point.
                    Log.i(TAG, "optimal connection failed, queuing " + localServer + " connection task");
                    (new LocalServerConnectionCheckTask(localServer)).enqueue();
                } else {
                    Log.i(TAG, "checked " + localServer);
                    localServer.sendOnlineBroadcast(true);
                }
            }

        }
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // Every instance equals every other regardless of serversToCheck, and the constant hash
        // keeps hashCode consistent with that.
        return obj != null && obj instanceof LocalServerConnectionValidationTask;
    }

    @Override
    public int hashCode() {
        return 7;
    }

}
