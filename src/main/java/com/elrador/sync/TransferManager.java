package com.elrador.sync;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.DeadObjectException;
import android.util.Log;

import com.elrador.api.ZumoFileBase;
import com.elrador.api.ZumoIdentifiable;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.constants.FileCategory;
import com.elrador.constants.TaskStatus;
import com.elrador.constants.TransferNotificationType;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.InitializationManager;
import com.elrador.droid.services.IZumoServiceTransferCallback;
import com.elrador.droid.services.ZumoService;
import com.elrador.file.RemoteFile;
import com.elrador.file.cache.CachedFile;
import com.elrador.sync.SyncTask.SyncTaskListener;
import com.elrador.sync.files.DownloadSyncTask;
import com.elrador.sync.files.FileMetadataSyncTask;
import com.elrador.sync.files.UploadSyncTask;
import com.elrador.sync.transfers.MusicGroupDownload;
import com.elrador.sync.transfers.TransferNotification;
import com.elrador.sync.transfers.UserDownload;
import com.elrador.sync.transfers.UserTransfer;
import com.elrador.utils.JSONReader;
import com.elrador.utils.JSONWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;

/**
 * Transfers files to and from the localCache.
 */
public class TransferManager {

    public static final String TAG = TransferManager.class.getSimpleName();

    private static final String DEFAULT_QUEUE = ZumoDroid.getInstance().getAppName();

    private static final String PREFERENCE_NAME = "TransferManager";

    private static final String USER_TRANSFER_KEY = "userTransfers";

    private static final String DATA_SAVER_MODE_CHANGE =
        "com.motorola.android.datamanager.DATA_SAVER_MODE_CHANGE";

    private static final int MAX_CONCURRENT_TRANSFERS = 3;

    // Only allow one user transfer at a time
    private static final int MAX_USER_TRANSFERS = 1;

    private static final int MAX_COMPLETED = 50;

    private String name;

    /**
     * Simple interface for requesting a transfer is from a User Interface action
     */
    public enum TransferRequestType {
        /** Default Transfer request */
        DEFAULT,
        /** User-based transfer request */
        USER,
        /** User-interface directed transfer request */
        UI,
    }

    private ZumoService serviceContext;

    private TransferNotification notification;

    /** Active Transfer sync tasks, grouped under a user-initiated request */
    private List<TransferSyncTask> transferTasks;

    /** User grouped transfers that are in the active queue */
    private List<UserTransfer> userTransfers;

    /** User grouped transfers that have ended in some terminal state */
    private List<UserTransfer> completedTransfers;

    /** Transfers that are not grouped, but are actively being run */
    private List<TransferSyncTask> activeTransfers;

    /** This is the number of user-initiated requests still in the queue */
    private int activeUserTransfers;

    private boolean isRunning;

    /* is a transfer running and the service should stay running? */
    private boolean isUserTransferRunning;

    private static Map<String, TransferManager> transferQueues =
        new ConcurrentHashMap<String, TransferManager>();

    private Map<String, IZumoServiceTransferCallback> globalListeners = Collections
        .synchronizedMap(new HashMap<String, IZumoServiceTransferCallback>());

    private boolean useAltExternalStorage;

    private BroadcastReceiver statusChangedReceiver = new BroadcastReceiver() {
        // Any of these actions should lead to a queued transfer being started
        @Override
        public void onReceive(Context context, Intent intent) {

            // A "dsm" extra of 1 leaves queued work alone. Any other value, or a missing extra
            // (read as 0), goes on to restart and start transfers.
            if (DATA_SAVER_MODE_CHANGE.equals(intent.getAction())) {
                int dsmMode = intent.getIntExtra("dsm", 0);
                if (1 == dsmMode) {
                    return;
                }
            }

            // Failed transfers are put back in the queue first, so the start pass below can pick
            // them up.
            restartFailedTransfers();
            startTransfers();
        }
    };

