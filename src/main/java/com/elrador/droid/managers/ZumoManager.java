/*
 * Acts as a process-wide facade between the app and its media servers. It builds ZumoServer
 * handles from the current credentials and the LocalServer registry, forwards listing, sync and
 * info queries to them, and turns files into preview, download, stream or thumbnail URIs.
 * Downloads go through writeUriToFile, which streams an HTTP response into a temporary sibling
 * file and renames it into place only once the copy finishes. Stream parameters come from the
 * file's category, the server's best connection type, Wi-Fi state and user settings. When a query
 * fails with a server timeout or socket error, a connection recheck for that server is queued and
 * the same exception is rethrown, so the caller still sees the failure.
 */
package com.elrador.droid.managers;

import android.util.Log;

import com.elrador.api.OperationControl;
import com.elrador.api.StreamParams;
import com.elrador.api.ZumoIdentifiable;
import com.elrador.api.ZumoServer;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.MediaInfo;
import com.elrador.api.parcelable.MusicSyncResults;
import com.elrador.api.parcelable.PhotoAlbumSyncResults;
import com.elrador.api.parcelable.PhotoSyncResults;
import com.elrador.api.parcelable.PlaylistSyncResults;
import com.elrador.api.parcelable.UpdateInfo;
import com.elrador.api.parcelable.VideoSyncResults;
import com.elrador.api.parcelable.ZumoCombinedAggregate;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.configuration.DebugSettings;
import com.elrador.configuration.ServerSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.constants.ConnectionType;
import com.elrador.constants.FileCategory;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.DeviceUtils;
import com.elrador.droid.utils.URIHelper;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerSocketException;
import com.elrador.exceptions.ServerTimeoutException;
import com.elrador.file.CombinedAggregateNode;
import com.elrador.file.RemoteFile;
import com.elrador.file.SongInfo;
import com.elrador.file.VideoNode;
import com.elrador.file.cache.CachedFile;
import com.elrador.filesystem.FileLock;
import com.elrador.local.server.LocalServer;
import com.elrador.remote.ServerAPI;
import com.elrador.sync.server.LocalServerConnectionValidationTask;
import com.elrador.utils.APIHelper;
import com.elrador.utils.StreamUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;

public class ZumoManager {

    /**
     * Created lazily by getInstance; the class keeps no per-instance state, so the singleton only
     * serves as a shared access point.
     */
    private static ZumoManager instance;

    private static final String TAG = ZumoManager.class.getSimpleName();
    /**
     * Sent to the server as StreamParams.formats: getStreamParams uses the first list for
     * downloads and the second for playback.
     */
    private static final String DOWNLOAD_FORMAT_LIST = "mp4download,mp3,mp4,3gp";
    private static final String STREAM_FORMAT_LIST = "mp3,mp4,3gp,flv";

    private static final boolean STREAM_USING_NATIVE_RESOLUTION = false;
    /**
     * Suffix added to the target path to name the temporary file that a download is written into
     * before it is renamed over the real cache path.
     */
    public static final String DOWNLOAD_EXTENSION = ".download";
    /**
     * Read timeout handed to ServerAPI.executeRequest for downloads.
     */
    private static final int DOWNLOAD_READ_TIMEOUT = 20;

    private ZumoManager() {
    }

    /**
     * Synchronized so that two threads calling at the same moment cannot each create a manager.
     */
    public static synchronized ZumoManager getInstance() {
        if (instance == null) {
            instance = new ZumoManager();
        }
        return instance;
    }

    public void clearServerCache() {
        LocalServer.clearSharedServerList();
    }

    /**
     * Passes a null id to getServerById. The handle carries the current credentials and, unless
     * the registry maps null to a local server, no local server info.
     */
    public ZumoServer getZumoDrive() {
        return getServerById(null);
    }

    /**
     * Builds a new ZumoServer on every call from the current credentials and, when the id is
     * registered as a local server, its LocalServerInfo. An unregistered id still yields a handle,
     * with null server info, so this method never returns null.
     */
    public ZumoServer getServerById(String serverId) {
        LocalServer localServer = LocalServer.getByServerId(serverId);
        LocalServerInfo serverInfo = localServer == null ? null : localServer.getServerInfo();

        return new ZumoServer(AuthenticationManager.getInstance().getCredentials(), serverInfo);
    }

