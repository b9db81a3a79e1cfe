/*
 * Holds one video sync response: a status, a last-synced value and the videos, each wrapped as a
 * ZumoVideo, and exposes them through the SyncResults interface. The public constructor builds it
 * from the media server's collection data, and the package-private constructor serves CREATOR.
 * writeToParcel writes status, lastSynced and the video list in that order, and createFromParcel
 * reads them back in the same order, so changing one side means changing the other.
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
 * Video specific concrete implementation of SyncResults
 */
public class VideoSyncResults implements SyncResults<ZumoVideo>, Parcelable {
    private long status;
    private long lastSynced;
    private List<ZumoVideo> videoList;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(status);
        dest.writeLong(lastSynced);
        // Written as a count and then each ZumoVideo, matched by readTypedList with
        // ZumoVideo.CREATOR below.
        dest.writeTypedList(videoList);
    }

    /**
     * Construct this object out of the given collection data populated from the Media Server.
     *
     * @param collectionData
     * @param server
     */
    public VideoSyncResults(Map<String, Object> collectionData, LocalServerInfo server) {
        // Status defaults to 200 and lastSynced to 1 when the keys are absent, as passed to
        // APIHelper.
        status = APIHelper.getLongValue(collectionData, "status", 200);
        lastSynced = APIHelper.getLongValue(collectionData, "last_synced", 1L);

        // Iterating over media list to create the video collection.
        List<Map<String, Object>> videos = (List<Map<String, Object>>) collectionData.get("videos");
        // No videos key leaves the immutable Collections.emptyList(), so adding to the list from
        // getMedia would throw; a parcelled copy holds a mutable empty ArrayList instead.
        if (videos == null) {
            videoList = Collections.emptyList();
        } else {
            // Each video map becomes a ZumoVideo built with the same server, in the server's
            // order.
            videoList = new ArrayList<ZumoVideo>(videos.size());
            for (Map<String, Object> video : videos) {
                ZumoVideo zVideo = new ZumoVideo(video, server);
                videoList.add(zVideo);
            }
        }
    }

    /**
     * Package-private constructor used by CREATOR.
     *
     * @param status
     * @param lastSync
     * @param videoList a non-null list to use without copying
     */
    /* package */ VideoSyncResults(long status, long lastSync, List<ZumoVideo> videoList) {
        this.status = status;
        this.lastSynced = lastSync;
        this.videoList = videoList;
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
    public final List<ZumoVideo> getMedia() {
        // Returns the stored list itself, so callers' changes affect this object.
        return videoList;
    }

    public static final Parcelable.Creator<VideoSyncResults> CREATOR
            = new Parcelable.Creator<VideoSyncResults>() {
        @Override
        public VideoSyncResults createFromParcel(Parcel in) {
            long status = in.readLong();
            long lastSync = in.readLong();
            ArrayList<ZumoVideo> videoList = new ArrayList<ZumoVideo>();
            in.readTypedList(videoList, ZumoVideo.CREATOR);
            return new VideoSyncResults(status, lastSync, videoList);
        }

        @Override
        public VideoSyncResults[] newArray(int size) {
            return new VideoSyncResults[size];
        }
    };
}