    /**
     * The interface TransferListener. Provides taskWillBegin and taskDidFinish and an update
     * routine.
     */
    private TransferSyncTask.TransferListener listener = new TransferSyncTask.TransferListener() {
        // If singular task has progress, then call the User-defined
        // transfer's progress
        public void onTransferUpdated(TransferSyncTask task, long soFar, long total) {
            // Should only update progress for User-tasks created if there are actually listeners!
            if (task.isUserRequested()
                && (globalListeners.size() != 0 || getNotification() != null)) {
                UserTransfer transfer = null;
                ZumoTransferItem item = null;
                TransferManager manager = TransferManager.this;
                synchronized (manager) {
                    // The loop only covers the active head of userTransfers, because only a
                    // started transfer has its main task in the active lists. The lock is held
                    // just long enough to build the item, so the remote callbacks below run
                    // without the manager lock.
                    for (int i = 0; i < activeUserTransfers; ++i) {
                        transfer = userTransfers.get(i);
                        if (transfer.getMainTask() == task) {
                            item = transfer.toZumoTransferItem();
                            break;
                        }
                    }
                }

                if (item == null) {
                    Log.w(TAG, "State mismatch, a UserTransfer should exist for the syncTask: "
                        + task);
                }
                else {
                    // Iterating the keySet of a synchronizedMap needs a manual lock on the map.
                    // Dead clients are collected and removed afterwards to avoid
                    // ConcurrentModificationException.
                    synchronized (globalListeners) {
                        Set<String> removedClients = new HashSet<String>();
                        for (String key : globalListeners.keySet()) {
                            IZumoServiceTransferCallback l = globalListeners.get(key);
                            try {
                                l.onTransferProgress(item, soFar, total);
                            }
                            catch (DeadObjectException e) {
                                // DeadObjectException means the client's process is gone, so its
                                // callback is dropped for good. Other failures only log and keep
                                // the listener.
                                removedClients.add(key);
                            }
                            catch (Exception e) {
                                Log.w(TAG, "Could not notify listener", e);
                            }
                        }

                        for (String key : removedClients) {
                            globalListeners.remove(key);
                        }
                    }

                    if (getNotification() != null) {
                        getNotification().onTransferUpdated(transfer, soFar, total);
                    }
                }
            }
        }

        public void onTransferWillBegin(TransferSyncTask task) {
        }

        public void onTaskDidFinish(SyncTask task, boolean success) {
            if (task instanceof TransferSyncTask) {
                UserTransfer transfer = null;
                ZumoTransferItem item = null;
                synchronized (TransferManager.this) {
                    for (int i = 0; i < activeUserTransfers; ++i) {
                        transfer = userTransfers.get(i);
                        if (transfer.getMainTask() == task) {
                            item = transfer.toZumoTransferItem();
                            break;
                        }
                    }
                }

                Log.i(TAG, "Task finished: " + task + ", transfer: " + item);

                if (item != null && success) {
                    synchronized (globalListeners) {
                        Set<String> removedClients = new HashSet<String>();
                        for (String key : globalListeners.keySet()) {
                            IZumoServiceTransferCallback l = globalListeners.get(key);
                            try {
                                // A successful finish is reported as full progress, total out of
                                // total.
                                l.onTransferProgress(item, item.getTotal(), item.getTotal());
                            }
                            catch (DeadObjectException e) {
                                removedClients.add(key);
                            }
                            catch (Exception e) {
                                Log.w(TAG, "Could not notify listener", e);
                            }
                        }

                        for (String key : removedClients) {
                            globalListeners.remove(key);
                        }
                    }
                }

                // cancelled is false here, so taskFinished will post the finished notification.
                taskFinished((TransferSyncTask) task, false);
                notifyItemChanged();
            }
        }

        public void onTaskWasCancelled(SyncTask task) {
            Log.i(TAG, "Transfer was cancelled: " + task);
            if (task instanceof TransferSyncTask) {
                TransferSyncTask transferTask = (TransferSyncTask) task;
                // cancelled is true here, which suppresses the finished notification in
                // taskFinished.
                taskFinished(transferTask, true);
                notifyItemChanged();
            }
        }
    };

    /**
     * Private constructor.
     * 
     * @param queueName String queue name.
     */
    private TransferManager(String queueName) {
        super();
        this.name = queueName;
        transferTasks = Collections.synchronizedList(new LinkedList<TransferSyncTask>());
        userTransfers = Collections.synchronizedList(new LinkedList<UserTransfer>());
        // completedTransfers is a plain list. Every access is wrapped in synchronized
        // (completedTransfers) instead.
        completedTransfers = new LinkedList<UserTransfer>();
        activeTransfers = Collections.synchronizedList(new LinkedList<TransferSyncTask>());
        activeUserTransfers = 0;
        isUserTransferRunning = false;
    }

    /**
     * Will retrieve a TransferManager associated to a given clientName. If no TransferManager
     * with that name exists, it's created and returned
     * 
     * @param clientName the name of the client who's associated with this TransferManager
     * @return the Transfer Manager associated with this clientName
     */
    public static synchronized TransferManager getOrCreateQueue(String clientName) {
        // A null client name maps to the application-named default queue. Each name always gets
        // the same single manager.
        if (clientName == null) {
            clientName = DEFAULT_QUEUE;
        }

        TransferManager queue = transferQueues.get(clientName);
        if (queue == null) {
            queue = new TransferManager(clientName);
            transferQueues.put(clientName, queue);
        }

        return queue;
    }

    public static void setupQueue(ZumoService serviceContext, String clientname,
        TransferNotificationType type, PendingIntent eachItemPendingIntent,
        boolean useAlternativeExternalStorage) {
        // The same intent is used both for each item and for the end of all items.
        setupQueue(serviceContext, clientname, type, eachItemPendingIntent, eachItemPendingIntent,
            useAlternativeExternalStorage);
    }

    public static void setupQueue(ZumoService serviceContext, String clientname,
        TransferNotificationType type, PendingIntent eachItemPendingIntent,
        PendingIntent finishedAllItemsPendingIntent, boolean useAlternativeExternalStorage) {
        TransferManager manager = getOrCreateQueue(clientname);

        TransferNotification notification = TransferNotification.createTransferNotification(manager
            .getName(), type, serviceContext, eachItemPendingIntent, finishedAllItemsPendingIntent);

        manager.setNotificationAndContext(notification, serviceContext);
        manager.setUseAltExternalStorage(useAlternativeExternalStorage);

        manager.startup();
    }

    public static void setupQueue(ZumoService serviceContext, String clientname,
        String notificationTypeString, PendingIntent intent, boolean useAlternativeExternalStorage) {
        // valueOf throws IllegalArgumentException for a string that names no constant. A null
        // string falls back to DEFAULT.
        setupQueue(serviceContext, clientname,
            null == notificationTypeString ? TransferNotificationType.DEFAULT : TransferNotificationType
                .valueOf(notificationTypeString), intent, useAlternativeExternalStorage);
    }

