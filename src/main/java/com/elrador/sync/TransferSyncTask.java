package com.elrador.sync;

import android.content.res.Resources;

import com.elrador.api.R;
import com.elrador.constants.TaskStatus;
import com.elrador.droid.ZumoDroid;
import com.elrador.file.RemoteFile;

/**
 * A task that represents an abstract transfer of a remote file,
 * reporting its progress to transfer listeners.
 * 
 */
public abstract class TransferSyncTask extends SyncTask {

    private boolean userRequested = false;

    /** Asked for by a screen the user is looking at: runs at HIGH priority instead of LOW. */
    private boolean uiRequested = false;
    
    /**
     * Only listeners that implement this interface get progress callbacks; notifyProgress skips
     * all other listeners.
     */
    public interface TransferListener extends SyncTaskListener {
        void onTransferUpdated(TransferSyncTask task, long offset, long total);

        /** Called once the transfer is about to move bytes, after its checks passed. */
        void onTransferWillBegin(TransferSyncTask task);
    }
    
    /**
     * Default constructor
     */
    public TransferSyncTask() {
        this.userRequested = false;
    }
    
    /**
     * Sets the specified listener
     * 
     * @param listener
     *            The listener of this task
     */
    public TransferSyncTask(SyncTaskListener listener) {
        super(listener);
    }
    
    public abstract RemoteFile getRemoteFile();
    
    public boolean isUserRequested() {
        return userRequested;
    }
    
    public void setUserRequested(boolean userRequested) {
        this.userRequested = userRequested;
    }

    public boolean isUiRequested() {
        return uiRequested;
    }

    public void setUiRequest(boolean uiRequested) {
        this.uiRequested = uiRequested;
    }
    
    /**
     * By default a transfer may always start. Subclasses can narrow this, for example to when a
     * server is reachable.
     */
    public boolean canStart() {
        return true;
    }
    
    public String getStatusString() {
        // Zero means no string is mapped. Statuses not listed, such as running, keep 0 and fall
        // through to the empty string.
        int res = 0;
        Resources resources = ZumoDroid.getInstance().getResources();
        switch (getStatus()) {
            case QUEUED: res = R.string.queued; break;
            case SUCCEEDED: res = R.string.success; break;
            case FAILED: res = R.string.failed; break;
            case CANCELLED: res = R.string.cancelled; break;
            default: break;
        }
        
        // Don't return any string for running items
        return res > 0 ? resources.getString(res) : "";
    }

    /**
     * Offset and total are passed through unchanged. Listeners are called in turn on the calling
     * thread.
     */
    protected void notifyProgress(long offset, long total) {
        for (SyncTaskListener listener : getListeners())
            if (listener instanceof TransferListener)
                ((TransferListener) listener).onTransferUpdated(this, offset, total);
    }

    protected void notifyWillBegin() {
        for (SyncTaskListener listener : getListeners())
            if (listener instanceof TransferListener)
                ((TransferListener) listener).onTransferWillBegin(this);
    }
}
