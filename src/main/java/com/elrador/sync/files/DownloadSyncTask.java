/*
 * Downloads one cached representation of a remote file (thumbnail, preview or stream) to its local
 * cache path as a sync task, reporting progress and stopping when it or its parent task is
 * cancelled. execute() picks a file extension from the resource type and then makes up to
 * NUM_TRIES attempts. Stream resources go through downloadStream, which writes to a ".download"
 * temp file under a file lock, resumes a partial temp file with a Range request, may fetch header
 * and footer bytes again, and renames the temp file into place. Other types go through
 * ZumoManager.getFile. The fields completed, fileSize and offset are written during the transfer
 * and read by the progress callback and the getters.
 */
package com.elrador.sync.files;

import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import com.elrador.api.OperationControl;
import com.elrador.api.R;
import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.MediaInfo;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.constants.FileCategory;
import com.elrador.constants.TaskStatus;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.utils.DeviceUtils;
import com.elrador.droid.utils.Storage;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.file.RemoteFile;
import com.elrador.file.VideoNode;
import com.elrador.file.cache.CachedFile;
import com.elrador.filesystem.FileLock;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;
import com.elrador.sync.TransferSyncTask;
import com.elrador.utils.APIHelper;
import com.elrador.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;

public class DownloadSyncTask extends TransferSyncTask {
    private static final String TAG = DownloadSyncTask.class.getSimpleName();

    /**
     * Only a SocketTimeoutException or RemoteServerException inside the loop in execute leads to
     * another attempt; any returned result ends the loop at once.
     */
    private static final int NUM_TRIES = 2;

    /**
     * Header names shared with the server: one asks for header and footer bytes to be fetched
     * again, two give where those bytes go, and one gives a size estimate when Content-Length is
     * absent.
     */
    private static final String REDOWNLOAD_HEADERS = "X-REDOWNLOAD-HEADERS";
    private static final String HEADER_SIZE = "X-REDOWNLOAD-HEADER-SIZE";
    private static final String FOOTER_START = "X-REDOWNLOAD-FOOTER-START";
    private static final String ESTIMATED_CONTENT_LENGTH = "X-ESTIMATED-CONTENT-LENGTH";

    private CachedFile cachedFile;
    private Uri downloadUri;
    private SyncTask parentTask;

    /**
     * Progress state, not private so code in this package can read it: offset is where the current
     * response's data starts in the temp file, completed is offset plus bytes copied so far, and
     * fileSize is the expected total.
     */
    long completed;
    long fileSize;
    long offset;

    /// Number of bytes at the end of a partial download that are fetched again when resuming it.
    private static final int RESUME_REWRITE_BYTES = 100 * 1024;

    @Override
    public SyncManager.Priority getPriority() {
        // Downloads the UI asked for are queued at HIGH priority, all others at LOW.
        return isUiRequested() ? SyncManager.Priority.HIGH : SyncManager.Priority.LOW;
    }

    @Override
    public boolean canStart() {
        // An already cached file can start whatever the server or network state, because execute
        // returns at once for it.
        if (cachedFile.isCached()) {
            return true;
        }

        ZumoManager zm = ZumoManager.getInstance();

        if (!zm.isServerOnline(cachedFile.getRemoteFile().getServerId())) {
            return false;
        }

        // Video waits while the device setting disallows video over a mobile network.
        if ((cachedFile.getCategory() == FileCategory.Video) &&
            DeviceUtils.shouldDisallowVideoOverMobileNetwork()) {
            return false;
        }

        return super.canStart();
    }

    @Override
    public String getStatusString() {
        Resources resources = ZumoDroid.getInstance().getResources();

        // Without resources no localised text can be built, so the base status string is used.
        if (resources == null) {
            return super.getStatusString();
        }

        if (getStatus() == TaskStatus.RUNNING) {
            return resources.getString(R.string.downloading);
        }

        if (getStatus() == TaskStatus.SUCCEEDED) {
            return resources.getString(R.string.downloaded);
        }

        // A queued task reports why it is waiting, checking in the same order as canStart: an
        // offline server first, then video over mobile. An unknown server falls through to the
        // other checks.
        if (getStatus() == TaskStatus.QUEUED) {
            if (!ZumoManager.getInstance().isServerOnline(cachedFile.getRemoteFile().getServerId())) {
                ZumoServer server = ZumoManager.getInstance().getServerById(cachedFile.getRemoteFile().getServerId());

                if (server != null) {
                    return resources.getString(R.string.queue_server_offline_format, server.getServerInfo().getServerName());
                }
            }

            if ((cachedFile.getCategory() == FileCategory.Video) &&
                 DeviceUtils.shouldDisallowVideoOverMobileNetwork()) {
                return resources.getString(R.string.download_waiting_for_wifi);
            }
        }

        return super.getStatusString();
    }

