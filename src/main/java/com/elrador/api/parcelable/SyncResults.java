package com.elrador.api.parcelable;

import com.elrador.api.ZumoFileBase;

import java.util.List;

/**
 * Abstract representation of a set of Zumo files (music, video, etc.)
 */
public interface SyncResults<T extends ZumoFileBase> {
    /**
     * @return the status.
     */
    long getStatus();

    /**
     * @return the last sync time.
     */
    long getLastSynced();

    /**
     * @return the list of files.
     */
    List<T> getMedia();
}
