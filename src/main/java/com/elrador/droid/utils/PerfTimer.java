/*
 * Logs elapsed wall-clock milliseconds. start sets both marks, and each log reports the time since
 * the last start or log and then resets that mark. finish reports the time since start without
 * resetting anything.
 */
package com.elrador.droid.utils;

import android.util.Log;

public class PerfTimer {

	private static final String TAG = PerfTimer.class
			.getSimpleName();

	private long startTime;
	private long lastTime;

	public void start(String message) {
		lastTime = System.currentTimeMillis();
		startTime = lastTime;
		if (message != null) {
			Log.i(TAG, message);
		}
	}

	public void log(String message) {
		long duration = System.currentTimeMillis() - lastTime;
		Log.i(TAG, String.format("Duration: %d, %s", duration, message));
		lastTime = System.currentTimeMillis();
	}

	public void finish(String message) {
		long duration = System.currentTimeMillis() - startTime;
		Log.i(TAG, String.format("Total duration: %d, %s", duration, message));
	}
}
