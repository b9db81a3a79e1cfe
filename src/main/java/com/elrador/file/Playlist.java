/*
 * Maps rows of the "playlists" table to playlist objects and keeps them in step with a music
 * server. getLatestFromServer fetches changed playlists page by page through ZumoManager and hands
 * each one to updateFromServer. updateFromServer deletes a local row for a deleted or empty
 * playlist, and otherwise creates or updates the row and saves it. The paging offset and last-sync
 * timestamp are stored per server in SyncSettings, so an interrupted sync can resume. Rows are
 * read back through Database into objects by initFromCursor, and getValues gives the matching
 * column values for writing. The downloaded-track subset and the downloaded count are computed on
 * first request and kept in the object.
 */
package com.elrador.file;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.PlaylistSyncResults;
import com.elrador.api.parcelable.ZumoPlaylist;
import com.elrador.configuration.SyncSettings;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.utils.Serializer;
import com.elrador.utils.TypeUtils;

import java.util.ArrayList;
import java.util.List;

public class Playlist extends DBRow {

    private static final String TAG = Playlist.class.getSimpleName();

    private static final String TABLE_NAME = "playlists";

    /** Playlist query paging properties */
    private static final int PLAYLIST_PAGE_SIZE = 20;

    /**
     * Playlist id as known to the server, separate from the DBRow database id returned by getId.
     */
    private long playlistId;
    private String serverId;
    private String name;
    private List<Long> tracks;
    // lazily filtered subset of tracks that have been downloaded
    private List<Long> downloadedTracks;

    private boolean hidden = false;
    private boolean truncated = false;
    // -1 until the downloaded songs have been counted
    private long downloadedSongCount = -1;

    public static List<Playlist> getPlaylists(boolean downloadOnly) {

        // start with all available playlists
        List<Playlist> playlists = null;

        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getPlaylists() for non-existent database.");
            playlists = new ArrayList<Playlist>();
        } else {
            playlists = db.getList(Playlist.class, SQL.PLAYLIST_GET_ALL );

            if (downloadOnly) {

                // filter playlists with no downloaded files
                ArrayList<Playlist> playlistsCopy = new ArrayList<Playlist>(playlists);
                // Iterates over a copy so that removing from playlists does not break the loop's
                // iterator; each containsDownloadedSongs call may run one COUNT query on first
                // use.
                for (Playlist playlist : playlistsCopy) {
                    if (!playlist.containsDownloadedSongs()) {
                        playlists.remove(playlist);
                    }
                }
            }
        }

