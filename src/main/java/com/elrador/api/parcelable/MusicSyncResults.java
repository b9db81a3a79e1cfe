/*
 * Holds one music sync response: a status, a last-synced value and the songs, each wrapped as a
 * ZumoSong. The public constructor builds it from the media server's collection data. The
 * package-private constructor is the one CREATOR calls after it reads a Parcel. writeToParcel
 * writes status, lastSynced and the song list in that order, and createFromParcel must read them
 * back in the same order.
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
 * Music specific concrete implementation of SyncResults
 */
public class MusicSyncResults implements SyncResults<ZumoSong>, Parcelable {
    private long status;
    private long lastSynced;
    private List<ZumoSong> songList;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(status);
        dest.writeLong(lastSynced);
        // writeTypedList writes the count followed by each song, which readTypedList with
        // ZumoSong.CREATOR reads back below.
        dest.writeTypedList(songList);
    }

    /**
     * Construct this object out of the given collection data populated from the Media Server.
     *
     * @param collectionData
     * @param server
     */
    public MusicSyncResults(Map<String, Object> collectionData, LocalServerInfo server) {
        // If the keys are absent, status falls back to 200 and lastSynced to 1, the defaults
        // passed to APIHelper.
        status = APIHelper.getLongValue(collectionData, "status", 200);
        lastSynced = APIHelper.getLongValue(collectionData, "last_synced", 1L);

        // Iterating over media list to create the music collection.
        List<Map<String, Object>> songs = (List<Map<String, Object>>) collectionData.get("songs");
        // With no songs key the list is Collections.emptyList(), which is immutable, so adding to
        // what getMedia returns would throw; after a Parcel round trip it becomes an empty
        // ArrayList instead.
        if (songs == null) {
            songList = Collections.emptyList();
        } else {
            // Each song map is turned into a ZumoSong with the same server, keeping the server's
            // order.
            songList = new ArrayList<ZumoSong>(songs.size());
            for (Map<String, Object> song : songs) {
                ZumoSong zSong = new ZumoSong(song, server);
                songList.add(zSong);
            }
        }
    }

    /**
     * Package-private constructor used by CREATOR.
     *
     * @param status
     * @param lastSync
     * @param songList
     */
    /* package */ MusicSyncResults(long status, long lastSync, List<ZumoSong> songList) {
        this.status = status;
        this.lastSynced = lastSync;
        this.songList = songList;
    }

    @Override
    public long getStatus() {
        return status;
    }

    @Override
    public long getLastSynced() {
        return lastSynced;
    }

    @Override
    public final List<ZumoSong> getMedia() {
        // Hands out the internal list itself, so a caller's changes show up in this object.
        return songList;
    }

    public static final Parcelable.Creator<MusicSyncResults> CREATOR
            = new Parcelable.Creator<MusicSyncResults>() {
        @Override
        public MusicSyncResults createFromParcel(Parcel in) {
            long status = in.readLong();
            long lastSync = in.readLong();
            ArrayList<ZumoSong> songList = new ArrayList<ZumoSong>();
            in.readTypedList(songList, ZumoSong.CREATOR);
            return new MusicSyncResults(status, lastSync, songList);
        }

        @Override
        public MusicSyncResults[] newArray(int size) {
            return new MusicSyncResults[size];
        }
    };
}
