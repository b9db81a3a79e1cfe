/*
 * Fetches the video children of one node for a server, stores them on the node and broadcasts a
 * sync action. It can also pull the server's full video metadata. A task built from a server
 * starts at the super root and syncs leaves. A task built from a node looks up its server from the
 * node's server id and does not sync leaves. execute runs the sync only for online non-drive
 * servers, inside a static counter that isDoingWork reads across all instances.
 */
package com.elrador.sync.media;

import android.content.Intent;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.constants.FileCategory;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.VideoNode;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

public class VideoSyncTask extends SyncTask {
	private static final String TAG = VideoSyncTask.class.getSimpleName();
	private static int syncCount = 0;

	public static synchronized boolean isDoingWork() {
		return syncCount != 0;
	}

	private static void startingSync() {
		syncCount++;
	}

	private static void endingSync() {
		syncCount--;
	}

	private VideoNode node;
	private ZumoServer server;
	/**
	 * True only for tasks built from a server. It adds the full VideoNode metadata fetch after the
	 * children are stored.
	 */
	private boolean syncLeaves;

	public VideoSyncTask(ZumoServer server) {
		this(server, null);
	}

	public VideoSyncTask(ZumoServer server, SyncTaskListener listener) {
		this(VideoNode.getSuperRoot(), server, listener, true);
	}

	public VideoSyncTask(VideoNode node) {
		this(node, null);
	}

	public VideoSyncTask(VideoNode node, SyncTaskListener listener) {
		// Passes false for syncLeaves, so syncing a single node never starts the server-wide
		// metadata fetch.
		this(node, ZumoManager.getInstance().getServerById(node.getServerId()), listener, false);
	}

	private VideoSyncTask(VideoNode node, ZumoServer server, SyncTaskListener listener, boolean syncLeaves) {
		super(listener);
		this.node = node;
		this.server = server;
		this.syncLeaves = syncLeaves;
	}

	@Override
	public SyncManager.Priority getPriority() {
		return SyncManager.Priority.HIGH;
	}

	@Override
	public boolean execute() throws RemoteServerException {
		// Offline or drive servers are skipped and the counter is untouched, but true is still
		// returned.
		if (!server.isZumoDrive() && server.isOnline()) {
			startingSync();
			try {
				Log.d(TAG, "Syncing videos for server: " + server + ", node=" + node);
				syncVideos();
			} finally {
				// This runs even if the sync throws, so isDoingWork does not stay true after a
				// failure.
				endingSync();
			}
		}

		return true;
	}

    private void syncVideos() throws RemoteServerException {
        if (node.isNode()) {
            String  serverId = node.getServerId();

            // At the super root, the id from the server info replaces the node's id. Other nodes
            // keep their own id and are fetched by node rather than by id.
            if (node.isSuperRoot() && !server.isZumoDrive()) {
                serverId = server.getServerInfo().getServerId();
            } else if (node.isSuperRoot()) {
                serverId = "";
            }

            List<ZumoVideo> data;

            if (node.isSuperRoot()) {
                data = ZumoManager.getInstance().getVideoNodes(serverId);
            } else {
                data = ZumoManager.getInstance().getVideoNodes(node);
            }

            // Null data skips storing and the timestamp, yet the leaf fetch and broadcast below
            // still run.
            if (data != null) {
                node.processChildren(data, serverId);
                node.setLastFetched(System.currentTimeMillis());
                node.save();
            }

			if (syncLeaves) {
				// Even for super-root tasks, the leaf fetch also needs the metadata setting for
				// videos to be on.
				if (ZumoDroid.getInstance().syncMetadata(FileCategory.Video)) {
					VideoNode.getLatestFromServer(server);
				}
			}

            Intent intent = new Intent("com.elrador.droid.action.ACTION_SYNC_VIDEOS");
            intent.putExtra("com.elrador.file.VideoNode.nodeId", node.getMediaId());
            // Receivers get the node's own server id, not the local serverId chosen above.
            intent.putExtra("com.elrador.file.RemoteFile.serverId", node.getServerId());
            ZumoDroid.getAppContext().sendBroadcast(intent);
        }
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With node hash 2 and server hash 5 the result is 31*(31*1+2)+5 = 1028; a null field adds
		// 0.
		result = prime * result + ((node == null) ? 0 : node.hashCode());
		result = prime * result + ((server == null) ? 0 : server.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof VideoSyncTask)) return false;
		// Two tasks for the same node and server are equal, whatever their listener.
		VideoSyncTask other = (VideoSyncTask) obj;
		if (node == null) {
			if (other.node != null) return false;
		} else if (!node.equals(other.node)) return false;
		if (server == null) {
			if (other.server != null) return false;
		} else if (!server.equals(other.server)) return false;
		return true;
	}

	@Override
	public String toString() {
		return super.toString() + " Server=" + server;
	}
}
