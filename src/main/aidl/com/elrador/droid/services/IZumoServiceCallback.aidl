package com.elrador.droid.services;

/** Tells a client that the sync task it asked for has ended. */
interface IZumoServiceCallback {
    void onTaskDidFinish(boolean success);
    void onTaskWasCancelled();
}
