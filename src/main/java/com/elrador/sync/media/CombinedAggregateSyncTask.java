/*
 * Fetches the combined aggregate children of one node for a server, stores them on that node, then
 * broadcasts that the sync finished. A task built from a server starts at the super root, and a
 * task built from a node looks up its server from the node's server id. execute runs the fetch
 * only when the server is online and not a drive server. It wraps the fetch in a static counter
 * that isDoingWork reads across all instances. equals and hashCode use node and server, so two
 * tasks for the same pair compare equal.
 */
package com.elrador.sync.media;

import android.content.Intent;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.ZumoCombinedAggregate;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.CombinedAggregateNode;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

public class CombinedAggregateSyncTask extends SyncTask {
	private static final String TAG = CombinedAggregateSyncTask.class.getSimpleName();
	/**
	 * Number of execute calls of this class now inside their sync section, shared by all
	 * instances; zero means idle.
	 */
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

	private CombinedAggregateNode node;
	private ZumoServer server;

	public CombinedAggregateSyncTask(ZumoServer server) {
		this(server, null);
	}

	public CombinedAggregateSyncTask(ZumoServer server, SyncTaskListener listener) {
		this(CombinedAggregateNode.getSuperRoot(), server, listener);
	}

	public CombinedAggregateSyncTask(CombinedAggregateNode node) {
		this(node, null);
	}

	/**
	 * The server is looked up once here from the node's server id and kept in the field that
	 * execute uses.
	 */
	public CombinedAggregateSyncTask(CombinedAggregateNode node, SyncTaskListener listener) {
		this(node, ZumoManager.getInstance().getServerById(node.getServerId()), listener);
	}

	private CombinedAggregateSyncTask(CombinedAggregateNode node, ZumoServer server, SyncTaskListener listener) {
		super(listener);
		this.node = node;
		this.server = server;
	}

	@Override
	public SyncManager.Priority getPriority() {
		return SyncManager.Priority.HIGH;
	}

	@Override
	public boolean execute() throws RemoteServerException {
		// Offline or drive servers are skipped and the counter is not touched, yet execute still
		// returns true.
		if (!server.isZumoDrive() && server.isOnline()) {
			startingSync();
			try {
				Log.d(TAG, "Syncing CombinedAggreateNodes for server: " + server + ", node=" + node);
				syncCombinedAggregateNodes();
			} finally {
				// This runs even when the fetch throws, so the counter goes back to its earlier
				// value after a failed sync.
				endingSync();
			}
		}

		return true;
	}

    private void syncCombinedAggregateNodes() throws RemoteServerException {
        if (node.isNode()) {
            String  serverId = node.getServerId();

            // At the super root, the id from the server's info replaces the node's own id. That id
            // is the fetch key and is also passed to processChildren.
            if (node.isSuperRoot() && !server.isZumoDrive()) {
                serverId = server.getServerInfo().getServerId();
            } else if (node.isSuperRoot()) {
                serverId = "";
            }

            List<ZumoCombinedAggregate> data;

            // Only the super root is fetched by server id; every other node is fetched by the node
            // itself.
            if (node.isSuperRoot()) {
                data = ZumoManager.getInstance().getCombinedAggregateNodes(serverId);
            } else {
                data = ZumoManager.getInstance().getCombinedAggregateNodes(node);
            }

            // A null result leaves the stored children and the last-fetched time as they were, but
            // the broadcast below still goes out.
            if (data != null) {
                node.processChildren(data, serverId);
                node.setLastFetched(System.currentTimeMillis());
                node.save();
            }

            Intent intent = new Intent("com.elrador.droid.action.ACTION_SYNC_COMBINED_AGGR");
            intent.putExtra("com.elrador.file.VideoNode.nodeId", node.getMediaId());
            // The extra carries the node's own server id, not the local serverId chosen above.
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
		if (!(obj instanceof CombinedAggregateSyncTask)) return false;
		CombinedAggregateSyncTask other = (CombinedAggregateSyncTask) obj;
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
