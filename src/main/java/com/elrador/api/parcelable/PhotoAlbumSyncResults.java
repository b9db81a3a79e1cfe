/*
 * Holds one photo album sync response: a status, a last-synced value and the albums, each wrapped
 * as a ZumoPhotoAlbum. Unlike the other sync result classes it does not implement SyncResults, and
 * it exposes its list through getAlbums. The map constructor builds it from server data, while
 * CREATOR reads status, lastSync and the album list in the order writeToParcel wrote them and
 * passes them to the package-private constructor.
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
 * Photo album specific concrete Parcelable that contains a list of photo albums.
 */
public class PhotoAlbumSyncResults implements Parcelable {
    private long status;
    private long lastSynced;
    private List<ZumoPhotoAlbum> albums;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(status);
        dest.writeLong(lastSynced);
        dest.writeTypedList(albums);
    }

    public PhotoAlbumSyncResults(Map<String, Object> sync, LocalServerInfo server) {
        // An absent status gives 200 and an absent last_synced gives 1, as passed to APIHelper.
        status = APIHelper.getLongValue(sync, "status", 200);
        lastSynced = APIHelper.getLongValue(sync, "last_synced", 1L);

        List<Map<String, Object>> albumList = (List<Map<String, Object>>) sync.get("albums");
        // Without an albums key the immutable Collections.emptyList() is used, so a caller must
        // not add to getAlbums in that case.
        if (albumList == null) {
            albums = Collections.emptyList();
        } else {
            albums = new ArrayList<ZumoPhotoAlbum>(albumList.size());
            for (Map<String, Object> album : albumList) {
                ZumoPhotoAlbum zumoAlbum = new ZumoPhotoAlbum(album, server);
                albums.add(zumoAlbum);
            }
        }
    }

    /**
     * Package-private constructor used by CREATOR.
     */
    PhotoAlbumSyncResults(long status, long lastSync, List<ZumoPhotoAlbum> albumList) {
        // The unparcelled list is stored as given, without copying.
        this.status = status;
        this.lastSynced = lastSync;
        albums = albumList;
    }

    public long getStatus() {
        return status;
    }

    public long getLastSynced() {
        return lastSynced;
    }

    public final List<ZumoPhotoAlbum> getAlbums() {
        // Returns the internal list, not a copy.
        return albums;
    }

    public static final Parcelable.Creator<PhotoAlbumSyncResults> CREATOR
            = new Parcelable.Creator<PhotoAlbumSyncResults>() {
        @Override
        public PhotoAlbumSyncResults createFromParcel(Parcel in) {
            long status = in.readLong();
            long lastSync = in.readLong();
            ArrayList<ZumoPhotoAlbum> albumList = new ArrayList<ZumoPhotoAlbum>();
            in.readTypedList(albumList, ZumoPhotoAlbum.CREATOR);
            return new PhotoAlbumSyncResults(status, lastSync, albumList);
        }

        @Override
        public PhotoAlbumSyncResults[] newArray(int size) {
            return new PhotoAlbumSyncResults[size];
        }
    };
}
