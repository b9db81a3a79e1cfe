package com.elrador.droid.services;

/** The folder's children after a refresh (folder and children are null for a null folder). */
interface IZumoServiceListCallback {
    void onListDidFinish(in ZumoFile folder, in List<ZumoFile> children, boolean success);
    void onListWasCancelled(in ZumoFile folder);
}