    public static void setupQueue(ZumoService serviceContext, String clientname,
        String notificationTypeString, PendingIntent eachItemIntent,
        PendingIntent finishedAllItemsIntent, boolean useAlternativeExternalStorage) {
        setupQueue(serviceContext, clientname,
            null == notificationTypeString ? TransferNotificationType.DEFAULT : TransferNotificationType
                .valueOf(notificationTypeString), eachItemIntent, finishedAllItemsIntent,
            useAlternativeExternalStorage);
    }

    /**
     * Return a default TransferManager
     * 
     * @return TransferManager with the Default Identifier
     */
    public synchronized static TransferManager getDefaultInstance() {
        return TransferManager.getOrCreateQueue(DEFAULT_QUEUE);
    }

    /**
     * Gets the Currently assigned name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the name used to register user transfers with the service
     */
    public String getClientName() {
        // The class name is put in front of the queue name, so service client names stay apart
        // from other registrations.
        return TransferManager.class.getName() + getName();
    }

    public void downloadFile(final ZumoFileBase fileToDownload,
        final TransferRequestType requestType, final SyncTaskListener listener) {
        ResourceType resourceType = ResourceType.DOWNLOAD;

        // Music and Video are fetched as STREAM resources and everything else as DOWNLOAD. The
        // same mapping is used in cancelDownload so the cancel finds the matching task.
        if (fileToDownload.getCategory() == FileCategory.Music
            || fileToDownload.getCategory() == FileCategory.Video) {
            resourceType = ResourceType.STREAM;
        }

        // UI requests are rejected for streamable categories.
        if (resourceType == ResourceType.STREAM && requestType == TransferRequestType.UI) {
            throw new IllegalArgumentException(
                "User Interaction downloads are invalid for streamable file types. File="
                    + fileToDownload);
        }

        downloadFile(fileToDownload, resourceType, requestType, listener);
    }

    /**
     * Downloads a file to the cache.
     * 
     * @param fileToDownload File meta data for the file to download.
     * @param requestType the reason the download was requested from the UI.
     */
    public void downloadFile(final ZumoFileBase fileToDownload, final ResourceType type,
        final TransferRequestType requestType, final SyncTask.SyncTaskListener listener) {
        if (fileToDownload == null || type == null || requestType == null) {
            throw new NullPointerException("Missing Info to Download: File=" + fileToDownload
                + ", Type=" + type + ", ReqType=" + requestType);
        }

        // If the file doesn't exist, we can't download it... we have to do a metadata sync
        final RemoteFile rFile = RemoteFile.getByFile(fileToDownload);

        // An unknown file first gets its own metadata synced. On success the whole call is
        // repeated with the same arguments; on failure or cancel the listener gets a null task.
        if (rFile == null) {


            FileMetadataSyncTask metaDataTask = new FileMetadataSyncTask(fileToDownload,
                FileMetadataSyncTask.Type.SELF, new SyncTask.SyncTaskListener() {
                    public void onTaskDidFinish(SyncTask task, boolean success) {
                        if (success) {
                            downloadFile(fileToDownload, type, requestType, listener);
                        }
                        else {
                            if (listener != null) {
                                listener.onTaskDidFinish(null, false);
                            }
                        }
                    }

                    public void onTaskWasCancelled(SyncTask task) {
                        if (listener != null) {
                            listener.onTaskWasCancelled(null);
                        }
                    }
                });

            metaDataTask.enqueue();
        }
        else if (TransferRequestType.USER.equals(requestType)) {
            addUserTransfer(new UserDownload(rFile, listener));
        }
        else {

            final CachedFile cFile = CachedFile.getForFileAndType(rFile, type);

            downloadFile(cFile, requestType, listener);
        }

    }

    /**
     * Downloads a file to the cache.
     * 
     * @param fileToDownload File meta data for the file to download.
     * @param requestType the reason the download was requested from the UI.
     */
    public synchronized void downloadFile(final CachedFile fileToDownload,
        final TransferRequestType requestType, final SyncTask.SyncTaskListener listener) {
        if (fileToDownload == null || requestType == null) {
            throw new NullPointerException("Missing Info to Download: File=" + fileToDownload
                + ", ReqType=" + requestType);
        }

        DownloadSyncTask dTask = new DownloadSyncTask(fileToDownload, listener);

        // A file that is already cached runs its task synchronously on the caller's thread while
        // the manager lock is held. Any exception is reported to the listener as a failure, and
        // nothing is queued.
        if (fileToDownload.isCached()) {
            boolean success = false;
            try {
                dTask.execute();
                success = true;
            }
            catch (Exception e) {
                // Any failure is reported to the listener as unsuccessful
                success = false;
            }

            if (listener != null) {
                listener.onTaskDidFinish(dTask, success);
            }
        }
        else if (TransferRequestType.UI.equals(requestType)) {
            // UI requests go straight to the sync queue. They are not tracked in transferTasks or
            // counted against MAX_CONCURRENT_TRANSFERS.
            dTask.setUiRequest(true);
            dTask.enqueue();
        }
        else {
            // Default requests wait in transferTasks and start only when a concurrent slot is
            // free.
            transferTasks.add(dTask);

            startTransfers();
        }
    }

