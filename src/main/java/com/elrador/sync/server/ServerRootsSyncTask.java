/*
 * Fetches the server roots from ZumoManager and stores them as children of the super-root with a
 * fetch timestamp. It then broadcasts a sync-files action naming the super-root's file and server
 * ids. The broadcast is sent even when no roots come back, and in that case the super-root is not
 * saved.
 */
package com.elrador.sync.server;

import android.content.Intent;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.file.RemoteFile;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

public class ServerRootsSyncTask extends SyncTask {

    public ServerRootsSyncTask() {
    }

    public ServerRootsSyncTask(SyncTask.SyncTaskListener syncTaskListener) {
        super(syncTaskListener);
    }

    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.HIGH;
    }

    @Override
    public boolean execute() throws Exception {
        RemoteFile superRoot = RemoteFile.getSuperRoot();
        List<ZumoFile> roots = ZumoManager.getInstance().getRoots();
        // An empty list skips processing and saving, so the existing children and the last-fetched
        // time are kept.
        if (!roots.isEmpty()) {
            superRoot.processChildren(roots);
            // The timestamp is set before save, so it is stored together with the new children.
            superRoot.setLastFetched(System.currentTimeMillis());
            superRoot.save();
        }

        // The extras carry the super-root's file id and server id, so receivers can tell which
        // folder to sync.
        Intent intent = new Intent("com.elrador.droid.action.ACTION_SYNC_FILES");
        intent.putExtra("com.elrador.file.RemoteFile.fileId", superRoot.getFileId());
        intent.putExtra("com.elrador.file.RemoteFile.serverId", superRoot.getServerId());
        ZumoDroid.getAppContext().sendBroadcast(intent);
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        // All instances are equal and share a constant hash.
        return obj != null && obj instanceof ServerRootsSyncTask;
    }

    @Override
    public int hashCode() {
        return 5;
    }

}