    /**
     * The Zumo drive comes first when ServerSettings includes it, followed by one handle per
     * registered local server in the registry's iteration order.
     */
    public List<ZumoServer> getServers() {
        List<ZumoServer> servers = new LinkedList<ZumoServer>();

        if (ServerSettings.includeZumoDrive()) {
            servers.add(getZumoDrive());
        }

        for (LocalServer server : LocalServer.getLocalServers()) {
            servers.add(new ZumoServer(AuthenticationManager.getInstance().getCredentials(), server
                            .getServerInfo()));
        }

        return servers;
    }

    /**
     * Generate a map of serverIds to values representing the preferred order for file operation
     * actions.  Lower values are preferred over higher values.
     * @return A map containing server IDs mapped to some score so we can sort them based on it.
     */
    public Map<String, Integer> getServerPreferences() {
        Map<String, Integer> prefs = new HashMap<String, Integer>();
        for (LocalServer server : LocalServer.getLocalServers()) {
            // Servers which are offline rank below the very worst connection
            int preference = ConnectionType.WORST.ordinal() + 1;
            // Example: an online server whose optimal connection type has ordinal 0 scores 0 and
            // is preferred over one whose type has ordinal 2. The same server scores
            // WORST.ordinal() + 1 once it is marked offline.
            if (server.getServerInfo().isOnline()) {
                // Servers that are online rank by their optimal connection.
                preference = server.getServerInfo().getOptimalConnection().getType().ordinal();
            }
            prefs.put(server.getServerInfo().getServerId(), preference);
        }
        return prefs;
    }

    /**
     * Roots, local server info and update info are always asked of the Zumo drive, never of a
     * local server.
     */
    public List<ZumoFile> getRoots() throws RemoteServerException {
        return getZumoDrive().getRoots();
    }

    public List<LocalServerInfo> getLocalServerInfo(boolean refresh) throws RemoteServerException {
        return getZumoDrive().getLocalServerInfo(refresh);
    }

    public UpdateInfo getClientUpdateInfo() throws RemoteServerException {
        return getZumoDrive().getClientUpdateInfo(
                ZumoDroid.getInstance().getClientUpdateString(),
                ZumoDroid.getAppVersion());
    }

    public String shareFile(Object shareObject) {
        throw new UnsupportedOperationException("Implement a better version of this...");
    }

    public ZumoFile putFolder(RemoteFile file) throws IOException {
        throw new UnsupportedOperationException("Implement a better version of this...");
    }

    public ZumoFile putFile(File source, RemoteFile file) throws IOException {
        return putFile(source, file, null);
    }

    /**
     * The destination RemoteFile picks both the server, through its server id, and the remote
     * path. oc may be null, as the two-argument overload passes.
     */
    public ZumoFile putFile(File source, RemoteFile file, OperationControl oc)
            throws IOException {
        String serverId = file.getServerId();

        return getServerById(serverId)
                .uploadFile(file.getRemotePath(), source, oc);
    }