    /**
     * Downloads all the songs under album by artist
     * 
     * @param artist artist name
     * @param album album name. All songs under this album will be downloaded.
     * @param listener to listen for task events
     */
    public void downloadArtistAndAlbum(String artist, String album, SyncTaskListener listener) {
        MusicGroupDownload download = new MusicGroupDownload(artist, album, listener);

        addUserTransfer(download);
    }

    /**
     * Downloads all the songs in the playlist
     * 
     * @param serverId id of the server holding the playlist
     * @param playlistId playlist id
     * @param listener to listen for task events
     */
    public void downloadPlaylist(String serverId, long playlistId,
        SyncTaskListener listener) {
        MusicGroupDownload download = new MusicGroupDownload(serverId, playlistId,
            listener);

        addUserTransfer(download);
    }

    /**
     * Add a user-transfer to the transfer queue to be managed for a given user.
     * 
     * @param transfer
     */
    private synchronized void addUserTransfer(UserTransfer transfer) {
        // Duplicates are found by UserTransfer equality and ignored silently.
        if (!userTransfers.contains(transfer)) {
            Log.i(TAG, "Adding user transfer: " + transfer);

            transfer.setUseAltExternalStorage(shouldUseAltExternalStorage());

            userTransfers.add(transfer);
            synchronized (completedTransfers) {
                // A transfer moved back into the queue must not also stay in the completed
                // history, or it would be listed twice.
                completedTransfers.remove(transfer);
            }
            // The queue is saved on every change so it survives a restart through restoreState.
            saveState();

            if (getNotification() != null) {
                getNotification().onTransferQueueChanged(userTransfers.size());
            }

            startTransfers();

        }
    }

    /**
     * Candidates are copied out first because restartTransfer removes each one from
     * completedTransfers. Removing inside the for-each would throw
     * ConcurrentModificationException.
     */
    private synchronized void restartFailedTransfers() {
        synchronized (completedTransfers) {
            List<UserTransfer> temp = new ArrayList<UserTransfer>(completedTransfers.size());
            for (UserTransfer t : completedTransfers) {
                if (t.shouldRestart()) {
                    temp.add(t);
                }
            }

            for (UserTransfer u : temp) {
                restartTransfer(u);
            }

        }
    }

    /**
     * Should always be called within a synchronized system. This will look into the
     * "user-submitted" transfers and queue up the subtransfers
     */
    private synchronized void startTransfers() {
        // Nothing starts before startup or after shutdown. Work added meanwhile simply waits in
        // the lists.
        if (!isRunning) {
            return;
        }

        boolean notifyItemChanged = false;
        // Only the first activeUserTransfers entries of userTransfers are active, so the list
        // always holds the running user transfers at its head and the waiting ones after them.
        // With MAX_USER_TRANSFERS at 1, only userTransfers.get(0) is ever expanded into sync
        // tasks, and the next one starts only after it finishes.
        while (activeUserTransfers < MAX_USER_TRANSFERS
            && userTransfers.size() > activeUserTransfers) {
            UserTransfer transfer = userTransfers.get(activeUserTransfers);
            List<TransferSyncTask> tasks = transfer.getTransferTasks();
            TransferSyncTask mainTask = transfer.getMainTask();

            // The caller's listeners hang on the main task, so they hear about the whole transfer
            // rather than each subtask.
            if (mainTask != null) {
                for (SyncTaskListener listener : transfer.getListeners()) {
                    mainTask.addListener(listener);
                }
            }

            Log.i(TAG, "Enqueuing transfers tasks for transfer=" + transfer);
            transferTasks.addAll(tasks);
            activeUserTransfers++;

            // The service client is started once, for the first user transfer, and stays started
            // until taskFinished empties the queue.
            if (!isUserTransferRunning) {
                isUserTransferRunning = true;
                serviceContext.clientStarted(getClientName(), true);
            }

            if (getNotification() != null) {
                getNotification().onTransferStarted(transfer, userTransfers.size());
            }
        }

        TransferSyncTask selected = null;
        // This fills the active slots up to MAX_CONCURRENT_TRANSFERS, skipping tasks already
        // running and taking the first that canStart. For example, with 5 queued tasks and 1
        // active, at most 2 more are started.
        while (activeTransfers.size() < MAX_CONCURRENT_TRANSFERS
            && !transferTasks.isEmpty()) {
            selected = null;
            for (TransferSyncTask dTask : transferTasks) {
                if (activeTransfers.contains(dTask)) {
                    continue;
                }

                if (dTask.canStart()) {
                    selected = dTask;
                    break;
                }
            }

            // When no waiting task can start, the loop must stop here. Otherwise it would spin
            // forever, since neither list size changes.
            if (selected == null) {
                break;
            }

            add(selected);
            notifyItemChanged = true;
        }

        if (notifyItemChanged) {
            notifyItemChanged();
        }
    }

