package com.elrador.droid.services;

/** IZumoServiceUploadCallback plus the bytes transferred so far. */
interface IZumoServiceUploadProgressCallback {
    void onUploadDidFinish(String path, in ZumoFile result);
    void onUploadWasCancelled(String path);
    void onUploadProgress(String path, long bytesTransferred, long totalBytes);
}
