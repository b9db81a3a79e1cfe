package com.elrador.droid.services;

/** Progress of the user's transfers, and changes to the transfer list. */
interface IZumoServiceTransferCallback {
    void onTransferProgress(in ZumoTransferItem item, long bytesTransferred, long totalBytes);
    void onTransferItemChanged();
}
