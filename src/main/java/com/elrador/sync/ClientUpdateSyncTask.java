/*
 * Fetches client update info as a high-priority sync task and stores it in UpdateSettings.
 */
package com.elrador.sync;

import com.elrador.api.parcelable.UpdateInfo;
import com.elrador.configuration.UpdateSettings;
import com.elrador.droid.managers.ZumoManager;

/**
 * SyncTask for retrieving Client update info and persisting
 * it with UpdateSettings.
 */
public class ClientUpdateSyncTask extends SyncTask {
	@Override
	public SyncManager.Priority getPriority() {
		return SyncManager.Priority.HIGH;
	}

	@Override
	public boolean execute() throws Exception {
		boolean updateReceived = false;
		UpdateInfo info = ZumoManager.getInstance().getClientUpdateInfo();
		// A null result leaves the stored settings untouched and makes the task report false.
		if( info != null ) {
			UpdateSettings.setUpdateInfo(info);
			updateReceived = true;
		}
		return updateReceived;
	}
}