    /**
     * Marks the transfer as finished. Should only be called internally by the transfer listener.
     */
    private synchronized void taskFinished(TransferSyncTask task, boolean cancelled) {
        // Only the main task of a user transfer retires the whole UserTransfer. Its subtasks just
        // drop out of the lists below.
        if (task.isUserRequested()) {
            for (int i = 0; i < activeUserTransfers; ++i) {
                UserTransfer t = userTransfers.get(i);
                if (t.getMainTask().equals(task)) {
                    // Removing at an index below activeUserTransfers, together with the decrement,
                    // keeps the active block at the head of userTransfers.
                    userTransfers.remove(i);
                    activeUserTransfers--;

                    boolean success = true;
                    if (t.getMainTask().getStatus() != TaskStatus.SUCCEEDED) {
                        success = false;
                    }

                    // A cancelled transfer is not kept in the completed history, so it cannot be
                    // restarted from there.
                    if (t.getMainTask().getStatus() != TaskStatus.CANCELLED) {
                        addCompletedTransfer(t);
                    }

                    saveState();

                    // The service client is stopped only when no user transfer is left, queued or
                    // running. This pairs with the single clientStarted call in startTransfers.
                    if (isUserTransferRunning && userTransfers.isEmpty()) {
                        isUserTransferRunning = false;
                        serviceContext.clientStopped(getClientName(), true);
                    }

                    // Cancellation reaches here with cancelled true, so no "finished" notification
                    // is shown for it.
                    if (getNotification() != null && !cancelled) {
                        getNotification().onTransferFinished(t, success, userTransfers.size());
                    }
                    break;
                }
            }
        }

        // Every finished task leaves both lists whatever its kind, and the freed slot is refilled
        // at once.
        transferTasks.remove(task);
        activeTransfers.remove(task);
        startTransfers();
    }

    /**
     * Uploads a file to a given folder
     * 
     * @param fileToUpload java.io.File file description. Must represent an actual file
     * @param folder the folder destination
     */
    public void uploadFileToFolder(final File fileToUpload, final ZumoIdentifiable folder) {
        uploadFileToFolder(fileToUpload, folder, null);
    }

    /**
     * Uploads a file to a given folder
     * 
     * @param fileToUpload java.io.File file description. Must represent an actual file
     * @param folder the folder destination
     * @param listener listener for upload events
     */
    public void uploadFileToFolder(final File fileToUpload, final ZumoIdentifiable folder,
        final SyncTaskListener listener) {
        uploadFileToFolder(fileToUpload, folder, true, listener);
    }

    /**
     * Uploads a file to a given folder. The file can either overwrite an existing file with same
     * name or if server generates a unique name for conflicts, a new file is created.
     * 
     * @param fileToUpload java.io.File file description. Must represent an actual file
     * @param folder the folder destination
     * @param overwrite
     * @param listener listener for upload events
     */
    public void uploadFileToFolder(final File fileToUpload, final ZumoIdentifiable folder,
        final boolean overwrite, final SyncTaskListener listener) {
        final RemoteFile rFolder = RemoteFile.getByFile(folder);
        // If the folder is unknown, rFile is null and uploadFile throws NullPointerException.
        final RemoteFile rFile = ((rFolder == null) ? null : rFolder.findOrCreate(fileToUpload.getName()));

        uploadFile(fileToUpload, rFile, overwrite, listener);
    }

    /**
     * Uploads a file to a given file
     * 
     * @param fileToUpload java.io.File file description. Must represent an actual file
     * @param destFile the remote file destination
     */
    public void uploadFile(final File fileToUpload, final RemoteFile destFile) {
        uploadFile(fileToUpload, destFile, null);
    }

    /**
     * Uploads a file to a given file
     * 
     * @param fileToUpload java.io.File file description. Must represent an actual file
     * @param destFile the remote file destination
     * @param listener listener for upload events
     */
    public void uploadFile(final File fileToUpload, final RemoteFile destFile,
        final SyncTaskListener listener) {
        uploadFile(fileToUpload, destFile, true, listener);
    }

    /**
     * Uploads a file to a given file. The file can either overwrite an existing file by same name
     * or generate a unique name for the new version.
     * 
     * @param fileToUpload java.io.File file description. Must represent an actual file
     * @param destFile the remote file destination
     * @param overwrite
     * @param listener listener for upload events
     */
    public void uploadFile(final File fileToUpload, final RemoteFile destFile,
        final boolean overwrite, final SyncTaskListener listener) {
        if (fileToUpload == null || destFile == null) {
            throw new NullPointerException("Missing Info to Upload: File=" + fileToUpload
                + ", Dest=" + destFile);
        }

        // isFile is false for directories and for paths that do not exist.
        if (!fileToUpload.isFile()) {
            throw new UnsupportedOperationException(
                "We can only upload files, File=" + fileToUpload);
        }

        UploadSyncTask uploadTask = new UploadSyncTask(fileToUpload, destFile, overwrite, listener);

        // Uploads skip transferTasks and the concurrency limit and go straight into the active
        // list.
        add(uploadTask);
    }

    /**
     * Cancels a particular SyncTask related to an upload to a folder
     * 
     * @param fileToUpload
     * @param folder
     * @param mayInterruptIfRunning
     */
    public boolean cancelUploadToFolder(final java.io.File fileToUpload,
        final ZumoIdentifiable folder, boolean mayInterruptIfRunning) {
        boolean success = false;

        if (fileToUpload != null && folder != null) {

            final RemoteFile rFolder = RemoteFile.getByFile(folder);
            final RemoteFile rFile = ((rFolder == null) ? null : rFolder.findOrCreate(fileToUpload
                .getName()));

            success = cancelUpload(fileToUpload, rFile, mayInterruptIfRunning);
        }

        return success;
    }

