/*
 * Extends the common file contract with a media id and a deleted flag, and requires
 * implementations to be parcelable.
 */
package com.elrador.api.parcelable;

import android.os.Parcelable;

import com.elrador.api.ZumoFileBase;

/**
 * Common interface for media files.
 */
public interface ZumoMedia extends ZumoFileBase, Parcelable {

    public long getMediaId();

    public boolean isDeleted();
}