    DownloadSyncTask(CachedFile cachedFile, SyncTask parentTask) {
        this(cachedFile, null, parentTask);
    }

    public DownloadSyncTask(CachedFile cachedFile) {
        this(cachedFile, null, null);
    }

    public DownloadSyncTask(CachedFile cachedFile, SyncTask.SyncTaskListener listener) {
        this(cachedFile, listener, null);
    }

    /**
     * Primary constructor; listener and parentTask may each be null. The counters start at zero,
     * and execute later replaces fileSize with the remote file's size.
     */
    DownloadSyncTask(CachedFile cachedFile, SyncTask.SyncTaskListener listener, SyncTask parentTask) {
        super(listener);
        this.cachedFile = cachedFile;
        this.parentTask = parentTask;
        this.completed = 0;
        this.fileSize = 0;
        this.offset = 0;
    }

    /**
     * Returns true only when the temp file has been renamed onto the cache path. It returns false
     * for a status in DONT_RETRY_FAILURE_STATUSES or when the rename fails, and throws
     * RemoteServerException for other unacceptable statuses so that execute tries again. The lock
     * is held for the whole transfer and released in the outer finally.
     */
    private boolean downloadStream(final RemoteFile file, final CachedFile cachedFile, final OperationControl control) throws IOException {
        FileLock lock = new FileLock(file);
        lock.acquire();

        try {
            HttpRequestBase request = null;
            InputStream instream = null;
            HttpResponse response = null;
            boolean finished = false;

            URI uri = ZumoManager.getInstance().getResourceURI(file, cachedFile.getType(), 0, false, true, true);

            // Download to a temporary file next to the cache path and rename it once complete.
            File outFile = cachedFile.getCachePath();
            RandomAccessFile out = null;
            File tempFile = null;

            try {
                tempFile = new File(outFile.getAbsolutePath() + ".download");

                request = new HttpGet(uri);

                // Resumes only if the temp file exists, carries the remote file's last-modified
                // time (stamped below and in the finally block), and is longer than
                // RESUME_REWRITE_BYTES. Example: a 1,000,000-byte temp file sends "bytes=897600-",
                // since 1,000,000 − 102,400 = 897,600, so the last 100 KiB are fetched again and
                // overwritten.
                boolean resumeDownload = (tempFile.exists()
                                          && tempFile.lastModified() == file.getLastModified()
                                          && tempFile.length() > DownloadSyncTask.RESUME_REWRITE_BYTES);

                if (resumeDownload) {
                    String rangeHeader = String.format("bytes=%d-", tempFile.length() - DownloadSyncTask.RESUME_REWRITE_BYTES);
                    request.setHeader("Range", rangeHeader);
                } else {
                    // A stale or too short temp file is replaced by an empty one.
                    if (tempFile.exists()) {
                        tempFile.delete();
                    } else {
                        // So we can create file below without exceptions
                        tempFile.getParentFile().mkdirs();
                    }

                    tempFile.createNewFile();
                }

                // Execute the request
                response = ServerAPI.getInstance().executeRequest(request, null, null, null, 30000);

                // Pull out the stream from the response
                HttpEntity entity = response.getEntity();

                // Check if we should redownload some headers from the server
                Header h = response.getFirstHeader(DownloadSyncTask.REDOWNLOAD_HEADERS);
                // Boolean.valueOf is true only for "true" in any letter case; a missing header or
                // any other value means no second fetch.
                boolean redownloadHeaders = h != null && Boolean.valueOf(h.getValue());

                // The size comes from Content-Length, otherwise from the server's estimate; with
                // neither, fileSize keeps the value execute set from the remote metadata.
                if ((h = response.getFirstHeader("Content-Length")) == null) {
                    // If it has been chunked, we don't get a content-length header. In that case, check for a
                    // server-provided estimate.
                    h = response.getFirstHeader(DownloadSyncTask.ESTIMATED_CONTENT_LENGTH);
                }

                if (h != null) {
                    fileSize = Long.parseLong(h.getValue());
                }

                int status = response.getStatusLine().getStatusCode();

                // Check for "Not Found" and other responses that will not change immediately.
                if (ServerAPI.DONT_RETRY_FAILURE_STATUSES.contains(status)) {
                    return false;
                }

                // The response body goes into the exception message; execute catches
                // RemoteServerException and tries again.
                if (!ServerAPI.ACCEPTABLE_STATUSES.contains(status)) {
                    String response_text = null;

                    if (entity != null) {
                        response_text = APIHelper.getResponseText(entity.getContent());
                    }

                    throw new RemoteServerException("Server returned failure: " + status + ", Text: " + response_text, status);
                }

                instream = new BufferedInputStream(entity.getContent(), 10 * 4096);

                File outFileParent = outFile.getParentFile();

                if (!outFileParent.exists()) {
                    outFileParent.mkdirs();
                }
                out = new RandomAccessFile(tempFile, "rw");

                // Stamping the remote time lets a later attempt recognise this temp file as
                // resumable.
                tempFile.setLastModified(file.getLastModified());

                // Resetting offset means a full 200 response writes from byte 0, and progress adds
                // nothing to the transferred count.
                offset = 0;

                // If we got a partial response, we'll need to know where the data starts in the file
                if (status == HttpStatus.SC_PARTIAL_CONTENT) {
                    // For "bytes 897600-999999/1000000", startS "897600" becomes both the offset
                    // and the write position, and totalSizeS "1000000" replaces fileSize.
                    String rangeResponse = StringUtils.substringAfter(response.getFirstHeader("Content-Range").getValue(), "bytes ");
                    String totalSizeS = null;
                    String startS = null;

                    if (rangeResponse != null) {
                        totalSizeS = StringUtils.substringAfterLast(rangeResponse, "/");
                        startS = StringUtils.substringBefore(rangeResponse, "-");
                    }

                    if (startS != null) {
                        offset = Long.parseLong(startS);
                        out.seek(offset);
                    }

                    if (!StringUtils.isEmpty(totalSizeS)) {
                        fileSize = Long.parseLong(totalSizeS);
                    }
                }

                // Actually download the file!
                StreamUtils.copyToRandomAccessFile(instream, out, null, control, 500L);

                // Closing and nulling each resource here keeps the finally block from closing or
                // finishing it a second time.
                out.close();
                out = null;

                instream.close();
                instream = null;

                ServerAPI.getInstance().finishResponse(response);
                response = null;

                Log.i(TAG, "Redownloading headers");

                // Fetch the header and footer again if the server asked for it.
                if (redownloadHeaders) {
                    // A POST carrying the redownload header asks for the header and footer bytes;
                    // the reply must name the header size and the footer start.
                    request = new HttpPost(uri);
                    request.setHeader(DownloadSyncTask.REDOWNLOAD_HEADERS, Boolean.toString(true));

                    response = ServerAPI.getInstance().executeRequest(request, null);
                    entity = response.getEntity();

                    Header headerSize = response.getFirstHeader(DownloadSyncTask.HEADER_SIZE);
                    Header footerStart = response.getFirstHeader(DownloadSyncTask.FOOTER_START);

                    if ((headerSize == null) || (footerStart == null)) {
                        throw new RemoteServerException("Server is not serving the correct redownload");
                    }

                    int hSize = Integer.parseInt(headerSize.getValue());
                    int fStart = Integer.parseInt(footerStart.getValue());

                    out = new RandomAccessFile(tempFile, "rw");
                    instream = entity.getContent();

                    // The first hSize body bytes overwrite the start of the file, and the rest is
                    // written from fStart onwards. Example: with hSize 512 and fStart 900000, body
                    // bytes 0–511 land at positions 0–511 and the remainder from 900000.
                    StreamUtils.copyToRandomAccessFile(instream, out, (long) hSize, null, null);

                    out.seek(fStart);
                    StreamUtils.copyToRandomAccessFile(instream, out, null, null, null);

                    // Flush this all to disk so we can rename it.
                    out.getFD().sync();
                    out.close();
                    out = null;
                }

                // Nulling the request keeps finally from aborting a finished exchange.
                request = null;
                finished = tempFile.renameTo(outFile);

                // Nulling tempFile after a successful rename stops finally from touching it; a
                // failed rename leaves the temp file for a later resume.
                if (finished) {
                    tempFile = null;
                }

                return finished;
            } catch (RequestCancelled cancelled) {
                // Remove the partial download and any folders it leaves empty below the downloads root
                if (tempFile.delete()) {
                    // The partial file is deleted only when the download is cancelled, not when it
                    // fails.
                    File rootFolder = Storage.getExternalStorageDirectory(Storage.StorageType.Downloads);

                    // Walks up through the parent folders, deleting each one until it reaches the
                    // downloads root, a folder that can't be deleted (for example one that isn't
                    // empty), or the top of the path.
                    do {
                        tempFile = tempFile.getParentFile();
                    } while (tempFile != null && !tempFile.equals(rootFolder) && tempFile.delete());

                    tempFile = null;
                }

                throw cancelled;
            } finally {
                // A request still set here means the transfer ended early, and aborting it
                // releases the connection.
                if (request != null) {
                    request.abort();
                }

                if (response != null) {
                    ServerAPI.getInstance().finishResponse(response);
                }

                if (out != null) {
                    out.close();
                }

                // Restamping the remote time keeps the resume check and the cached file in step
                // with the server's timestamp.
                if ((tempFile != null) && tempFile.exists()) {
                    tempFile.setLastModified(file.getLastModified());
                }

                if (outFile.exists()) {
                    outFile.setLastModified(file.getLastModified());
                }
            }
        } finally {
            lock.release();
        }
    }

