/*
 * Keeps the RemoteMediaStore server table in step with the locally known servers, and hands sync
 * results to the matching media or collection sync task. A singleton owns a
 * SyncStatusChangeReceiver, whose broadcasts call handleServiceStatusChange and
 * handleServerStatusChange; handleMetaDataUpdate and handleSyncStatusUpdate are called directly.
 * Each entry point first checks the server row with locateServer. When that row is missing, or
 * updating it fails, it falls back to syncServers. syncServers upserts every non-deleted
 * LocalServer and deletes stored rows whose ids are no longer listed.
 */
package com.elrador.sync.rms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoMedia;
import com.elrador.api.parcelable.collections.ZumoCollection;
import com.elrador.api.parcelable.sync.MusicSyncResults;
import com.elrador.api.parcelable.sync.PhotoAlbumSyncResults;
import com.elrador.api.parcelable.sync.PhotoSyncResults;
import com.elrador.api.parcelable.sync.PlaylistSyncResults;
import com.elrador.api.parcelable.sync.SyncResults;
import com.elrador.api.parcelable.sync.VideoSyncResults;
import com.elrador.constants.FileCategory;
import com.elrador.droid.ZumoDroid;
import com.elrador.local.server.LocalServer;

import java.util.ArrayList;
import java.util.List;

/**
 * The purpose of the SyncRmsAdapter class is to commit local server changes,
 * or changes in status of cloud content, to the RMS.
 * <p/>
 * Specifically, local server connectivity changes, as well as
 * the results of sync operations, should be stored in the RMS. 
 */
public class SyncRmsAdapter {
    private static final String TAG = SyncRmsAdapter.class.getSimpleName();
    static final boolean LOCAL_LOGV = false;

    /**
     * Because this one instance holds the receiver, registering and unregistering always act on
     * the same receiver object. Android's unregisterReceiver throws if that object was not
     * registered on the context first.
     */
    private static final SyncRmsAdapter sInstance = new SyncRmsAdapter();

    private SyncStatusChangeReceiver mStatusReceiver = new SyncStatusChangeReceiver();

    private SyncRmsAdapter() {
    }

    /**
     * 
     * @return The single instance of this class.
     */
    public static SyncRmsAdapter getInstance() {
        return sInstance;
    }

    public void registerSyncStatusReceiver(Context context) {
        mStatusReceiver.registerReceiver(context);
    }

    public void unregisterSyncStatusReceiver(Context context) {
        mStatusReceiver.unregisterReceiver(context);
    }

    /**
     * Handles a change in the status of a server, such as a server going
     * on or off the local network. Information about the status of the
     * server will be stored in the RMS. 
     */
    public void handleServerStatusChange(Context context, Intent intent) {
        // Without a server id nothing happens; a missing status extra defaults to false, which
        // stores the server as offline.
        final String serverId = intent.getStringExtra(
                "com.elrador.local.server.serverId");
        final boolean isOnline = intent.getBooleanExtra(
                "com.elrador.local.server.serverStatus", false);
        if (serverId != null) {
            try {
                // Any exception, whether the row was not found or the update did not touch exactly
                // one row, triggers a full server resync whose own failure is only logged.
                updateServerStatus(serverId, isOnline);
            } catch (final Exception e) {
                // server not found or not updated: resync everything
                try {
                    syncServers();
                } catch (SyncException se) {
                    Log.e(TAG, "Sync servers exception:", se);
                }
            }
        }
    }