    /**
     * Cancels a particular SyncTask related to an upload
     * 
     * @param fileToUpload
     * @param destFile
     * @param mayInterruptIfRunning
     * @return only true if an already running transfer was cancelled
     */
    public boolean cancelUpload(final java.io.File fileToUpload, final RemoteFile destFile,
        boolean mayInterruptIfRunning) {
        // This probe task is only used to match the real one by equality, in the sync queue or
        // among active transfers.
        UploadSyncTask task = new UploadSyncTask(fileToUpload, destFile);

        boolean success = SyncManager.getInstance().cancel(task, mayInterruptIfRunning);

        // A task removed from the sync queue before running yields false. Only a running task that
        // was cancelled can yield true.
        if (!success) {
            for (TransferSyncTask t : getActiveTransfers()) {
                if (task.equals(t)) {
                    return t.cancel(mayInterruptIfRunning);
                }
            }
        }

        return false;
    }

    /**
     * Adds a task to be run and tracked by the Transfer Manager
     * 
     * @param tTask
     */
    public boolean add(TransferSyncTask tTask) {
        Log.d(TAG, "Enqueuing active transfer sync task: " + tTask);
        // The listener is attached before enqueueing, so even an immediate finish reaches
        // taskFinished and clears activeTransfers.
        tTask.addListener(listener);

        activeTransfers.add(tTask);

        return tTask.enqueue();
    }

    /**
     * Cancel a download transfer.
     * 
     * @param downloadTask - transfer meta data to cancel
     * @return boolean - only true if the transfer cannot be removed from the queue (already
     *         running)
     */
    public boolean cancelDownload(ZumoFileBase downloadTask, TransferRequestType requestType,
        boolean mayInterruptIfRunning) {

        ResourceType resourceType = ResourceType.DOWNLOAD;

        if (downloadTask.getCategory() == FileCategory.Music
            || downloadTask.getCategory() == FileCategory.Video) {
            resourceType = ResourceType.STREAM;
        }

        return cancelDownload(downloadTask, resourceType, requestType, mayInterruptIfRunning);
    }

    /**
     * Cancels a download
     */
    public boolean cancelDownload(ZumoIdentifiable fileToDownload, ResourceType resourceType,
        TransferRequestType requestType, boolean mayInterruptIfRunning) {
        boolean success = false;

        if (fileToDownload != null) {

            final RemoteFile rFile = RemoteFile.getByFile(fileToDownload);

            // A USER request is looked up by server and file id. A queued user transfer for the
            // file is cancelled as a whole.
            if (rFile != null && TransferRequestType.USER.equals(requestType)) {
                UserTransfer userDownload = findUserTransfer(rFile.getServerId(), rFile.getFileId());

                if (userDownload != null) {
                    return cancel(userDownload, mayInterruptIfRunning);
                }
            }

            if (rFile != null) {
                // Has a single download task
                final CachedFile cFile = CachedFile.getForFileAndType(rFile, resourceType);

                TransferSyncTask task = new DownloadSyncTask(cFile);

                // Removal from the queue leaves success false, matching the rule that only a
                // running transfer returns true.
                boolean removed = SyncManager.getInstance().cancel(task, mayInterruptIfRunning);

                if (!removed) {
                    for (TransferSyncTask t : getActiveTransfers()) {
                        if (task.equals(t)) {
                            success = t.cancel(mayInterruptIfRunning);
                            break;
                        }
                    }
                }
            }
            else {
                // With no RemoteFile, the only pending work can be the metadata sync started by
                // downloadFile, so that is what gets cancelled.
                FileMetadataSyncTask task = new FileMetadataSyncTask(fileToDownload,
                    FileMetadataSyncTask.Type.SELF);

                success = SyncManager.getInstance().cancel(task, mayInterruptIfRunning);
            }
        }
        return success;
    }

    /**
     * Cancels a user transfer
     * 
     * @param theTransfer
     * @param mayInterruptIfRunning
     */
    public synchronized boolean cancel(final UserTransfer theTransfer,
        boolean mayInterruptIfRunning) {
        boolean success = false;

        if (theTransfer != null) {
            success = true;
            Log.i(TAG, "Cancelling User Transfer: " + theTransfer);
            if (theTransfer.getMainTask(true) != null) {
                // Cancelling the subtasks triggers onTaskWasCancelled, which calls taskFinished
                // for each of them.
                for (TransferSyncTask task : theTransfer.getTransferTasks()) {
                    task.cancel(mayInterruptIfRunning);
                }
            }
            else {
                // We should at least send a callback
                if (theTransfer.getListeners() != null) {
                    for (SyncTaskListener listener : theTransfer.getListeners()) {
                        listener.onTaskWasCancelled(null);
                    }
                }
            }

            // If we're represented in the queue, remove it
            // If we're in the completed set, leave it...
            userTransfers.remove(theTransfer);
            saveState();
            if (getNotification() != null) {
                getNotification().onTransferQueueChanged(userTransfers.size());
            }

            notifyItemChanged();
        }
        return success;
    }

    /**
     * Will find and attempt to cancel a UserTransfer if possible. If the UserTransfer has
     * already
     * been completed, then we don't need to do anything
     * 
     * @param item the transfer item to cancel
     */
    public void cancel(ZumoTransferItem item) {
        UserTransfer transfer = findUserTransfer(item);

        if (transfer != null) {
            cancel(transfer, true);
        }
    }

    private synchronized UserTransfer findUserTransfer(ZumoTransferItem item) {
        UserTransfer foundTransfer = null;
        for (UserTransfer t : userTransfers) {
            if (t.canRepresent(item)) {
                foundTransfer = t;
                break;
            }
        }
        return foundTransfer;
    }