    /**
     * Whether the server already holds a file of dest's name in dest's folder (asked by listing
     * that folder).
     */
    public boolean doesFileExists(File source, RemoteFile dest) throws RemoteServerException {
        RemoteFile parent = dest.getParent();
        // A destination without a parent is reported as absent without any server call. A listing
        // failure propagates from list as RemoteServerException.
        List<ZumoFile> children = (parent == null) ? null : list(parent);
        if (children != null) {
            for (ZumoFile child : children) {
                // Names are compared case-sensitively with String.equals.
                if (dest.getFileName().equals(child.getFileName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Passes since, nextId and limit to the server unchanged. On a timeout or socket error a
     * connection check for the server is queued, and then the same exception is rethrown.
     */
    public MusicSyncResults getChangedSongs(String serverId, long since, long nextId, int limit)
            throws RemoteServerException {
        try {
            return getServerById(serverId).getChangedSongs(since, nextId, limit);
        } catch (ServerTimeoutException e) {
            checkServerConnection(serverId);
            throw e;
        } catch (ServerSocketException e) {
            checkServerConnection(serverId);
            throw e;
        }
    }

    /**
     * Same failure handling as getChangedSongs.
     */
    public VideoSyncResults getChangedVideos(String serverId, long since, long nextId, int limit)
            throws RemoteServerException {
        try {
            return getServerById(serverId).getChangedVideos(since, nextId, limit);
        } catch (ServerTimeoutException e) {
            checkServerConnection(serverId);
            throw e;
        } catch (ServerSocketException e) {
            checkServerConnection(serverId);
            throw e;
        }
    }

    /**
     * Same failure handling as getChangedSongs.
     */
    public PhotoSyncResults getChangedPhotos(String serverId, long since, long nextId, int limit)
            throws RemoteServerException {
        try {
            return getServerById(serverId).getChangedPhotos(since, nextId, limit);
        } catch (ServerTimeoutException e) {
            checkServerConnection(serverId);
            throw e;
        } catch (ServerSocketException e) {
            checkServerConnection(serverId);
            throw e;
        }
    }

    /**
     * Unlike the song, video and photo queries, this one lets timeouts and socket errors propagate
     * without queuing a connection check.
     */
    public PhotoAlbumSyncResults getChangedPhotoAlbums(String serverId, long since, long nextId,
                                                       int limit)
            throws RemoteServerException {
        return getServerById(serverId).getChangedPhotoAlbums(since, nextId, limit);
    }

    /**
     * Like getChangedPhotoAlbums, this passes exceptions straight through without queuing a
     * connection check.
     */
    public PlaylistSyncResults getChangedPlaylists(String serverId, long since, long nextId, int limit)
            throws RemoteServerException {
        return getServerById(serverId).getChangedPlaylists(since, nextId, limit);
    }

    /**
     * Lists the children of the given item by its file id, on the server named by the item's own
     * server id.
     */
    public List<ZumoFile> list(ZumoIdentifiable file) throws RemoteServerException {
        try {
            return getServerById(file.getServerId()).list(file.getFileId());
        } catch (ServerTimeoutException e) {
            checkServerConnection(file.getServerId());
            throw e;
        } catch (ServerSocketException e) {
            checkServerConnection(file.getServerId());
            throw e;
        }
    }

    public List<ZumoVideo> getVideoNodes(VideoNode file) throws RemoteServerException {
        try {
            return getServerById(file.getServerId()).getVideoNodes(file.getMediaId());
        } catch (ServerTimeoutException e) {
            checkServerConnection(file.getServerId());
            throw e;
        } catch (ServerSocketException e) {
            checkServerConnection(file.getServerId());
            throw e;
        }
    }

    /**
     * Passes media id -1, where the VideoNode overload passes a node's own media id.
     */
    public List<ZumoVideo> getVideoNodes(String serverId) throws RemoteServerException {
        try {
            return getServerById(serverId).getVideoNodes(-1L);
        } catch (ServerTimeoutException e) {
            checkServerConnection(serverId);
            throw e;
        } catch (ServerSocketException e) {
            checkServerConnection(serverId);
            throw e;
        }
    }

    public List<ZumoCombinedAggregate> getCombinedAggregateNodes(CombinedAggregateNode file)
            throws RemoteServerException {
        try {
            return getServerById(file.getServerId()).getCombinedAggregateNodes(file.getMediaId());
        } catch (ServerTimeoutException e) {
            checkServerConnection(file.getServerId());
            throw e;
        } catch (ServerSocketException e) {
            checkServerConnection(file.getServerId());
            throw e;
        }
    }

    /**
     * Passes media id -1, where the CombinedAggregateNode overload passes a node's own media id.
     */
    public List<ZumoCombinedAggregate> getCombinedAggregateNodes(String serverId)
            throws RemoteServerException {
        try {
            return getServerById(serverId).getCombinedAggregateNodes(-1L);
        } catch (ServerTimeoutException e) {
            checkServerConnection(serverId);
            throw e;
        } catch (ServerSocketException e) {
            checkServerConnection(serverId);
            throw e;
        }
    }

    /**
     * Stream parameters are built with seek 0, and download selects the download format list and
     * the top bitrate tier. When the file's category cannot be found, getStreamParams returns
     * null, and that null is sent on to the server.
     */
    public MediaInfo getMediaInfo(ZumoIdentifiable file, boolean download) throws RemoteServerException {
        try {
            ZumoServer server = getServerById(file.getServerId());
            StreamParams streamParams = getStreamParams(server, file, 0, download);

            return server.getMediaInfo(file.getFileId(), streamParams);
        } catch (ServerTimeoutException e) {
            checkServerConnection(file.getServerId());
            throw e;
        } catch (ServerSocketException e) {
            checkServerConnection(file.getServerId());
            throw e;
        }
    }

    public ZumoFile info(ZumoIdentifiable file) throws RemoteServerException {
        return info(file, false);
    }

    public ZumoFile info(ZumoIdentifiable file, boolean includeAncestors) throws RemoteServerException {
        try {
            return getServerById(file.getServerId()).info(file.getFileId(), includeAncestors);
        } catch (ServerTimeoutException e) {
            checkServerConnection(file.getServerId());
            throw e;
        } catch (ServerSocketException e) {
            checkServerConnection(file.getServerId());
            throw e;
        }
    }

    public boolean getFile(CachedFile fileCache) throws IOException {
        return getFile(fileCache, null);
    }

    /**
     * Returns false without making any request when either the URI or the output file is null. It
     * also returns false for a status in DONT_RETRY_FAILURE_STATUSES, while any other status
     * outside ACCEPTABLE_STATUSES raises RemoteServerException carrying the code and the body
     * text. Data reaches outputFile only through the final rename, so outputFile never holds a
     * partial download, and the result is the outcome of that rename.
     */
    private boolean writeUriToFile(URI sourceUri, File outputFile, String serverId, OperationControl oc)
            throws IOException {
        File outputTmpFile = null;
        HttpRequestBase downloadRequest = null;
        HttpResponse response = null;
        InputStream instream = null;
        OutputStream outstream = null;
        boolean success = false;
        if (sourceUri != null && outputFile != null) {
            try {
                // Example: a download for /cache/a.jpg is written to /cache/a.jpg.download first.
                outputTmpFile = new File(outputFile.getAbsolutePath() + DOWNLOAD_EXTENSION);
                downloadRequest = new HttpGet(sourceUri);
                response = ServerAPI.getInstance().executeRequest(downloadRequest, null, null,
                        null, DOWNLOAD_READ_TIMEOUT);
                HttpEntity entity = response.getEntity();
                int statusCode = response.getStatusLine().getStatusCode();

                if (ServerAPI.DONT_RETRY_FAILURE_STATUSES.contains(statusCode)) {
                    return false;
                } else if (!ServerAPI.ACCEPTABLE_STATUSES.contains(statusCode)) {
                    String text = null;
                    if (entity != null) {
                        text = APIHelper.getResponseText(entity.getContent());
                    }
                    throw new RemoteServerException(String.format("Server returned failure: %s," +
                            " Text: %s", statusCode, text), statusCode);
                }

                instream = entity.getContent();

                File parentFolder = outputFile.getParentFile();
                // The cache folder may not exist yet, and without it the FileOutputStream below
                // would fail.
                if (!parentFolder.exists()) {
                    parentFolder.mkdirs();
                }

                // Buffers 100 * 1024 = 102400 bytes between disk writes.
                outstream = new BufferedOutputStream(new FileOutputStream(outputTmpFile),
                        100 * 1024);

                // The caller's OperationControl, which may be null, is handed to the copy loop.
                StreamUtils.copyStream(instream, outstream, oc, (long) 1e3);
                outstream.flush();

                // The streams are closed and nulled before the rename, so the finally block does
                // not close them a second time and the temp file is closed when it is renamed.
                outstream.close();
                outstream = null;

                instream.close();
                instream = null;

                // Nulling the request marks the transfer as complete. The finally block aborts
                // only a request that is still set, which happens after an exception or the early
                // return.
                downloadRequest = null;
                success = outputTmpFile.renameTo(outputFile);
            } catch (ServerTimeoutException e) {
                checkServerConnection(serverId);
                throw e;
            } catch (ServerSocketException e) {
                checkServerConnection(serverId);
                throw e;
            } finally {
                // finishResponse runs for every response obtained, including the early return for
                // a non-retry status and a thrown failure status.
                if (response != null) {
                    ServerAPI.getInstance().finishResponse(response);
                }

                if (downloadRequest != null) {
                    downloadRequest.abort();
                }

                if (outstream != null) {
                    outstream.close();
                }

                // After a successful rename the temp path no longer holds the data, so it is left
                // out of cleanup. On any failure a leftover partial .download file is deleted.
                if (success) {
                    outputTmpFile = null;
                }

                if (outputTmpFile != null && !outputTmpFile.equals(outputFile)
                        && outputTmpFile.exists()) {
                    outputTmpFile.delete();
                }
            }
        }
        return success;
    }
    /**
     * Downloads the resource of fileCache's type into the cache path and reports whether the file
     * landed there. A cache entry without a remote file gives false.
     */
    public boolean getFile(CachedFile fileCache, OperationControl oc) throws IOException {
        boolean success = false;

        ResourceType rType = fileCache.getType();

        RemoteFile file = fileCache.getRemoteFile();
        if (file == null) {
            return false;
        }

        VideoNode vn = null;
        CombinedAggregateNode cn = null;
        // A folder can be fetched only as the preview or thumbnail of the video node or combined
        // aggregate node it maps to, and the video node lookup wins when both exist. Any other
        // folder request throws UnsupportedOperationException before the lock is taken.
        if (file.isDir()) {
            if (rType == ResourceType.PREVIEW || rType == ResourceType.THUMBNAIL) {
                vn = VideoNode.getByFile(file);
                if (vn == null) {
                    cn = CombinedAggregateNode.getByFile(file);
                }
            }
            if (vn == null && cn == null) {
                throw new UnsupportedOperationException("We can only download files, File=" + file);
            }
        }

        // The lock on the remote file is held while the URI is built and during the whole
        // download. It is released in finally, even when writeUriToFile throws.
        FileLock lock = new FileLock(file);
        lock.acquire();
        try {
            URI sourceUri;

            if (vn != null) {
                // The cached URI is skipped because this call exists to fill the cache. secure and
                // download are both true, so a STREAM resource is requested with the download
                // formats and bitrates.
                sourceUri = getResourceURI(vn, rType, 0, false, true, true);
            } else if (cn != null) {
                sourceUri = getResourceURI(cn, rType, 0, false, true, true);
            } else {
                sourceUri = getResourceURI(file, rType, 0, false, true, true);
            }

            File outputFile = fileCache.getCachePath();
            success = writeUriToFile(sourceUri, outputFile, file.getServerId(), oc);
        } finally {
            lock.release();
        }

        return success;
    }

    /**
     * Unlike getResourceURI, this requests the thumbnail at the given height and width, and it
     * takes no FileLock.
     */
    public boolean getThumbnail(ZumoIdentifiable file, File outputFile, int height, int width)
            throws IOException {
        URI sourceUri = null;

        ZumoServer server = getServerById(file.getServerId());

        // -1 means the item is not a node, and only node objects replace it with their media id.
        // Example: a VideoNode whose isNode() is true and whose media id is 42 fetches
        // videoNodeThumbnailURI(42, ...), while one whose isNode() is false falls back to
        // thumbnailURI by file id.
        long videoNodeId = -1;
        long combinedAggregateNodeId = -1;

        if (file instanceof ZumoVideo && ((ZumoVideo) file).isNode()) {
            videoNodeId = ((ZumoVideo) file).getMediaId();
        } else if (file instanceof VideoNode && ((VideoNode) file).isNode()) {
            videoNodeId = ((VideoNode) file).getMediaId();
        } else if (file instanceof ZumoCombinedAggregate && ((ZumoCombinedAggregate) file).isNode()) {
            combinedAggregateNodeId = ((ZumoCombinedAggregate) file).getMediaId();
        } else if (file instanceof CombinedAggregateNode && ((CombinedAggregateNode) file).isNode()) {
            combinedAggregateNodeId = ((CombinedAggregateNode) file).getMediaId();
        }

        // A node whose media id is negative is handled like a plain file.
        if (videoNodeId >= 0) {
            sourceUri = server.videoNodeThumbnailURI(videoNodeId, height, width, true);
        } else if (combinedAggregateNodeId >= 0) {
            sourceUri = server.combinedAggregateNodeThumbnailURI(combinedAggregateNodeId, height, width, true);
        } else {
            sourceUri = server.thumbnailURI(file.getFileId(), height, width, true);
        }

        return writeUriToFile(sourceUri, outputFile, file.getServerId(), null);
    }

    /**
     * Returns a file URI for a resource that is already cached. It returns null when the file is
     * unknown, has no cache entry of this type, or is not cached. Along the way it reconciles the
     * RemoteFile's own cached flag with the cache entry.
     */
    private URI getCachedURI(ZumoIdentifiable file, ResourceType rType) {
        RemoteFile rFile = RemoteFile.getByFile(file);

        if (rFile != null) {
            CachedFile cFile = CachedFile.getForFileAndType(rFile, rType);

            if (cFile != null) {
                if (cFile.isCached()) {
                    // The cache entry reports cached data but the remote file's flag disagrees, so
                    // validateResourceCached settles the record before the path is handed out.
                    if (!rFile.isResourceCached(cFile.getType())) {
                        RemoteFile.validateResourceCached(cFile);
                    }

                    return URIHelper.createURI(cFile.getCachePath());
                } else {
                    // This is the reverse mismatch: the remote file claims the resource is cached
                    // while the entry says it is not.
                    if (rFile.isResourceCached(cFile.getType())) {
                        RemoteFile.validateResourceCached(cFile);
                    }
                }
            }
        }

        return null;
    }

    /**
     * Builds the URI for one resource type, trying the local cache first when useCachedURI is set.
     * Node objects resolve previews and thumbnails through their media id, DOWNLOAD always uses
     * the file id, and STREAM adds stream parameters built from seekPosition and download. Any
     * exception while building is logged and null is returned, as it is for a resource type that
     * the switch does not handle.
     */
    public URI getResourceURI(ZumoIdentifiable file, ResourceType type, int seekPosition,
                              boolean useCachedURI, boolean secure, boolean download) {
        URI resourceURI = null;

        if (useCachedURI) {
            resourceURI = getCachedURI(file, type);

            if (resourceURI != null) {
                return resourceURI;
            }
        }

        ZumoServer server = getServerById(file.getServerId());

        if (server != null) {
            long videoNodeId = -1;
            long combinedAggregateNodeId = -1;
            try {
                if (file instanceof ZumoVideo && ((ZumoVideo) file).isNode()) {
                    videoNodeId = ((ZumoVideo) file).getMediaId();
                } else if (file instanceof VideoNode && ((VideoNode) file).isNode()) {
                    videoNodeId = ((VideoNode) file).getMediaId();
                } else if (file instanceof ZumoCombinedAggregate && ((ZumoCombinedAggregate) file).isNode()) {
                    combinedAggregateNodeId = ((ZumoCombinedAggregate) file).getMediaId();
                } else if (file instanceof CombinedAggregateNode && ((CombinedAggregateNode) file).isNode()) {
                    combinedAggregateNodeId = ((CombinedAggregateNode) file).getMediaId();
                }


                switch (type) {
                    case PREVIEW:
                        if (videoNodeId >= 0) {
                            resourceURI = server.videoNodePreviewURI(videoNodeId, secure);
                        } else if (combinedAggregateNodeId >= 0) {
                            resourceURI = server.combinedAggregateNodePreviewURI(combinedAggregateNodeId, secure);
                        } else {
                            resourceURI = server.previewURI(file.getFileId(), secure);
                        }
                        break;
                    case DOWNLOAD:
                        resourceURI = server.downloadURI(file.getFileId(), secure);
                        break;
                    case STREAM:
                        // getStreamParams returns null when the file's category is unknown, and
                        // that null goes straight to streamURI.
                        StreamParams streamParams = getStreamParams(server, file, seekPosition, download);
                        resourceURI = server.streamURI(file.getFileId(), streamParams, secure);
                        break;
                    case THUMBNAIL:
                        if (videoNodeId >= 0) {
                            resourceURI = server.videoNodeThumbnailURI(videoNodeId, secure);
                        } else if (combinedAggregateNodeId >= 0) {
                            resourceURI = server.combinedAggregateNodeThumbnailURI(combinedAggregateNodeId, secure);
                        } else {
                            resourceURI = server.thumbnailURI(file.getFileId(), secure);
                        }
                        break;
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception getting " + type + " URI for fileID="
                        + file.getFileId() + ", server=" + server, e);
            }

        }

        return resourceURI;
    }

    /**
     * A server id missing from the registry counts as offline.
     */
    public boolean isServerOnline(String serverId) {
        LocalServer server = LocalServer.getByServerId(serverId);
        return ((server == null) ? false : server.getServerInfo().isOnline());
    }

    /**
     * Called after a timeout or socket error. It queues a LocalServerConnectionValidationTask only
     * when the server is registered and still marked online, and leaves an offline or unknown
     * server alone.
     */
    private void checkServerConnection(String serverId) {
        LocalServer server = LocalServer.getByServerId(serverId);

        if (server != null) {
            Log.d(TAG, "Checking server connection for server " + server);
            if (server.getServerInfo().isOnline()) {
                (new LocalServerConnectionValidationTask(server)).enqueue();
            }
        }
    }

    /**
     * Returns null when the server, the file or its category is missing. Otherwise formats, forced
     * transcoding and seek are set for any server, but bitrates and video sizes are chosen only
     * for an online server that is not the Zumo drive; in other cases those fields keep their
     * defaults.
     */
    private static StreamParams getStreamParams(ZumoServer server, ZumoIdentifiable file,
            int seekPosition, boolean download) {
        StreamParams streamParams = null;
        FileCategory category = getCategory(file);

        if ((server != null) && (file != null) && (category != null)) {
            streamParams = new StreamParams();

            streamParams.formats = download ? DOWNLOAD_FORMAT_LIST : STREAM_FORMAT_LIST;
            streamParams.forceTranscode = DebugSettings.shouldForceTranscode();
            streamParams.seek = seekPosition;

            if (!server.isZumoDrive() && server.isOnline()) {
                ConnectionType connectionType = server.getServerInfo().getOptimalConnection().getType();
                boolean onWifi = ZumoDroid.isConnectingOverWifi();

                switch (category) {
                    case Music:
                        // Music tiers, from highest: a download or LAN connection gets 256 with a
                        // max of 320, any Wi-Fi gets 192 with a max of 320, the high-quality
                        // setting gets 128 with a max of 160, and anything else gets 96 with a max
                        // of 128. Example: streaming over Wi-Fi through a RELAY connection yields
                        // bitrate 192 with a max of 320.
                        if (download || (connectionType == ConnectionType.LAN)) {
                            streamParams.maxBitrate = 320;
                            streamParams.bitrate = 256;
                        } else if (onWifi) {
                            streamParams.maxBitrate = 320;
                            streamParams.bitrate = 192;
                        } else if (UserSettings.highQualityAudio()) {
                            streamParams.maxBitrate = 160;
                            streamParams.bitrate = 128;
                        } else {
                            streamParams.maxBitrate = 128;
                            streamParams.bitrate = 96;
                        }
                        break;
                    case Video:
                        // Video sizes are fixed at 854x480, capped at 1280x720, whatever the
                        // bitrate tier.
                        streamParams.width = 854;
                        streamParams.height = 480;
                        streamParams.maxWidth = 1280;
                        streamParams.maxHeight = 720;
                        // Example: streaming on Wi-Fi over a RELAY connection skips the 768/768
                        // tier and gets bitrate 512 with a max of 768. Off Wi-Fi it drops to
                        // 320/320.
                        if (download || (connectionType == ConnectionType.LAN)) {
                            streamParams.maxBitrate = 2048;
                            streamParams.bitrate = 1024;
                        } else if (onWifi && (connectionType != ConnectionType.RELAY)) {
                            streamParams.maxBitrate = 768;
                            streamParams.bitrate = 768;
                        } else if (onWifi) {
                            streamParams.maxBitrate = 768;
                            streamParams.bitrate = 512;
                        } else {
                            streamParams.maxBitrate = 320;
                            streamParams.bitrate = 320;
                        }
                        // Streams add a video delay for a specific range of Flash versions.
                        final int flashVersion = DeviceUtils.getFlashVersionCode();
                        // Both bounds are exclusive: a version code of 103000000 gets the 400
                        // delay, 102000000 does not, and downloads never do.
                        if (!download && (flashVersion > 102000000 && flashVersion < 104000000)) {
                            streamParams.videoDelay = 400;
                        }
                        break;
                    // Other categories keep only the formats, seek and transcode settings.
                    default:
                        Log.w(TAG, "No valid bitrate configurations for FileCategory=" + category
                                + ", fileId=" + file.getFileId() + ", server=" + server);
                        break;
                }
            }
        }

        return streamParams;
    }

    /**
     * Song and video types are recognized by class first. Then ZumoFile and RemoteFile report
     * their own category, and anything else is resolved through RemoteFile.getByFile. A null or
     * unresolvable file gives null, which makes getStreamParams return null.
     */
    private static FileCategory getCategory(ZumoIdentifiable file) {
        FileCategory category = null;

        if ((file instanceof ZumoSong) || (file instanceof SongInfo)) {
            category = FileCategory.Music;
        } else if ((file instanceof ZumoVideo) || (file instanceof VideoNode)) {
            category = FileCategory.Video;
        } else if (file instanceof ZumoFile) {
            category = ((ZumoFile) file).getCategory();
        } else if (file instanceof RemoteFile) {
            category = ((RemoteFile) file).getCategory();
        } else if (file != null) {
            RemoteFile rFile = RemoteFile.getByFile(file);
            if (rFile != null) {
                category = rFile.getCategory();
            }
        }

        return category;
    }
}
