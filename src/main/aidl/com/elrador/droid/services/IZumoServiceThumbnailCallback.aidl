package com.elrador.droid.services;

import android.net.Uri;

/** A thumbnail of the size asked for is ready; the uri is null when none could be had. */
interface IZumoServiceThumbnailCallback {
    void onThumbnailDidFinish(String serverId, long fileId, int height, int width, in Uri thumbnailUri);
    void onThumbnailCancelled(String serverId, long fileId, int height, int width);
}
