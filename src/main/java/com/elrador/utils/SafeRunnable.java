package com.elrador.utils;

import android.util.Log;

/**
 * A Runnable whose failures are logged instead of ending the thread or the scheduled repeats.
 */
public abstract class SafeRunnable implements Runnable {
    private static final String TAG = SafeRunnable.class.getSimpleName();

    public final void run() {
        try {
            safeRun();
        } catch (Throwable t) {
            Log.e(TAG, "Exception in " + getClass().getName(), t);
        }
    }

    public abstract void safeRun();
}