    private UserTransfer findCompletedTransfer(ZumoTransferItem item) {
        synchronized (completedTransfers) {
            for (UserTransfer t : completedTransfers) {
                if (t.canRepresent(item)) {
                    return t;
                }

            }
        }
        return null;
    }

    private synchronized UserTransfer findUserTransfer(String serverId, long fileId) {
        for (UserTransfer t : userTransfers) {
            RemoteFile rFile = t.getFile();
            if (rFile != null && StringUtils.equals(rFile.getServerId(), serverId)
                && rFile.getFileId() == fileId) {
                return t;
            }
        }

        return null;
    }

    /**
     * Add completed transfers to completedTransfers field, and removed element beyond
     * MAX_COMPLETED
     * 
     * @param t
     */
    private void addCompletedTransfer(UserTransfer t) {
        synchronized (completedTransfers) {
            // Newest entries go first, and the oldest are dropped past MAX_COMPLETED. For example,
            // adding a 51st entry removes the oldest one.
            completedTransfers.add(0, t);

            while (completedTransfers.size() > MAX_COMPLETED) {
                completedTransfers.remove(completedTransfers.size() - 1);
            }
        }
    }

    /**
     * Returns active transfers
     * 
     * @return List<TransferSyncTask> transfers that are in progress in this transfer manager
     */
    private synchronized List<TransferSyncTask> getActiveTransfers() {
        // This returns a copy so callers can cancel tasks while iterating. Those cancels call back
        // into taskFinished, which changes activeTransfers.
        List<TransferSyncTask> transfers = new ArrayList<TransferSyncTask>();
        for (TransferSyncTask task : activeTransfers) {
            transfers.add(task);
        }

        return transfers;
    }

    /**
     * Gets a list of TransferItems represented by this manager
     * 
     * @param includeCompleted will include completed transfers that this manager has dealt with or
     *            is currently dealing with
     */
    public synchronized List<ZumoTransferItem> getUserTransfers(boolean includeCompleted) {

        // Queued transfers come first, then completed ones, newest first.
        List<ZumoTransferItem> results = new ArrayList<ZumoTransferItem>(userTransfers.size());

        for (UserTransfer t : userTransfers) {
            results.add(t.toZumoTransferItem());
        }

        if (includeCompleted) {
            synchronized (completedTransfers) {
                for (UserTransfer t : completedTransfers) {
                    results.add(t.toZumoTransferItem());
                }
            }
        }

        return results;
    }

    /**
     * Moves a transfer from the completedTransfers to the active list.
     * 
     * @param transfer the file to restart
     * @return the restarted transfer item, or null if no completed transfer matches
     */
    public ZumoTransferItem restartTransfer(ZumoTransferItem transfer) {
        ZumoTransferItem item = null;

        UserTransfer foundTransfer = findCompletedTransfer(transfer);

        if (foundTransfer != null) {
            foundTransfer = restartTransfer(foundTransfer);
            // restartTransfer never returns null for a non-null transfer, so item is set whenever
            // a completed match exists.
            item = foundTransfer.toZumoTransferItem();
        }

        return item;
    }

    public UserTransfer restartTransfer(final UserTransfer transfer) {
        UserTransfer ret = null;
        if (transfer != null) {
            Log.i(TAG, "Restarting transfer=" + transfer);
            synchronized (completedTransfers) {
                completedTransfers.remove(transfer);
            }

            // The transfer is reset before it goes back in the queue. addUserTransfer still
            // ignores it if an equal transfer is already queued.
            transfer.reset();

            addUserTransfer(transfer);
            ret = transfer;
            notifyItemChanged();
        }

        return ret;
    }

    /**
     * Clears back record of completed transfers.
     */
    public void clearCompletedTransfers() {
        synchronized (completedTransfers) {
            completedTransfers.clear();
        }

        notifyItemChanged();
    }

    public void removeCompletedTransfer(ZumoTransferItem item) {
        UserTransfer transfer = findCompletedTransfer(item);

        if (transfer != null) {
            synchronized (completedTransfers) {
                completedTransfers.remove(transfer);
            }
        }

        if (transfer != null) {
            notifyItemChanged();
        }
    }

    /**
     * @param tag the client name (generally only use an app-exposed name)
     * @param l the callback interface to notify of added transfers, etc
     */
    public void registerGlobalListener(String tag, IZumoServiceTransferCallback l) {
        // Registering a tag again replaces the earlier callback for it.
        globalListeners.put(tag, l);
    }

    /**
     * @param tag the client name that was registered with
     */
    public void removeGlobalListener(String tag) {
        globalListeners.remove(tag);
    }

    /**
     * Starts up all the TransferManagers
     */
    public synchronized static void startAll() {
        for (TransferManager m : transferQueues.values()) {
            m.startup();
        }
    }

    /**
     * Shuts down all the transfer managers
     */
    public synchronized static void shutdownAll(boolean clearAllTransfers) {
        for (TransferManager m : transferQueues.values()) {
            m.shutdown(clearAllTransfers);
        }
    }

    /**
     * This is synchronized on the manager, so listener callbacks that call it from outside the
     * manager lock briefly take it.
     */
    public synchronized TransferNotification getNotification() {
        return notification;
    }

