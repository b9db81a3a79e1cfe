package com.elrador.sync.transfers;

import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.constants.internal.ResourceType;
import com.elrador.file.RemoteFile;
import com.elrador.file.cache.CachedFile;
import com.elrador.sync.SyncTask;
import com.elrador.sync.TransferSyncTask;
import com.elrador.sync.files.DownloadSyncTask;
import com.elrador.utils.APIHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Persisted through getItemData() as type "download" plus the file's fileId and serverId.
 * loadItemData() reverses this.
 */
public class UserDownload extends UserTransfer {
    public static final String TYPE = "download";

    private List<TransferSyncTask> transferTasks;
    /********************
     * Constructors
     ********************/
    public UserDownload() {
        super();
    }

    public UserDownload(RemoteFile file, SyncTask.SyncTaskListener listener) {
        super(file, listener);
    }

    /********************
     * Public Methods
     ********************/
    @Override
    protected boolean loadItemData(Map<String, Object> data) {
        // Parse fileId and serverId.
        long fileId = APIHelper.getLongValue(data, "fileId", 0);
        String serverId = APIHelper.getValue(data, "serverId", null);

        // A missing serverId rejects the item. A missing fileId is passed on as 0, and an unknown
        // file rejects it below.
        if (serverId == null) {
            return false;
        }

        RemoteFile file = RemoteFile.getByFileId(fileId, serverId);

        if (file == null) {
            return false;
        } else {
            setFile(file);
            return true;
        }
    }

    /**
     * Return a list of transfer tasks required to download the original file.
     * Depending on the file category this includes a thumbnail and a preview
     * besides the original file.
     */
    @Override
    public List<TransferSyncTask> getTransferTasks() {
        // The list is cached. Without this check every call would save the cached files again and
        // build duplicate tasks. reset() clears the cache.
        if (transferTasks != null) {
            return transferTasks;
        }

        transferTasks = new ArrayList<TransferSyncTask>();

        // Whether to also download the thumbnail and the preview.
        boolean downloadPreviewAndThumbnail = false;
        boolean downloadSeparatePreview = false;

        // Default ResourceType if the file is not an image, video or music.
        ResourceType resourceType = ResourceType.DOWNLOAD;

        // getFile() must be set here, either by the constructor or by loadItemData().
        switch (getFile().getCategory()) {
            case Music:
                resourceType = ResourceType.STREAM;
                // No preview for music.
                break;
            case Video:
                resourceType = ResourceType.STREAM;
                downloadPreviewAndThumbnail = true;
                downloadSeparatePreview = false;
                break;
            case Photo:
                downloadPreviewAndThumbnail = true;
                downloadSeparatePreview = true;
                break;
            default: // do nothing
                break;
        }

        // Order is thumbnail, then preview, then the main file, which is always the last task in
        // the list.
        if (downloadPreviewAndThumbnail) {
            // Download the thumbnail.
            CachedFile cachedFile = CachedFile.getForFileAndType(getFile(), ResourceType.THUMBNAIL);
            cachedFile.setUserDownloaded(true);
            cachedFile.save();
            transferTasks.add(new DownloadSyncTask(cachedFile));
        }

        if (downloadSeparatePreview) {
            // Download the preview.
            CachedFile previewCachedFile = CachedFile.getForFileAndType(getFile(), ResourceType.PREVIEW);
            previewCachedFile.setUserDownloaded(true);
            previewCachedFile.save();
            transferTasks.add(new DownloadSyncTask(previewCachedFile));
        }

        CachedFile cachedFile = CachedFile.getForFileAndType(getFile(), resourceType);
        cachedFile.setUserDownloaded(true);
        // Only the main file follows the alternate external storage setting.
        cachedFile.setUseAltExternalStorage(shouldUseAltExternalStorage());
        cachedFile.save();
        TransferSyncTask downloadTask = new DownloadSyncTask(cachedFile);
        // This is what lets getMainTask(true) find the main task after calling getTransferTasks().
        setMainTask(downloadTask);
        downloadTask.setUserRequested(true);
        transferTasks.add(downloadTask);

        return transferTasks;
    }

    @Override
    public void reset() {
        super.reset();
        transferTasks = null;
    }

    @Override
    public Map<String, Object> getItemData() {
        Map<String, Object> data = new HashMap<String, Object>();

        data.put("type", TYPE);
        data.put("fileId", getFile().getFileId());
        data.put("serverId", getFile().getServerId());

        return data;
    }

    /**
     * Build a ZumoTransferItem with the required fields. This sets the following
     * fields:
     *
     * - file - status - download - completed - total - friendlyName
     *
     * @return ZumoTransferItem representing this download.
     */
    @Override
    public ZumoTransferItem toZumoTransferItem() {
        ZumoTransferItem i = super.toZumoTransferItem();
        i.setDownload(true);

        // Completed and total are filled only for a download main task. Before any task exists,
        // the QUEUED status set by the superclass stands.
        if (getMainTask() instanceof DownloadSyncTask) {
            DownloadSyncTask task = (DownloadSyncTask) getMainTask();
            i.setCompleted(task.getCompleted());
            i.setTotal(task.getTotal());
        }

        return i;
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
    @Override
    public boolean canRepresent(ZumoTransferItem transferItem) {
        if (!super.canRepresent(transferItem)) {
            return false;
        }

        return transferItem.isDownload();
    }

    /********************
     * Accessors
     ********************/
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + super.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass() keeps a UserDownload from ever equalling another UserTransfer subclass for
        // the same file.
        if (getClass() != obj.getClass())
            return false;
        UserDownload other = (UserDownload) obj;
        if (!super.equals(other))
            return false;
        return true;
    }
}