    /**
     * Processes the results of a sync, storing data about sync file completion,
     * sync date, and other data to the RMS.
     */
    public void handleMetaDataUpdate(String strParcel, SyncResults<?> syncResults)
            throws SyncException {
        // Null results are ignored. A missing server row first rebuilds the server table, and a
        // failure there propagates to the caller.
        if (syncResults != null) {
            try {
                locateServer(syncResults.getServerId());
            } catch (SyncException se) {
                // if server not found then resync everything.
                syncServers();
            }
            SyncMedia<? extends SyncResults<? extends ZumoMedia>, ? extends ZumoMedia> mediaSyncTask = null;
            SyncCollection<? extends SyncResults<? extends ZumoCollection>, ? extends ZumoCollection> collSyncTask = null;

            final Context context = ZumoDroid.getInstance();
            // strParcel must be non-null, since equals is called on it. Its value picks the task
            // and decides the cast of syncResults; an unmatched name leaves both tasks null, so
            // nothing is processed.
            if (strParcel.equals("com.motorola.zumocast.sync.musicSyncResults")) {
                mediaSyncTask = new SyncMusic(context, (MusicSyncResults) syncResults);
            } else if (strParcel.equals("com.motorola.zumocast.sync.photoSyncResults")) {
                mediaSyncTask = new SyncPhoto(context, (PhotoSyncResults) syncResults);
            } else if (strParcel.equals("com.motorola.zumocast.sync.videoSyncResults")) {
                mediaSyncTask = new SyncVideo(context, (VideoSyncResults) syncResults);
            } else if (strParcel.equals("com.motorola.zumocast.sync.photoAlbumSyncResults")) {
                collSyncTask = new SyncPhotoAlbum(context, (PhotoAlbumSyncResults) syncResults);
            } else if (strParcel.equals("com.motorola.zumocast.sync.playlistSyncResults")) {
                collSyncTask = new SyncPlaylist(context, (PlaylistSyncResults) syncResults);
            }

            // process the sync
            if ((mediaSyncTask != null)) {
                mediaSyncTask.process();
            }

            if ((collSyncTask != null)) {
                collSyncTask.process();
            }
        }
    }

    public void handleServiceStatusChange(Context context, Intent intent) {
        final boolean isServiceStarted =
            intent.getBooleanExtra("com.elrador.droid.status.serviceStarted", false);
        // A stopped service flips every server currently marked available to unavailable in one
        // update; a started service rebuilds the table from the local servers.
        if (!isServiceStarted) {
            final ContentResolver resolver = context.getContentResolver();
            final ContentValues cv = new ContentValues();
            cv.put("remote_server_available", 0);
            resolver.update(RemoteMediaStore.RemoteServers.CONTENT_URI, cv,
                    "remote_server_available = ?",
                    new String[] { "1" });
        } else {
            try {
                syncServers();
            } catch (final SyncException se) {
                Log.e(TAG, "Sync servers exception:", se);
            }
        }
    }

    public void handleSyncStatusUpdate(String serverId, FileCategory categoryType,
            boolean syncInProgress) {
        try {
            // The returned URI is discarded; the lookup serves only to trigger a resync when the
            // row is absent.
            locateServer(serverId);
        } catch (SyncException se) {
            // if server not found then resync everything.
            try {
                syncServers();
            } catch (SyncException se2) {
                Log.e(TAG, "Sync servers failure:", se2);
            }
        }

        // Categories other than Photo, Video and Music keep SYNC_NOT_IN_PROGRESS_TYPE.
        SyncType syncType = SyncType.SYNC_NOT_IN_PROGRESS_TYPE;
        switch (categoryType) {
        case Photo:
            syncType = SyncType.SYNC_PHOTOS_TYPE;
            break;
        case Video:
            syncType = SyncType.SYNC_VIDEOS_TYPE;
            break;
        case Music:
            syncType = SyncType.SYNC_MUSIC_TYPE;
            break;
        }
        SyncStatus.getInstance().setContentSyncStatus(ZumoDroid.getInstance(), serverId, syncType,
                                                      syncInProgress);
    }