    private synchronized void setNotificationAndContext(TransferNotification notification,
        ZumoService context) {
        if (this.notification != null) {
            // A different notification replaces the old one after resetting it. An equal one is
            // updated in place.
            if (!this.notification.equals(notification)) {
                this.notification.reset();
                this.notification = notification;
            }
            else {
                this.notification.updateNotification(notification);
            }
        }
        else {
            this.notification = notification;
        }

        this.serviceContext = context;
    }

    public void setUseAltExternalStorage(boolean useAltExternalStorage) {
        this.useAltExternalStorage = useAltExternalStorage;
    }

    public boolean shouldUseAltExternalStorage() {
        return useAltExternalStorage;
    }

    /**
     * Startup the transfer manager
     */
    public synchronized void startup() {
        // startup and shutdown are idempotent, so the receiver is registered and unregistered
        // exactly once per cycle.
        if (isRunning) {
            return;
        }
        isRunning = true;

        IntentFilter filter = new IntentFilter();
        filter.addAction(ZumoDroid.getInstance().getOnlineStatusChangedNotification());
        filter.addAction(DATA_SAVER_MODE_CHANGE);
        ZumoDroid.getInstance().registerReceiver(statusChangedReceiver, filter);

        // Saved user transfers are restored before the first start pass so they resume right away.
        restoreState();

        startTransfers();
    }

    /**
     * Shutdown the transfer manager
     */
    public synchronized void shutdown(boolean clearAllTransfers) {
        if (!isRunning) {
            return;
        }
        isRunning = false;

        ZumoDroid.getInstance().unregisterReceiver(statusChangedReceiver);

        if (clearAllTransfers) {
            // All queues share the same preference file, so clearing it wipes the saved transfers
            // of every queue, not just this one.
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.clear();
            editor.commit();
        }
        else {
            saveState();
        }

        // Note that this will be propagated to our listeners who
        // are responsible for modifying our fields appropriately
        List<TransferSyncTask> activeTasks = getActiveTransfers();

        for (TransferSyncTask task : activeTasks) {
            task.cancel(true);
        }

        if (notification != null) {
            getNotification().clearOneTimeNotification();
            getNotification().reset();
        }

        // In-memory state is wiped, including the completed history, which is never persisted.
        activeTransfers.clear();
        activeUserTransfers = 0;
        transferTasks.clear();
        userTransfers.clear();
        completedTransfers.clear();

        if (isUserTransferRunning) {
            isUserTransferRunning = false;
            serviceContext.clientStopped(getClientName(), true);
        }
    }

    /**
     * Saves the current state of the manager... For now, the only thing we really have to save
     * is the list of individual user transfers
     */
    public synchronized void saveState() {
        SharedPreferences preferences = getPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();

            // Only queued and running user transfers are saved. Completed ones and ungrouped tasks
            // are not.
            for (UserTransfer t : userTransfers) {
                datas.add(t.getItemData());
            }

            JSONWriter w = new JSONWriter();
            // The key is per queue. For a queue named "Foo" the key is "userTransfers.Foo".
            editor.putString(String.format("%s.%s", USER_TRANSFER_KEY, getName()), w.write(datas));

            editor.commit();
        }
        else {
            Log.e(TAG, "Could not save preferences");
        }
    }

    @SuppressWarnings("unchecked")
    private void restoreState() {
        SharedPreferences preferences = getPreferences();
        if (preferences == null) {
            Log.e(TAG, "Could not load preferences");
            return;
        }
        else {
            String data = preferences.getString(String.format("%s.%s", USER_TRANSFER_KEY,
                getName()), null);

            if (data != null) {
                JSONReader r = new JSONReader();
                boolean startedTransfers = false;

                List<Map<String, Object>> datas = (List<Map<String, Object>>) r.read(data);

                for (Map<String, Object> d : datas) {
                    UserTransfer t = UserTransfer.createFromItemData(d);
                    // Entries that cannot be rebuilt come back null and are skipped.
                    if (t != null && !userTransfers.contains(t)) {
                        t.setUseAltExternalStorage(shouldUseAltExternalStorage());
                        startedTransfers = true;
                        userTransfers.add(t);
                    }
                }

                // The queue-changed notice is sent only if at least one transfer was restored.
                if (startedTransfers && this.getNotification() != null) {
                    this.getNotification().onTransferQueueChanged(userTransfers.size());
                }
            }
        }
    }

    private SharedPreferences getPreferences() {
        // getPreferences returns null when no context has been saved yet. Callers log and skip
        // save or restore.
        Context c = InitializationManager.getSavedContext();
        SharedPreferences preferences = null;

        if (c != null) {
            preferences = c.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        }

        return preferences;
    }

    private void notifyItemChanged() {
        // This uses the same pattern as the progress callbacks: hold the map lock while iterating,
        // and remove dead clients afterwards.
        synchronized (globalListeners) {
            Set<String> removedClients = new HashSet<String>();

            for (String key : globalListeners.keySet()) {
                IZumoServiceTransferCallback l = globalListeners.get(key);
                try {
                    l.onTransferItemChanged();
                }
                catch (DeadObjectException e) {
                    removedClients.add(key);
                }
                catch (Exception e) {
                    Log.w(TAG, "Could not notify listener", e);
                }
            }

            for (String key : removedClients) {
                globalListeners.remove(key);
            }
        }
    }

    public interface TransferManagerDelegate {
        void createOrUpdateNotification(String title, String message, String notificationUniqueTag);

        void onUserTransferStarted();

        void onUserTransferFinished();
    }
}
