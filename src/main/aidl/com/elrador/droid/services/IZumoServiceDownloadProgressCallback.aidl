package com.elrador.droid.services;

import android.net.Uri;

/** IZumoServiceDownloadCallback plus the bytes transferred so far. */
interface IZumoServiceDownloadProgressCallback {
    void onDownloadDidFinish(String serverId, long fileId, in Uri localUri);
    void onDownloadWasCancelled(String serverId, long fileId);
    void onDownloadProgress(String serverId, long fileId, long bytesTransferred, long totalBytes);
}
