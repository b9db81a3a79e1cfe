/*
 * Refreshes music metadata for one server by fetching its playlists and then its songs. A static
 * counter shared by all instances records that a music sync is running. execute does nothing
 * unless the server is online and the app's metadata setting for music allows it. Each run that
 * starts syncing broadcasts an ending action when it finishes.
 */
package com.elrador.sync.media;

import android.content.Intent;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.constants.FileCategory;
import com.elrador.droid.ZumoDroid;
import com.elrador.file.Playlist;
import com.elrador.file.SongInfo;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

public class MusicSyncTask extends SyncTask {
	private static final String TAG = MusicSyncTask.class.getSimpleName();
	private static int syncCount = 0;

	public static synchronized boolean isDoingWork() {
		return syncCount != 0;
	}

	private static void startingSync() {
		syncCount++;
	}

	private static void endingSync() {
		// The broadcast goes out on every ending, even while other music syncs are still counted,
		// so a receiver may see it while isDoingWork still returns true.
		syncCount--;
		// Let the rest of the app know that a music sync has ended.
		final Intent intent = new Intent("com.elrador.droid.action.ACTION_SYNC_MUSIC_ENDING");
		ZumoDroid.getAppContext().sendBroadcast(intent);
	}

	private ZumoServer server;

	public MusicSyncTask(ZumoServer server) {
		this.server = server;
	}
	
	@Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.MEDIUM;
    }

	@Override
    public boolean execute() {
		if (server.isOnline() && ZumoDroid.getInstance().syncMetadata(FileCategory.Music)) {
			startingSync();
			try {
				Log.d(TAG, "Syncing music for server: " + server);
				Playlist.getLatestFromServer(server);
				// Songs are fetched after playlists. If the playlist fetch throws, songs are
				// skipped, but the finally block still lowers the counter and broadcasts.
				SongInfo.getLatestFromServer(server);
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
		// Equality and hash depend only on the server, so two tasks for the same server compare
		// equal.
		result = prime * result + ((server == null) ? 0 : server.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof MusicSyncTask)) return false;
		MusicSyncTask other = (MusicSyncTask) obj;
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