    @Override
    public boolean execute() throws Exception {
        RemoteFile remoteFile = getRemoteFile();
        // Taking the size from metadata first gives progress a total even when the response
        // carries no length.
        fileSize = remoteFile.getFileSize();

        try {
            // A file already in the cache needs no transfer; only its URI is set.
            if (cachedFile.isCached()) {
                downloadUri = Uri.fromFile(cachedFile.getCachePath());
                return true;
            }

            String digest = remoteFile.getDigest();
            String extension = null;

            // THUMBNAIL and PREVIEW get "jpg", and video or music streams get the server's target
            // extension. Other types, and streams of other categories, keep the current cache
            // path. The path has to change before downloading, because both download paths write
            // to getCachePath().
            switch (cachedFile.getType()) {
            case THUMBNAIL:
            case PREVIEW:
                // These are always JPEG
                extension = "jpg";
                break;

            case STREAM:

                if (cachedFile.getCategory() == FileCategory.Video ||
                    cachedFile.getCategory() == FileCategory.Music) {

                    // Update the local files and file structure based on the
                    // media info returned by the server
                    MediaInfo mediaInfo = ZumoManager.getInstance().getMediaInfo(remoteFile, true);
                    extension = mediaInfo.getTargetExtension();

                    if (cachedFile.getCategory() == FileCategory.Video) {
                        ZumoVideo video = mediaInfo.getVideoInfo();

                        if (video != null) {
                            VideoNode videoNode = VideoNode.getByFile(remoteFile);

                            // Local video data is built from the server's info only when no node
                            // exists for this file.
                            if (videoNode == null) {
                                VideoNode.updateFromServer(video, -10L);
                            }
                        }
                    }
                }

                break;
            default:
                // Don't take any special action
            }

            if (extension != null) {
                cachedFile.setCachedPathWithExtension(extension);
                cachedFile.save();
            }

            boolean downloaded = false;
            // Example: with an estimate of 5,000,000 and 5,200,000 bytes transferred from offset
            // 0, completed and fileSize both become 5,200,000, so progress never passes 100%.
            // Cancellation, including the parent task's, is checked on each call and aborts the
            // copy with RequestCancelled.
            OperationControl opControl = new OperationControl() {
                @Override
                public void continueOperation(long transferredInformation) throws RequestCancelled {
                    completed = offset + transferredInformation;

                    if (completed > fileSize) {
                        fileSize = completed;
                    }

                    if (DownloadSyncTask.this.isCancelled()) {
                        throw new RequestCancelled();
                    }

                    notifyProgress(completed, fileSize);
                }

                @Override
                public long getInterval() {
                    // The same interval ZumoManager passes to StreamUtils for downloads.
                    return 1000;
                }
            };

            Log.i(TAG, String.format("Downloading %s with type %s to %s",
                  cachedFile.getLocalFileId(), cachedFile.getType(), cachedFile.getCachePath()));

            // Any returned result, true or false, ends the loop. ServerOfflineException propagates
            // without another attempt, and other exceptions reach the outer catch. After NUM_TRIES
            // caught timeouts or server errors, downloaded stays false.
            for (int i = 0; i < DownloadSyncTask.NUM_TRIES; i++) {
                try {
                    if (cachedFile.getType() == ResourceType.STREAM) {
                        downloaded = downloadStream(remoteFile, cachedFile, opControl);

                        if (downloaded) {
                            downloadUri = Uri.fromFile(cachedFile.getCachePath());
                        }

                        break;
                    } else {
                        downloaded = ZumoManager.getInstance().getFile(cachedFile, opControl);

                        if (downloaded) {
                            downloadUri = Uri.fromFile(cachedFile.getCachePath());
                        }

                        break;
                    }
                } catch (ServerOfflineException e) {
                    throw e;
                } catch (SocketTimeoutException e) {
                    Log.w(TAG, "Download timed out: " + cachedFile);
                } catch (RemoteServerException e) {
                    Log.w(TAG, "Failure to download file " + cachedFile + ", " + e);
                }
            }

            // Set the digest so we won't re-download if we have the same contents
            if (downloaded) {
                if (!StringUtils.isEmpty(digest)) {
                    cachedFile.setDigest(digest);
                }
            }

            // A download that finished but was then cancelled is neither marked finished nor
            // announced.
            if (downloaded && !isCancelled()) {
                cachedFile.finishDownload();

                Log.i(TAG, String.format("Finished downloading %s with type %s to %s",
                      cachedFile.getLocalFileId(), cachedFile.getType(), cachedFile.getCachePath()));

                // For user-downloaded files, a broadcast asks for the user-downloaded root to be
                // synced, and the media scanner is told about the new file.
                if (cachedFile.isUserDownloaded() || remoteFile.isUserDownloaded()) {
                    Intent intent = new Intent("com.elrador.droid.action.ACTION_SYNC_FILES");
                    intent.putExtra("com.elrador.file.RemoteFile.fileId", RemoteFile.getUserDownloadedRoot().getFileId());
                    intent.putExtra("com.elrador.file.RemoteFile.serverId", RemoteFile.getUserDownloadedRoot().getServerId());
                    ZumoDroid.getAppContext().sendBroadcast(intent);

                    // notify media scanner to make file visible
                    String [] filter = new String[] {cachedFile.getCachePath().getAbsolutePath()};
                    MediaScannerConnection.scanFile(ZumoDroid.getAppContext(), filter, null, null);
                }
            }

            return downloaded;
        } catch (RequestCancelled e) {
            Log.i(TAG, "Cancelled download of file: " + cachedFile);
            throw e;
        } catch (Exception ex) {
            Log.e(TAG, "Could not download cached file: " + cachedFile, ex);
            throw ex;
        }
    }

