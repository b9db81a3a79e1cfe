package com.elrador.droid.services;

import android.net.Uri;

/** A download has ended; the uri of the local copy is null on failure. */
interface IZumoServiceDownloadCallback {
    void onDownloadDidFinish(String serverId, long fileId, in Uri localUri);
    void onDownloadWasCancelled(String serverId, long fileId);
}
