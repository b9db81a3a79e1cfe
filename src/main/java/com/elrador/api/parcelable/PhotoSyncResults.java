/*
 * Holds one photo sync response: a status, a last-synced value and the photos, each wrapped as a
 * ZumoPhoto, and exposes them through the SyncResults interface. The public constructor builds it
 * from the media server's collection data. CREATOR rebuilds it through the package-private
 * constructor from a Parcel. writeToParcel writes status, lastSynced and the photo list in that
 * order, so createFromParcel must read the three values in that same order.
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
 * Photo specific concrete implementation of SyncResults
 */
public class PhotoSyncResults implements SyncResults<ZumoPhoto>, Parcelable {
    private long status;
    private long lastSynced;
    private List<ZumoPhoto> photoList;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(status);
        dest.writeLong(lastSynced);
        // The list goes out as a count plus each ZumoPhoto, matching readTypedList with
        // ZumoPhoto.CREATOR when it is read back.
        dest.writeTypedList(photoList);
    }

    /**
     * Construct this object out of the given collection data populated from the Media Server.
     *
     * @param collectionData
     * @param server
     */
    public PhotoSyncResults(Map<String, Object> collectionData, LocalServerInfo server) {
        // Missing status and last_synced keys give 200 and 1, the defaults handed to APIHelper.
        status = APIHelper.getLongValue(collectionData, "status", 200);
        lastSynced = APIHelper.getLongValue(collectionData, "last_synced", 1L);

        // Iterating over media list to create the photo collection.
        List<Map<String, Object>> photos = (List<Map<String, Object>>) collectionData.get("photos");
        // No photos key yields the immutable Collections.emptyList(), so adding to the list from
        // getMedia would throw; after parcelling it is a mutable empty ArrayList.
        if (photos == null) {
            photoList = Collections.emptyList();
        } else {
            photoList = new ArrayList<ZumoPhoto>(photos.size());
            for (Map<String, Object> photo : photos) {
                ZumoPhoto zPhoto = new ZumoPhoto(photo, server);
                photoList.add(zPhoto);
            }
        }
    }

    /**
     * Package-private constructor used by CREATOR.
     *
     * @param status
     * @param lastSync
     * @param photoList
     */
    /* package */ PhotoSyncResults(long status, long lastSync, List<ZumoPhoto> photoList) {
        this.status = status;
        this.lastSynced = lastSync;
        this.photoList = photoList;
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
    public final List<ZumoPhoto> getMedia() {
        // The field is returned directly, so callers share this object's list.
        return photoList;
    }

    public static final Parcelable.Creator<PhotoSyncResults> CREATOR
            = new Parcelable.Creator<PhotoSyncResults>() {
        @Override
        public PhotoSyncResults createFromParcel(Parcel in) {
            long status = in.readLong();
            long lastSync = in.readLong();
            ArrayList<ZumoPhoto> photoList = new ArrayList<ZumoPhoto>();
            in.readTypedList(photoList, ZumoPhoto.CREATOR);
            return new PhotoSyncResults(status, lastSync, photoList);
        }

        @Override
        public PhotoSyncResults[] newArray(int size) {
            return new PhotoSyncResults[size];
        }
    };
}