        return playlists;
    }

    // query for playlist by id
    public static Playlist getById(long id) {

        Playlist playlist = null;

        // With no database a blank Playlist is returned rather than null.
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getById() for non-existent database.");
            playlist = new Playlist();
        } else {
            playlist = db.getRecord(Playlist.class, SQL.PLAYLIST_GET_BY_ID,
                                    id);
        }

        return playlist;
    }

    // query by server id
    public static Playlist getByServerId(String server_id, long playlistId) {

        Playlist playlist = null;

        // Values are bound playlistId first and server_id second, the reverse of this method's
        // argument order, to match the query's placeholders.
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getByServerId() for non-existent database.");
            playlist = new Playlist();
        } else {
            playlist = db.getRecord(Playlist.class, SQL.PLAYLIST_GET_BY_SERVER_ID,
                                    playlistId, server_id);
        }

        return playlist;
    }

    // update a playlist from server
    public static Playlist updateFromServer(ZumoPlaylist playlistData) {
        long playlist_id = playlistData.getPlaylistId();
        String server_id = playlistData.getServerId();
        // A null server id becomes "", so the lookup and any saved row use a non-null value.
        if (null == server_id)
            server_id = "";

        Playlist playlist = getByServerId(server_id, playlist_id);

        // don't save the playlist if it has been deleted or if it's empty
        if (playlistData.isDeleted() || playlistData.getTracks().size() == 0) {

            // delete any previous playlists we found
            if (playlist != null) {
                playlist.delete();
            }
            // Callers get null for a deleted or empty playlist even when no local row existed.
            playlist = null;
        } else {
            // either create a new playlist or update the existing one
            if (playlist == null) {
                playlist = new Playlist();
            }

            playlist.setPlaylistId(playlist_id);
            playlist.setServerId(server_id);
            playlist.setName(playlistData.getName());
            // setTracks also drops the cached downloaded subset, so it is rebuilt from the new
            // list.
            playlist.setTracks(playlistData.getTracks());
            playlist.save();
        }

        return playlist;
    }

    /**
     * Static and synchronized, so only one playlist sync runs at a time. It requests pages of
     * PLAYLIST_PAGE_SIZE playlists changed since lastSynced and after lastId. It stops after an
     * empty page or after three consecutive failures. On success it clears the offset and stores
     * the timestamp from the first page read.
     */
    public static synchronized void getLatestFromServer(ZumoServer server) {
        // playlist sync is disabled for non-ZumoDrive servers on API 0.99
        if (!server.isZumoDrive() && "0.99".equals(server.getApiVersion())) {
            return;
        }

        String serverId = null;
        long lastSynced;
        long lastId;
        // ZumoDrive servers use null as the key for SyncSettings and for the change request.
        if (server.isZumoDrive()) {
            serverId = null;
        } else {
            serverId = server.getServerInfo().getServerId();
        }

        // Starts from the stored offset, so a run that stopped after some pages continues after
        // the last saved playlist id.
        lastSynced = SyncSettings.getPlaylistLastSynced(serverId);
        lastId = SyncSettings.getPlaylistOffset(serverId);

        Log.d(TAG, "Getting latest playlists from server: " + server +
                   ", last sync: " + lastSynced + ", last id: " + lastId);

        // Zero means no timestamp has been taken from a page yet.
        long newLastSynced = 0;
        // Counts consecutive failures; each successful page resets it to 3.
        int retriesLeft = 3;
        boolean moreToDo = true;

        // A continue jumps to the while test, so a failed fetch, including one for the first page,
        // is retried while retries remain.
        do {
            try {
                PlaylistSyncResults data = null;
                try {
                    data = ZumoManager.getInstance()
                        .getChangedPlaylists(serverId, lastSynced, lastId, PLAYLIST_PAGE_SIZE);
                } catch (RemoteServerException rse) {
                    // Only logged; data stays null, so the null check below consumes the retry.
                    Log.i(TAG, "RemoteServerException getting playlists", rse);
                } catch (NullPointerException npe) {
                    Log.e(TAG, "NPE getting songs from server " + server, npe);
                    retriesLeft -= 1;
                    continue;
                }

                if (data == null) {
                    Log.e(TAG, "Could not get playlist data from server " +
                               server);
                    retriesLeft -= 1;
                    continue;
                }
                if (data.getPlaylists() == null) {
                    Log.e(TAG, "Could not get playlists from server " +
                               server);
                    retriesLeft -= 1;
                    continue;
                }
                // Status 205 deletes this server's local playlists and zeroes the stored and local
                // sync state. The loop then restarts from the first page with fresh retries, and
                // clearing newLastSynced lets the restarted first page supply the timestamp.
                if (data.getStatus() == 205) {
                    Log.i(TAG, "Need to reset playlist data for server " +
                               server);
                    // need to resync everything
                    resetSyncForServer(serverId);
                    newLastSynced = 0;
                    lastSynced = lastId = 0;
                    retriesLeft = 3;
                    continue;
                }

                // keep the first timestamp; it is only stored once all pages
                // have been read
                if (newLastSynced == 0) {
                    newLastSynced = data.getLastSynced();
                }

                // Each playlist is saved or deleted as it arrives, so pages already read stay
                // applied even if a later page fails.
                for (ZumoPlaylist playlistData : data.getPlaylists()) {
                    Playlist.updateFromServer(playlistData);
                }

                retriesLeft = 3;

                // For ZumoDrive servers on API 0.99 exactly one page is read and no offset is
                // saved.
                if (server.isZumoDrive() && "0.99".equals(server.getApiVersion())) {
                    moreToDo = false;
                } else {
                    // check if we actually returned results
                    if (data.getPlaylists().size() > 0) {

                        // a non-empty page means there may be more to read
                        moreToDo = true;

                        // update last id
                        ZumoPlaylist lastPlaylist = data.getPlaylists().get(data.getPlaylists().size() - 1);
                        // The next request starts after the last id on this page. For example, a
                        // page ending with playlist id 57 makes the next call pass lastId 57. The
                        // id is saved at once so a later run can resume there.
                        lastId = lastPlaylist.getPlaylistId();
                        SyncSettings.setPlaylistOffset(serverId, lastId);
                    } else {
                        moreToDo = false;
                    }
                }

                // send out an intent to indicate that playlists were synced
                if (server.isZumoDrive() || moreToDo) {
                    Intent syncIntent = new Intent("com.elrador.droid.action.ACTION_SYNC_MUSIC");
                    ZumoDroid.getAppContext().sendBroadcast(syncIntent);
                }
            } catch (RuntimeException rte) {
                // The loop test then uses moreToDo as it stood, and one retry is consumed.
                Log.e(TAG, "Exception caught in playlist sync", rte);
                retriesLeft -= 1;
            }
        } while (moreToDo && retriesLeft > 0);

        // The loop ends either with moreToDo false or with retries used up, so a positive count
        // means the sync finished. If retries ran out, the saved offset and timestamp stay as they
        // were, and the next call resumes from there.
        if (retriesLeft > 0) {
            // reset the paging state so the next sync starts from the
            // beginning
            lastId = 0;
            SyncSettings.setPlaylistOffset(serverId, lastId);

            // only update the latest timestamp if we didn't get an invalid
            // timestamp (0)
            if (newLastSynced > 0) {
                SyncSettings.setPlaylistLastSynced(serverId, newLastSynced);
            }

            SyncSettings.savePrefs();

            // A finished sync never leaves the stored timestamp at 0. For example, if every page
            // reported a timestamp of 0, 1 is stored.
            if (SyncSettings.getPlaylistLastSynced(serverId) == 0) {
                SyncSettings.setPlaylistLastSynced(serverId, 1);
                SyncSettings.savePrefs();
            }
        }
    }

    // delete all playlists of a server and reset its sync state
    private static void resetSyncForServer(String serverId) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke delete by server for non-existent database.");
        } else {
            Cursor c = db.query(SQL.PLAYLIST_DELETE_BY_SERVER.getQuery(), serverId);
            // The statement runs only when the cursor is first moved.
            c.moveToFirst();
            c.close();
        }

        // Zeroing both values makes the next fetch start from the first page with no timestamp;
        // the caller also zeroes its local copies.
        SyncSettings.setPlaylistLastSynced(serverId, 0);
        SyncSettings.setPlaylistOffset(serverId, 0);
        SyncSettings.savePrefs();
    }

    public long getPlaylistId() {
        return this.playlistId;
    }

    public void setPlaylistId(long playlistId) {
        this.playlistId = playlistId;
    }

    public String getServerId() {
        return this.serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The downloaded subset is filtered once from tracks and reused until setTracks replaces the
     * list. If tracks is null, null is returned in both modes.
     */
    public List<Long> getTracks(boolean downloadedOnly) {
        if (!downloadedOnly) {
            return tracks;
        } else {
            if (tracks != null && downloadedTracks == null) {
                downloadedTracks = RemoteFile.filterDownloadedFiles(this.serverId, tracks);
            }
            return downloadedTracks;
        }
    }

    /**
     * Synchronized together with the block in getSongs, so a reader never gets a track list being
     * replaced.
     */
    public synchronized void setTracks(List<Long> tracks) {
        this.tracks = tracks;
        this.downloadedTracks = null;
    }

    /**
     * @return the hidden
     */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * @param hidden
     *            the hidden to set
     */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    /**
     * @return the truncated
     */
    public boolean isTruncated() {
        return truncated;
    }

    /**
     * @param truncated
     *            the truncated to set
     */
    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public List<SongInfo> getSongs(boolean downloadedOnly) {
        return SongInfo.getSongsByFileIds(this.serverId, this.getTracks(downloadedOnly));
    }

    public List<SongInfo> getSongs(int limit, int offset) {
        return getSongs(limit, offset, false);
    }

    /**
     * The id array always has limit slots, and slots past the end of the track list stay 0. For
     * example, with 10 tracks, limit 5 and offset 8, the array is {t8, t9, 0, 0, 0}.
     */
    public List<SongInfo> getSongs(int limit, int offset, boolean downloadedOnly) {
        long[] subset = new long[limit];
        List<Long> tracks;
        // Takes the list under the lock, then reads from that local reference outside it.
        synchronized(this) {
            tracks = getTracks(downloadedOnly);
        }
        for (int i = 0; i < limit && i + offset < tracks.size(); ++i) {
            subset[i] = tracks.get(i+offset);
        }

        return SongInfo.getSongsByFileIds(this.serverId, subset);
    }

    public long downloadedSongCount() {
        // -1 marks the count as not computed yet. The no-database path returns 0 without storing
        // it, so a later call tries the query again.
        if (downloadedSongCount == -1) {
            Database db = Database.getInstance();
            if (db == null) {
                Log.w(TAG, "Cannot invoke hasDownloadedSongs() for non-existent database.");
                return 0;
            } else {
                // Counts remote_files rows of this server whose ids are in the playlist and that
                // have both user_downloaded and file_cached set; the ids are joined into the IN
                // list.
                downloadedSongCount = db.getRecord(Long.class,
                        "SELECT COUNT(*) FROM remote_files WHERE server_id=? AND file_id IN ("
                        + TypeUtils.joinStrings(getTracks(false))
                        + ") AND user_downloaded=1 AND file_cached=1",
                        getServerId());
            }
        }
        return downloadedSongCount;
    }

    public boolean containsDownloadedSongs() {
        return downloadedSongCount() > 0;
    }

    @Override
    public String getTableName() {
        return Playlist.TABLE_NAME;
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        values.put("id", getId());
        values.put("playlist_id", getPlaylistId());
        values.put("server_id", getServerId());
        values.put("name", getName());
        // The track list is stored as one serialized string column, the form initFromCursor
        // deserializes.
        values.put("tracks", Serializer.serialize(getTracks(false)));
        values.put("hidden", isHidden());
        values.put("truncated", isTruncated());

        return values;
    }

    /**
     * Chooses count in this order: the size of the included tracks; otherwise the downloaded count
     * from the database when downloadedOnly is set; otherwise the full track list size; otherwise
     * 0. For example, includeTracks false with downloadedOnly true sends no tracks, and the count
     * comes from the COUNT query. The deleted flag is always false.
     */
    public ZumoPlaylist asZumoPlaylist(boolean includeTracks, boolean downloadedOnly) {
        List<Long> tmpTracks = null;
        if (includeTracks) {
            tmpTracks = getTracks(downloadedOnly);
        }

        int count = 0;
        if (tmpTracks != null) {
            count = tmpTracks.size();
        } else if (downloadedOnly) {
            count = (int) downloadedSongCount();
        } else if (tracks != null) {
            count = tracks.size();
        }

        return new ZumoPlaylist(getPlaylistId(), getServerId(),
                                getName(), false, isTruncated(),
                                tmpTracks, count);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void initFromCursor(Cursor cursor) {
        // Reads columns by position in the order id, playlist_id, server_id, name, tracks, hidden,
        // truncated. This is the order getValues writes, so the queries used with getRecord and
        // getList must select columns in that order.
        int column = 0;
        setId(cursor.getLong(column++));
        setPlaylistId(cursor.getLong(column++));
        setServerId(cursor.getString(column++));
        setName(cursor.getString(column++));
        setTracks((List<Long>) Serializer.deserialize(cursor.getString(column++)));
        setHidden(TypeUtils.getBooleanValue(cursor.getInt(column++)));
        setTruncated(TypeUtils.getBooleanValue(cursor.getInt(column++)));
    }

    @Override
    public boolean equals(Object o) {
        // Equality rests only on the database id, so two objects loaded from the same row are
        // equal.
        return this == o || (o instanceof Playlist && this.getId() == ((Playlist) o).getId());
    }

    @Override
    public int hashCode() {
        // Hashes the same database id that equals compares; the remainder keeps the value inside
        // int range before the cast.
        return (int) (getId() % Integer.MAX_VALUE);
    }
}
