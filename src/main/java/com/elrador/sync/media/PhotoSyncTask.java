/*
 * Refreshes photo metadata for one server by fetching photo info and then albums. It runs only
 * when the server is online and the app's metadata setting for photos allows it. A static counter
 * shared by all instances is raised before the fetch and lowered in a finally block, and
 * isDoingWork reports whether any run is in progress. Tasks for the same server are equal.
 */
package com.elrador.sync.media;

import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.constants.FileCategory;
import com.elrador.droid.ZumoDroid;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.PhotoAlbum;
import com.elrador.file.PhotoInfo;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

public class PhotoSyncTask extends SyncTask {
	public static final String TAG = PhotoSyncTask.class.getSimpleName();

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

	private ZumoServer server;

	public PhotoSyncTask(ZumoServer server) {
		this.server = server;
	}
	
	@Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.MEDIUM;
    }

	@Override
    public boolean execute() throws RemoteServerException {
		if (server.isOnline() && ZumoDroid.getInstance().syncMetadata(FileCategory.Photo)) {
			startingSync();
			try {
				Log.d(TAG, "Syncing photos for server: " + server);
				PhotoInfo.getLatestFromServer(server);
				// Albums are fetched only after photo info returns normally. An exception from
				// either one propagates out of execute after the counter is lowered.
				PhotoAlbum.getLatestFromServer(server);
			} finally {
				endingSync();
			}
		}
		// True is returned whether or not the sync ran.
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With server hash 5 the result is 31*1+5 = 36; a null server gives 31.
		result = prime * result + ((server == null) ? 0 : server.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof PhotoSyncTask)) return false;
		PhotoSyncTask other = (PhotoSyncTask) obj;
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
