/*
 * Re-checks stored credentials as a high-priority sync task and reports whether they still verify.
 */
package com.elrador.sync;

import android.util.Log;

import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.AuthenticationManager;

public class AuthenticationSyncTask extends SyncTask {
	private static final String TAG = AuthenticationSyncTask.class.getSimpleName();

	@Override
	public SyncManager.Priority getPriority() {
		return SyncManager.Priority.HIGH;
	}

	@Override
	public boolean execute() throws Exception {
		//	Check our credentials if we are already authenticated
		boolean authenticationSuccessful = true;
		// When not authenticated or offline, nothing is checked and the task reports success.
		if( AuthenticationManager.getInstance().isAuthenticated() && ZumoDroid.isOnline() ) {
			try {
				authenticationSuccessful =
					AuthenticationManager.getInstance().verifyCredentials();
				if( !authenticationSuccessful ) {
					Log.w(TAG, "Could not verify credentials");
				}
			} catch( Exception e ) {
				// An exception is only logged, leaving the result true; only a false from
				// verifyCredentials fails the task.
				Log.w(TAG, "Exception validating our credentials...", e);
			}
		}
		return authenticationSuccessful;
	}
}