    @Override
    public boolean isCancelled() {
        // Cancelling the parent also cancels this task, which the progress callback then turns
        // into RequestCancelled.
        return super.isCancelled() || ((parentTask != null) && parentTask.isCancelled());
    }

    public CachedFile getCachedFile() {
        return cachedFile;
    }

    @Override
    public RemoteFile getRemoteFile() {
        return cachedFile.getRemoteFile();
    }

    /**
     * Reflects the latest value written by the progress callback during a transfer.
     */
    public long getCompleted() {
        return completed;
    }

    public long getTotal() {
        return fileSize;
    }


    public Uri getDownloadUri() {
        return downloadUri;
    }

    @Override
    public int hashCode() {
        // The hash uses only cachedFile, matching equals, so tasks for the same cached file
        // collide whatever their listener or parent.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((cachedFile == null) ? 0 : cachedFile.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // Two tasks are equal exactly when their cached files are equal or both null; the
        // listener, parent and progress are ignored.
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof DownloadSyncTask)) {
            return false;
        }

        DownloadSyncTask other = (DownloadSyncTask) obj;

        if (cachedFile == null) {
            if (other.cachedFile != null) {
                return false;
            }
        } else if (!cachedFile.equals(other.cachedFile)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        return super.toString() + " File=" + cachedFile;
    }
}
