/*
 * Holds one playlist sync response: a status, a last-synced value and the playlists, each wrapped
 * as a ZumoPlaylist. It implements Parcelable but not SyncResults, and its list is read through
 * getPlaylists. The map constructor builds it from server data. CREATOR reads status, lastSync and
 * the list back in the order writeToParcel wrote them and hands them to the package-private
 * constructor.
 */
package com.elrador.api.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.utils.APIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Playlist specific concrete Parcelable.
 */
public class PlaylistSyncResults implements Parcelable {
    private long status;
    private long lastSynced;
    private List<ZumoPlaylist> playlists;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(status);
        dest.writeLong(lastSynced);
        dest.writeTypedList(playlists);
    }

    public PlaylistSyncResults(Map<String, Object> sync, LocalServerInfo server) {
        // Absent keys give a status of 200 and a lastSynced of 1, the defaults given to APIHelper.
        status = APIHelper.getLongValue(sync, "status", 200);
        lastSynced = APIHelper.getLongValue(sync, "last_synced", 1L);

        List<Map<String, Object>> playlist = (List<Map<String, Object>>) sync.get("playlists");
        // A missing playlists key leaves the immutable Collections.emptyList(), so nothing may be
        // added to the list from getPlaylists in that case.
        if (playlist == null) {
            playlists = Collections.emptyList();
        } else {
            playlists = new ArrayList<ZumoPlaylist>(playlist.size());
            for (Map<String, Object> p : playlist) {
                ZumoPlaylist zp = new ZumoPlaylist(p, server);
                playlists.add(zp);
            }
        }
    }

    /**
     * Package-private constructor used by CREATOR.
     *
     */
    PlaylistSyncResults(long status, long lastSync, List<ZumoPlaylist> playlists) {
        // Stores the list it is given, without copying.
        this.status = status;
        this.lastSynced = lastSync;
        this.playlists = playlists;
    }

    public long getStatus() {
        return status;
    }

    public long getLastSynced() {
        return lastSynced;
    }

    public final List<ZumoPlaylist> getPlaylists() {
        // Returns the internal list rather than a copy.
        return playlists;
    }

    public static final Parcelable.Creator<PlaylistSyncResults> CREATOR
            = new Parcelable.Creator<PlaylistSyncResults>() {
        @Override
        public PlaylistSyncResults createFromParcel(Parcel in) {
            long status = in.readLong();
            long lastSync = in.readLong();
            ArrayList<ZumoPlaylist> playlists = new ArrayList<ZumoPlaylist>();
            in.readTypedList(playlists, ZumoPlaylist.CREATOR);
            return new PlaylistSyncResults(status, lastSync, playlists);
        }

        @Override
        public PlaylistSyncResults[] newArray(int size) {
            return new PlaylistSyncResults[size];
        }
    };
}
