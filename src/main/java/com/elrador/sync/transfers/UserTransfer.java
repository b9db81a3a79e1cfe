package com.elrador.sync.transfers;

import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.constants.TaskStatus;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.sync.SyncTask;
import com.elrador.sync.TransferSyncTask;
import com.elrador.utils.APIHelper;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * This is the base for all User Transfers. The User Transfer acts as an 'intent'.
 * E.g. when a user wants to download an image file, the UserTransfer collects all
 * the TransferTasks that need to happen in order to meet the intent requested by
 * the user.
 */
public abstract class UserTransfer implements SyncTask.SyncTaskListener {
    // Maximum number of times an user requested transfer should be retried.
    private static final int MAX_TIMES_RUN = 2;

    /**
     * Counts every onTaskDidFinish call, success or failure. Cancellations do not count.
     */
    private int timesRun = 0;
    private boolean shouldRestart = false;

    private RemoteFile file;
    private List<SyncTask.SyncTaskListener> listeners;
    private TransferSyncTask mainTask;
    private boolean useAltExternalStorage;

    public UserTransfer(RemoteFile file, SyncTask.SyncTaskListener listener) {
        this.file = file;
        // Listeners run in insertion order: this transfer first, then the caller's listener.
        this.listeners = new LinkedList<SyncTask.SyncTaskListener>();

        // UserTransfer is also a listener.
        this.addListener(this);
        if (listener != null) {
            this.addListener(listener);
        }
    }

    public static UserTransfer createFromItemData(Map<String, Object> data) {
        // data must contain "type". A missing one leaves type null, and the equals call below
        // throws. Unknown types return null.
        String type = APIHelper.getValue(data, "type", null);
        UserTransfer t = null;

        if (type.equals(UserDownload.TYPE)) {
            t = new UserDownload();
        } else if (type.equals("music_group")) {
            t = new MusicGroupDownload();
        }

        if (t == null || !t.loadItemData(data)) {
            return null;
        }

        return t;
    }

    protected abstract boolean loadItemData(Map<String, Object> data);

    /********************
     * Constructors
     ********************/
    public UserTransfer() {
        // No file is set here. setFile() or loadItemData() must supply one before
        // toZumoTransferItem(), which dereferences it.
        this(null, null);
    }

    public UserTransfer(SyncTask.SyncTaskListener listener) {
        this(null, listener);
    }

    /********************
     * Public Methods
     ********************/

    /**
     * Return a list of {@link TransferSyncTask}s required to fulfill this User Transfer.
     * Note, that as the underlying states change, the list of transfer tasks returned
     * might change. However, if there are no new changes, the same list might be
     * returned.
     *
     * @return
     */
    public abstract List<TransferSyncTask> getTransferTasks();

    public abstract Map<String, Object> getItemData();

    public RemoteFile getFile() {
        return file;
    }

    public void setFile(RemoteFile f) {
        this.file = f;
    }

