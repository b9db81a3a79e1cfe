package com.elrador.droid.services;

/** An upload of the local file at path has ended; result is the new remote file, if any. */
interface IZumoServiceUploadCallback {
    void onUploadDidFinish(String path, in ZumoFile result);
    void onUploadWasCancelled(String path);
}
