package com.elrador.droid.services;

import android.net.Uri;

/** A small thumbnail or a preview is ready; the uri is null when none could be had. */
interface IZumoServiceFixedThumbnailCallback {
    void onThumbnailDidFinish(String serverId, long fileId, boolean small, in Uri thumbnailUri);
    void onThumbnailCancelled(String serverId, long fileId, boolean small);
}