    /**
     * Upserts one server: it updates the stored row when locateServer finds it, and otherwise
     * inserts a new row.
     */
    private void syncServer(LocalServerStatus server) {
        final ContentResolver resolver =
            ZumoDroid.getInstance().getContentResolver();
        final ContentValues cv = new ContentValues();
        cv.put("remote_server_name", server.getName());
        cv.put("remote_server_id", server.getServerId());

        // If a connectionType value is present, we know the status is
        // connected -- conversely, a null value indicates not.
        cv.put("remote_server_available", server.getConnectionType() == null ? 0 : 1);
        // update the server if it is already stored, otherwise insert it
        try {
            // The update targets the row URI and also filters on the server id, so only that
            // server's row changes.
            final Uri server_uri = locateServer(server.getServerId());
            resolver.update(server_uri, cv, "remote_server_id = ?",
                new String[] { server.getServerId() });
        } catch (final SyncException se) {
            // not found: insert with the sync columns reset
           cv.put("remote_server_last_sync_images", 0);
           cv.put("remote_server_last_sync_audio", 0);
           cv.put("remote_server_last_sync_video", 0);
           cv.put("remote_server_last_sync_playlists", 0);
           cv.put("remote_server_sync_status", 0);
           final Uri inserted = resolver.insert(RemoteMediaStore.RemoteServers.CONTENT_URI, cv);
           // A failed insert is only logged, so syncServers carries on with the remaining servers.
           if (inserted == null) {
               Log.e(TAG, "Failed to insert server into server table");
           }
        }
    }

    private void syncServers() throws SyncException {
        final ContentResolver resolver =
            ZumoDroid.getInstance().getContentResolver();
        final List<LocalServerStatus> server_infos = getLocalServerInfo();
        // With no local servers the method returns before the delete, so stored rows are kept
        // rather than all removed.
        if (server_infos == null || server_infos.size() == 0) {
            return;
        }
        for (final LocalServerStatus server : server_infos) {
            syncServer(server);
        }
        // remove every stored server that is no longer known locally
        final String[] whereArgs = new String[server_infos.size()];
        final StringBuilder sb = new StringBuilder(128);
        // The first placeholder is added outside the loop because the list is known to be
        // non-empty. For ids A, B and C the clause is "remote_server_id NOT IN ( ?, ?, ?)" with
        // arguments [A, B, C].
        sb.append("remote_server_id").append(" NOT IN ( ?");
        whereArgs[0] = server_infos.get(0).getServerId();
        for (int i = 1; i < server_infos.size(); i++) {
            sb.append(", ?");
            whereArgs[i] = server_infos.get(i).getServerId();
        }
        sb.append(")");
        resolver.delete(RemoteMediaStore.RemoteServers.CONTENT_URI, sb.toString(),
                whereArgs);
    }
    
    /**
     * Returns the content URI of the first row matching the server id, with its _id appended. A
     * null cursor or no match throws SyncException, and the finally block closes the cursor on
     * both paths.
     */
    private Uri locateServer(String uid) throws SyncException {
        final ContentResolver resolver =
            ZumoDroid.getInstance().getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(RemoteMediaStore.RemoteServers.CONTENT_URI,
                    new String[] { "_id", "remote_server_id" },
                    "remote_server_id = ?", new String[] {uid}, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int idx = cursor.getColumnIndexOrThrow("_id");
                return ContentUris.withAppendedId(RemoteMediaStore.RemoteServers.CONTENT_URI, cursor.getInt(idx));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        throw new SyncException("Not Found");
    }

    // update the server status based upon whether or not it's online.
    private void updateServerStatus(String server_id, boolean server_sts) throws SyncException {
        final ContentResolver resolver =
            ZumoDroid.getInstance().getContentResolver();
        try {
            final Uri pUri = locateServer(server_id);
            final ContentValues cv = new ContentValues();
            // The update must change exactly one row; zero or several rows raise SyncException,
            // which handleServerStatusChange turns into a full resync.
            cv.put("remote_server_available", server_sts);

            final int res = resolver.update(pUri, cv, "remote_server_id=?",
                    new String[] { server_id });

            if (res != 1) {
                Log.w(TAG, "Failed to udpate server status for :" + pUri);
                throw new SyncException("failed to update server status for: " + pUri);
            }
        } catch (SyncException se) {
            throw se;
        }
    }
    
    /**
     * Never returns null; servers flagged as deleted are left out, so syncServers also removes
     * their stored rows.
     */
    private List<LocalServerStatus> getLocalServerInfo() {
        List<LocalServerStatus> infoList = new ArrayList<LocalServerStatus>();
        for (LocalServer server : LocalServer.getLocalServers()) {
            // Don't sync deleted servers
            if (!server.getServerInfo().isDeleted()) {
                infoList.add(server.getServerInfo().asParcelable());
            }
        }
        return infoList;
    }
}