    public void addListener(SyncTask.SyncTaskListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    public List<SyncTask.SyncTaskListener> getListeners() {
        return listeners;
    }

    public boolean shouldUseAltExternalStorage() {
        return useAltExternalStorage;
    }

    public void setUseAltExternalStorage(boolean useAltExternalStorage) {
        this.useAltExternalStorage = useAltExternalStorage;
    }

    /**
     * Get the main {@link TransferSyncTask}.
     *
     * @param createIfNull  If set to true, it might call the getTransferTasks() method.
     *
     * @return  main transfer task.
     */
    public final TransferSyncTask getMainTask(boolean createIfNull) {
        // Relies on getTransferTasks() calling setMainTask(). Otherwise null is still returned.
        if (mainTask == null && createIfNull) {
            getTransferTasks();
        }

        return mainTask;
    }

    /**
     * Get the main {@link TransferSyncTask}.
     *
     * This behaves as if getMainTask(false) was called.
     *
     * @return  main transfer task.
     */
    public final TransferSyncTask getMainTask() {
        return getMainTask(false);
    }

    public final void setMainTask(TransferSyncTask task) {
        this.mainTask = task;
    }

    /**
     * Reset the currently created transfer tasks so that the next call to
     * {@link #getTransferTasks()} will generate a new list of transfer tasks.
     *
     */
    public void reset() {
        // Subclasses also drop their cached task list so getTransferTasks() rebuilds it.
        setMainTask(null);
    }

    /**
     * Get the friendly name of the UserTransfer.
     *
     * @return  Friendly name for the UserTransfer.
     */
    public String getFriendlyName() {
        return file != null ? file.getFileName() : null;
    }

    /**
     * Build a ZumoTransferItem with the required fields. This sets the following
     * fields:
     *
     * - file
     * - status
     * - friendlyName
     *
     * @return ZumoTransferItem representing this UserTransfer.
     */
    public ZumoTransferItem toZumoTransferItem() {
        // file must be non-null here.
        ZumoTransferItem ti = new ZumoTransferItem(this.file.asZumoFile(), false);
        ti.setFriendlyName(this.getFriendlyName());

        if (mainTask != null) {
            ti.setStatus(mainTask.getStatus());
            ti.setStatusString(mainTask.getStatusString());
        } else {
            // No task created yet. So we are in QUEUED state.
            ti.setStatus(TaskStatus.QUEUED);
        }

        return ti;
    }

    /**
     * Returns true if this UserTransfer can be used to reproduce the same effects
     * of the given ZumoTransferItem. This is used to determine whether an
     * UserTransfer already represents some given ZumoTransferItem that was returned
     * by the server.
     *
     * @param transferItem
     * @return true if we can represent the ZumoTransferItem.
     */
    public boolean canRepresent(ZumoTransferItem transferItem) {
        // UserTransfers represent serverId and fileId of the file.
        return this.file != null &&
               transferItem.getFile() != null &&
               StringUtils.equals(this.file.getServerId(), transferItem.getFile().getServerId()) &&
               this.file.getFileId() == transferItem.getFile().getFileId();
        }

    /**
     * A userTransfer should be restarted if it fails due to a connectivity issue.
     * It should be restarted for only twice.
     *
     * @return  true if this transfer should be restarted.
     */
    public synchronized boolean shouldRestart() {
        // With MAX_TIMES_RUN 2: a first run failing on connectivity leaves timesRun at 1, so it
        // may restart. After a second failure timesRun is 2 and this returns false.
        if (timesRun >= MAX_TIMES_RUN) {
            return false;
        }

        // Restart also requires the main task to have actually failed and to be startable again.
        return shouldRestart && mainTask != null &&
               mainTask.getStatus() == TaskStatus.FAILED &&
               mainTask.canStart();
    }

    /**
     * Implementation of SyncTaskListener. This is to know whether a main task
     * which has a status of failed should be restarted or not.
     */
    @Override
    public synchronized void onTaskDidFinish(SyncTask task, boolean status) {
        timesRun++;
        if (!status) {
            // Only a connectivity failure arms a restart. Any other failure or a success clears it
            // below.
            RemoteServerException exception = task.getFailingException();
            if (exception != null && exception.isConnectivityIssue()) {
                shouldRestart = true;
                return;
            }
        }

        shouldRestart = false;
    }

    @Override
    public synchronized void onTaskWasCancelled(SyncTask task) {
        // A cancelled task is never restarted.
        shouldRestart = false;
    }

    /********************
     * Accessors
     ********************/

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same field as equals(), so transfers for equal files hash alike.
        result = prime * result + ((file == null) ? 0 : file.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        UserTransfer other = (UserTransfer) obj;

        if (file == null) {
            if (other.file != null) {
                return false;
            }
        } else if (!file.equals(other.file)) {
            return false;
        }

        return true;
    }
}
