package com.elrador.droid.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elrador.api.ZumoIdentifiable;
import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.MediaInfo;
import com.elrador.api.parcelable.MusicSyncResults;
import com.elrador.api.parcelable.PhotoAlbumSyncResults;
import com.elrador.api.parcelable.PhotoSyncResults;
import com.elrador.api.parcelable.PlaylistSyncResults;
import com.elrador.api.parcelable.UpdateInfo;
import com.elrador.api.parcelable.VideoSyncResults;
import com.elrador.api.parcelable.ZumoCombinedAggregate;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.api.parcelable.ZumoPlaylist;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.app.RunnableManager;
import com.elrador.configuration.DebugSettings;
import com.elrador.configuration.UpdateSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.constants.FileCategory;
import com.elrador.constants.MusicPlayerError;
import com.elrador.constants.TransferNotificationType;
import com.elrador.constants.ZDConstants;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.AuthenticationManager;
import com.elrador.droid.managers.InitializationManager;
import com.elrador.droid.managers.MusicPlayerManager;
import com.elrador.droid.managers.MusicPlayerManager.MusicPlayerDelegate;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.utils.ThumbnailHelper;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerValidationException;
import com.elrador.file.CombinedAggregateNode;
import com.elrador.file.PhotoInfo;
import com.elrador.file.Playlist;
import com.elrador.file.RemoteFile;
import com.elrador.file.SongInfo;
import com.elrador.file.VideoNode;
import com.elrador.file.cache.ArbitraryThumbnail;
import com.elrador.file.cache.CachedFile;
import com.elrador.local.server.LocalServer;
import com.elrador.proxy.FileProxy;
import com.elrador.proxy.HTTPServer;
import com.elrador.proxy.VideoPlayer;
import com.elrador.remote.ServerAPI;
import com.elrador.remote.ServerAPI.HttpzSchemeDelegate;
import com.elrador.sync.AuthenticationSyncTask;
import com.elrador.sync.PushHandler;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;
import com.elrador.sync.SyncTask.SyncTaskListener;
import com.elrador.sync.TransferManager;
import com.elrador.sync.TransferManager.TransferManagerDelegate;
import com.elrador.sync.TransferManager.TransferRequestType;
import com.elrador.sync.TransferSyncTask;
import com.elrador.sync.TransferSyncTask.TransferListener;
import com.elrador.sync.files.DownloadSyncTask;
import com.elrador.sync.files.UploadSyncTask;
import com.elrador.sync.media.MusicSyncTask;
import com.elrador.sync.media.ThumbnailSyncTask;
import com.elrador.sync.server.LocalServerConnectionValidationTask;
import com.elrador.sync.server.LocalServerInfoSyncTask;
import com.elrador.utils.SafeRunnable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

/**
 * The binder returned from onBind is realZumoService; everything else in the class is bookkeeping
 * that decides when the service may stop and what runs while clients are present.
 */
public class ZumoService extends Service {
    private static final String TAG = ZumoService.class.getSimpleName();

    /**
     * 60000 ms is one minute: the grace period itemUnbound waits after the bound count reaches
     * zero before stopping the service, during which any new bind cancels the stop.
     */
    private static final long SHUTDOWN_TIMEOUT_MS = 60000L;

    /**
     * Built from the canonical class name plus a suffix, so both lock tags identify this service
     * in system lock listings; the Wi-Fi tag is reused each time the receiver below recreates the
     * lock.
     */
    private static final String WIFI_LOCK_TAG = ZumoService.class.getCanonicalName() + ".WifiLock";

    private static final String POWER_WAKE_LOCK_TAG = ZumoService.class.getCanonicalName() + ".PowerWakeLock";

    /**
     * Counts binds from onBind and onRebind plus named clients started with includeBind; it is
     * changed only in the synchronized itemBound and itemUnbound, and itemUnbound never lets it
     * drop below zero.
     */
    private int boundItems = 0;
    /**
     * Holds the delayed stop scheduled by itemUnbound when the count reaches zero; itemBound
     * cancels it and clears the field, so a client that binds within the grace period keeps the
     * service alive.
     */
    private Future<?> shutdownTask;
    /**
     * Maps a client name to whether it is currently started. Entries are never removed, only set
     * to false, so a name seen once stays in the map; the map is created in onCreate, so the
     * client methods rely on onCreate having run.
     */
    private Map<String, Boolean> clientStatus;
    /**
     * Created in onCreate without reference counting, so a single release undoes any number of
     * acquires made through acquireDeviceLocks.
     */
    private PowerManager.WakeLock powerWakeLock;
    /**
     * May be null when Wi-Fi was off at creation or after the receiver saw Wi-Fi disabled; every
     * read and replacement happens inside a block synchronized on WifiManager.WifiLock.class.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * Incoming IPC calls on this stub run on binder pool threads, so its methods may run
     * concurrently with each other and with the receivers below; most of them only look up a model
     * object by its ids and return its parcelable form.
     */
    private final IZumoService.Stub realZumoService = new IZumoService.Stub() {
        public boolean isAuthenticated() {
            return AuthenticationManager.getInstance().isAuthenticated();
        }

        // Set up once signed in and a home server is known, which the main screen waits for.
        public boolean isUserSetup() {
            return isAuthenticated() && !LocalServer.getLocalServers().isEmpty();
        }
        
        // Announces a sign-in state change to the whole app, carrying the user name and a
        // signed-in flag; signin and signup send true after success and signout sends false.
        private void sendSignInStatusBroadcast(String userName, boolean signedIn) {
            Intent broadcastIntent = new Intent("com.elrador.droid.status.SIGNIN_STATUS_CHANGED");
            broadcastIntent.putExtra("com.elrador.droid.status.userName", userName);
            broadcastIntent.putExtra("com.elrador.droid.status.signedIn", signedIn);
            ZumoDroid.getAppContext().sendBroadcast(broadcastIntent);
        }
        
        // Returns null on success and an error string otherwise: the sign-in failure resource text
        // when the manager returns false, the exception's message on a validation error, or the
        // literal "offline" when the server could not be reached.
        public String signin(String email, String password) throws RemoteException {
            String error = null;
            try {
                boolean result = AuthenticationManager.getInstance().signin(email, password);
                if (result) {
                    // On success the database components are initialized and the default transfer
                    // manager started before the broadcast, so the announcement goes out only
                    // after both steps have completed.
                    InitializationManager.initializeDBComponents(ZumoService.this);
                    TransferManager.getDefaultInstance().startup();
                    String userName = AuthenticationManager.getInstance().getCredentials().getUsername();
                    sendSignInStatusBroadcast(userName, true);
                } else {
                    error = getResources().getString(R.string.dialog_signin_failed_message);
                }
            } catch (ServerValidationException e) {
                Log.e(TAG, "Error validating the user credentials", e);
                error = e.getMessage();
            } catch (RemoteServerException e) {
                Log.w(TAG, "Failed to sign in", e);
                error = "offline";
            }
            return error;
        }
        
        // Follows the same result contract as signin: null on success, the sign-up failure
        // resource text on a false result, the validation message, or "offline" on a
        // RemoteServerException.
        public String signup(String name, String email, String password,
                String passwordConfirmation) throws RemoteException {
            String error = null;
            try {
                boolean result = AuthenticationManager.getInstance().signup(name, email, password, passwordConfirmation);
                if (result) {
                    InitializationManager.initializeDBComponents(ZumoService.this);
                    TransferManager.getDefaultInstance().startup();
                    String userName = AuthenticationManager.getInstance().getCredentials().getUsername();
                    sendSignInStatusBroadcast(userName, true);
                } else {
                    error = getResources().getString(R.string.intro_signup_failure);
                }
            } catch (ServerValidationException e) {
                Log.e(TAG, "Error validating the user credentials", e);
                error = e.getMessage();
            } catch (RemoteServerException e) {
                Log.w(TAG, "Failed to sign up", e);
                error = "offline";
            }
            return error;
        }
        
        public void signout() {
            // The user name is read before signing out and then carried by the signed-out
            // broadcast.
            String userName = AuthenticationManager.getInstance().getCredentials().getUsername();
            AuthenticationManager.getInstance().signout();
            // After the credentials are dropped, playback is stopped and every notification this
            // app posted is cancelled, including playback and transfer notifications.
            MusicPlayerManager.getInstance().stop();
            ZumoDroid.getNotificationManager().cancelAll();
            sendSignInStatusBroadcast(userName, false);
        }
        
        public ZumoFile getSuperRoot() {
            return RemoteFile.getSuperRoot().asZumoFile();
        }

        // RemoteFile takes the file id before the server id, the reverse of this method's
        // parameters; null is returned when the pair is unknown.
        public ZumoFile getFileById(String serverId, long fileId) {
            RemoteFile file = RemoteFile.getByFileId(fileId, serverId);
            return file == null ? null : file.asZumoFile();
        }
        
        public ZumoFile getParent(ZumoFile child) {
            // The child must resolve to a RemoteFile; a root with no parent yields null rather
            // than an error.
            RemoteFile file = RemoteFile.getByFile(child).getParent();
            return file == null ? null : file.asZumoFile();
        }
        
        public long getChildCount(ZumoFile file) {
            return RemoteFile.getByFile(file).getNumChildren();
        }
        
        // returnCurrent decides whether the cached children are returned now, and a non-null
        // delegate requests a refresh whose outcome arrives through the callback; asking for
        // neither is rejected with IllegalArgumentException.
        public List<ZumoFile> listWithUpdate(
                final ZumoFile file, boolean returnCurrent, 
                final IZumoServiceListCallback delegate)
                {
            if (!returnCurrent && delegate == null) {
                throw new IllegalArgumentException("List call wouldn't do anything");
            }

            // We asked for the files to be refreshed.
            if (delegate != null) {
                RemoteFile rFile = RemoteFile.getByFile(file);
                    
                // The listener lists the folder again when the update finishes, so the delegate
                // receives the refreshed children rather than the ones read here.
                SyncTaskListener listener = getListTaskListener(delegate, file);

                if (!rFile.updateIfNecessary(listener)) {
                    // No update was queued, so report the current list right away.
                    new Thread(
                            new Runnable() {
                                public void run() {
                                    try {
                                        // Runs on its own thread, so the callback may arrive
                                        // before or after this method returns; success is reported
                                        // as true because no update was attempted.
                                        delegate.onListDidFinish(file, list(file), true);
                                    } catch (RemoteException re) {
                                        Log.e(TAG, "Error executing callback: " + re.getMessage());
                                    }
                                }
                            }
                    ).start();
                }
            }

            // May be null even when returnCurrent is true, since list returns null for an unknown
            // file.
            return returnCurrent ? list(file) : null;
        }
        
        // Returns null when the file is unknown or has no child list, and an empty list when it
        // has no children. The user-download root is moved to the front when included and dropped
        // otherwise; for example sorted children [A, D, B] with D the download root give [D, A, B]
        // or [A, B].
        public List<ZumoFile> list(ZumoFile file) {
            RemoteFile rFile = RemoteFile.getByFile(file);
            List<RemoteFile> children = null;
            if (rFile != null)
                children = rFile.getSortedChildren();
            
            List<ZumoFile> fileChildren = null;
            if (children != null) {
                fileChildren = new ArrayList<ZumoFile>(children.size());
                
                for (RemoteFile child : children) {
                    ZumoFile zChild = child.asZumoFile();
                    if (child.isUserDownloadedRoot()) {
                        if (ZumoDroid.getInstance().includeDownloadRootInListCalls()) {
                            // Inserting at index 0 puts the download root ahead of the sorted
                            // children that were added before it.
                            fileChildren.add(0, zChild);
                        }
                    } else {
                        fileChildren.add(zChild);
                    }
                }
            }
            
            return fileChildren;
        }
        
        // Same shape and download-root handling as list, but the children come from
        // getChildrenOfType after the int is mapped to a file category, and their order is
        // whatever that call returns.
        public List<ZumoFile> listWithType(ZumoFile file, int type) {
            RemoteFile rFile = RemoteFile.getByFile(file);
            List<RemoteFile> children = null;
            if (rFile != null)
                children = rFile.getChildrenOfType(FileCategory.getFileType(type));
            
            List<ZumoFile> fileChildren = null;
            if (children != null) {
                fileChildren = new ArrayList<ZumoFile>(children.size());
                
                for (RemoteFile child : children) {
                    ZumoFile zChild = child.asZumoFile();
                    if (child.isUserDownloadedRoot()) {
                        if (ZumoDroid.getInstance().includeDownloadRootInListCalls()) {
                            fileChildren.add(0, zChild);
                        }
                    } else {
                        fileChildren.add(zChild);
                    }
                }
            }
            
            return fileChildren;
        }
        
        // Returns whether an update was queued, as listWithUpdate relies on; a null delegate
        // produces a null listener, so the update runs without any callback.
        public boolean updateFileIfNecessary(
                ZumoFile file, IZumoServiceCallback delegate) {
            RemoteFile rFile = RemoteFile.getByFile(file);
            return rFile.updateIfNecessary(getSyncTaskListener(delegate));
        }
        
        // Scans the cached child list for an exact, case-sensitive name match; a parent with no
        // child list counts as not containing the name, and the download root is considered only
        // when list includes it.
        private boolean exists(ZumoFile parent, String fileName) 
        throws RemoteServerException {
            List<ZumoFile> children = list(parent);
            if (children == null) {
                return false;
            }
            for (ZumoFile child : children) {
                if (child.getFileName().equals(fileName)) {
                    return true;
                }
            }
            return false;
        }
        
        public ZumoVideo getVideoSuperRoot() {
            return VideoNode.getSuperRoot().asZumoVideo();
        }
        
        public ZumoVideo getVideoNodeById(String serverId, long fileId) {
            // VideoNode also takes the file id before the server id.
            return VideoNode.getByFileId(fileId, serverId).asZumoVideo();
        }

        public ZumoVideo getVideoNodeParent(ZumoVideo video) {
            return VideoNode.getByFile(video).getParent().asZumoVideo();
        }
                
        // Mirrors list for the video tree: null for an unknown node, download root first when
        // included and omitted otherwise.
        public List<ZumoVideo> getVideoNodes(ZumoVideo node) {
            VideoNode vNode = VideoNode.getByFile(node);
            List<VideoNode> children = null;
            if (vNode != null)
                children = vNode.getSortedChildren();
            
            List<ZumoVideo> videoChildren = null;
            if (children != null) {
                videoChildren = new ArrayList<ZumoVideo>(children.size());
                
                for (VideoNode child : children) {
                    if (child.isUserDownloadedRoot()) {
                        if (ZumoDroid.getInstance().includeDownloadRootInListCalls()) {
                            videoChildren.add(0, child.asZumoVideo());
                        }
                    } else {
                        videoChildren.add(child.asZumoVideo());
                    }
                }
            }
            
            return videoChildren;
        }
        
        // Returns whether an update was queued; the delegate, if any, hears the outcome through
        // getSyncTaskListener.
        public boolean updateVideoIfNecessary(
                ZumoVideo video, IZumoServiceCallback delegate) {
            VideoNode vNode = VideoNode.getByFile(video);
            return vNode.updateIfNecessary(getSyncTaskListener(delegate));
        }
        
        // Differs from getHLSVideoStreamURI only in passing true as the fourth argument; seek and
        // secure pass straight through to the resource URI.
        public String getVideoStreamURI(ZumoFile video, int seek, boolean secure) {
            return ZumoManager.getInstance().getResourceURI(
                    video, ResourceType.STREAM, seek, true, secure, false).toString();
        }

        // The server's stream, whose media info named the HLS playlist format; a cached copy is
        // a plain file, so the cache is skipped.
        public String getHLSVideoStreamURI(ZumoFile video, int seek, boolean secure) {
            return ZumoManager.getInstance().getResourceURI(
                    video, ResourceType.STREAM, seek, false, secure, false).toString();
        }
        
        // Any exception from the lookup is swallowed, so callers must treat a null result as "no
        // media info available".
        public MediaInfo getMediaInfo(ZumoFile file, boolean isDownload) {
        	MediaInfo info = null;
        	try {
        		info = ZumoManager.getInstance().getMediaInfo(file, isDownload);
        	} catch (Exception e) {
        	}
        	
        	return info;
        }
        
        public void startMediaProxy() {
        	// Does nothing if the proxy server is already running, so repeated calls are harmless.
        	HTTPServer.getInstance().startIfNotRunning();
        }

        // The local file and the Flash player page, served by the media proxy.
        public String getFileProxyURI(String path) {
            return FileProxy.getProxyURI(new File(path)).toString();
        }

        // Wraps the given video URL in the player page URI served by the same HTTP server.
        public String getVideoPlayerProxyURI(String videoUrl) {
            return VideoPlayer.getPlayerURI(videoUrl).toString();
        }
        
        public ZumoCombinedAggregate getCombinedAggregateSuperRoot() {
            return CombinedAggregateNode.getSuperRoot().asZumoCombinedAggregate();
        }
        
        public ZumoCombinedAggregate getCombinedAggregateNodeById(String serverId, long fileId) {
            return CombinedAggregateNode.getByFileId(fileId, serverId).asZumoCombinedAggregate();
        }

        public ZumoCombinedAggregate getCombinedAggregateNodeParent(ZumoCombinedAggregate node) {
            return CombinedAggregateNode.getByFile(node).getParent().asZumoCombinedAggregate();
        }
                
        // Unlike list and getVideoNodes, no download-root filtering happens here; every sorted
        // child is converted in order, and an unknown node gives null.
        public List<ZumoCombinedAggregate> getCombinedAggregateNodes(ZumoCombinedAggregate node) {
            CombinedAggregateNode caNode = CombinedAggregateNode.getByFile(node);
            List<CombinedAggregateNode> children = null;
            if (caNode != null)
                children = caNode.getSortedChildren();
            
            List<ZumoCombinedAggregate> nodeChildren = null;
            if (children != null) {
                nodeChildren = new ArrayList<ZumoCombinedAggregate>(children.size());
                
                for (CombinedAggregateNode child : children) {
                    nodeChildren.add(child.asZumoCombinedAggregate());
                }
            }
            return nodeChildren;
        }
        
        // Returns whether an update was queued for the aggregate node.
        public boolean updateCombinedAggregateIfNecessary(
                ZumoCombinedAggregate node, IZumoServiceCallback delegate) {
            CombinedAggregateNode caNode = CombinedAggregateNode.getByFile(node);
            return caNode.updateIfNecessary(getSyncTaskListener(delegate));
        }

        // Returns null when no song exists for the pair; SongInfo again takes the file id first.
        public ZumoSong getSongById(String serverId, long fileId) {
            SongInfo song = SongInfo.getByFileId(fileId, serverId);
            return song != null ? song.asZumoSong() : null;
        }

        // Null entries from the batch lookup are skipped, so the result can be shorter than
        // fileIds and its positions need not match the requested ids.
        public List<ZumoSong> getSongsByIds(String serverId, long[] fileIds) {
            List<SongInfo> songInfos = SongInfo.getSongsByFileIds(serverId, fileIds);
            List<ZumoSong> songs = new ArrayList<ZumoSong>(songInfos.size());
            for (SongInfo song : songInfos) {
                if (song != null) {
                    songs.add(song.asZumoSong());
                }
            }
            return songs;
        }
        
        public ZumoSong getSongByFile(ZumoFile file) {
            SongInfo song = SongInfo.getByFile(file);
            return song != null ? song.asZumoSong() : null;
        }

        // limit and offset page through the matching songs; both filters and the downloaded flag
        // are passed unchanged to SongInfo.
        public List<ZumoSong> getSongs(String artist, String album, 
                boolean downloaded, int limit, int offset) {
            List<SongInfo> dbSongs = 
                SongInfo.getSongs(artist, album, downloaded, limit, offset);
            List<ZumoSong> songs = new ArrayList<ZumoSong>(dbSongs.size());
            for (SongInfo song : dbSongs) {
                songs.add(song.asZumoSong());
            }
            return songs;
        }
        
        public boolean hasAnySongsDownloaded(String artist, String album) {
            return SongInfo.hasAnySongsDownloaded(artist, album);
        }

        public boolean hasAllSongsDownloaded(String artist, String album) {
            return SongInfo.hasAllSongsDownloaded(artist, album);
        }

        // Returns the per-index counts SongInfo computes for the artist and album filter, used
        // together with the paged song lists.
        public long[] getSongCountsByTitleIndex(String artist, String album,
                boolean downloadedOnly) {
            return SongInfo.getSongCountsByTitleIndex(artist, album, downloadedOnly);
        }

        public List<String> getArtists(boolean downloaded) {
            return SongInfo.getArtists(downloaded);
        }
        
        // Each artist row comes back as a SongInfo and is sent as a ZumoSong, paged by limit and
        // offset.
        public List<ZumoSong> getArtistInfos(boolean downloaded, int limit, int offset) {
            List<SongInfo> dbArtists = 
                SongInfo.getArtistInfos(downloaded, limit, offset);
            List<ZumoSong> artists = new ArrayList<ZumoSong>(dbArtists.size());
            for (SongInfo artist : dbArtists) {
                artists.add(artist.asZumoSong());
            }
            return artists;
        }

        public long[] getArtistCountsByTitleIndex(boolean downloadedOnly) {
            return SongInfo.getArtistCountsByTitleIndex(downloadedOnly);
        }
                
        public List<String> getAlbums(String artist, boolean downloaded) {
            return SongInfo.getAlbums(artist, downloaded);
        }

        // Album rows, like artist rows, travel as ZumoSong objects, paged by limit and offset.
        public List<ZumoSong> getAlbumInfos(String artist, boolean downloaded, int limit, int offset) {
            List<SongInfo> dbAlbums = 
                SongInfo.getAlbumInfos(artist, downloaded, limit, offset);
            List<ZumoSong> albums = new ArrayList<ZumoSong>(dbAlbums.size());
            for (SongInfo album : dbAlbums) {
                albums.add(album.asZumoSong());
            }
            return albums;
        }

        public long[] getAlbumCountsByTitleIndex(String artist, boolean downloadedOnly) {
            return SongInfo.getAlbumCountsByTitleIndex(artist, downloadedOnly);
        }

        // localOnly is passed as the downloaded flag of the three-argument SongInfo.getTotalSongs.
        public long getSongCount(String artist, String album, boolean localOnly) {
            return SongInfo.getTotalSongs(artist, album, localOnly);
        }
        
        public long getTotalSongs(boolean downloaded) {
            return SongInfo.getTotalSongs(downloaded);
        }
        
        public long getTotalSongDuration(boolean downloaded) {
            return SongInfo.getTotalDuration(downloaded);
        }
        
        public long getTotalArtists(boolean downloaded) {
            return SongInfo.getTotalArtists(downloaded);
        }
        
        public long getTotalAlbums(String artist, boolean downloaded) {
            return SongInfo.getTotalAlbums(artist, downloaded);
        }
        
        // Songs always stream from position 0 and pass true as the fourth argument, as
        // getVideoStreamURI does.
        public String getSongStreamURI(ZumoSong song, boolean secure) {
            return ZumoManager.getInstance().getResourceURI(
                    song, ResourceType.STREAM, 0, true, secure, false).toString();
        }
        
        // Passes false as the first asZumoPlaylist argument where getPlaylistWithTracksById passes
        // true, and forwards localOnly to both the query and the conversion.
        public List<ZumoPlaylist> getPlaylists(boolean localOnly) {
            List<Playlist> playlists = Playlist.getPlaylists(localOnly);
            List<ZumoPlaylist> zPlaylists = new ArrayList<ZumoPlaylist>(playlists.size());
            for (Playlist playlist : playlists) {
                zPlaylists.add(playlist.asZumoPlaylist(false, localOnly));
            }
            return zPlaylists;
        }
        
        public ZumoPlaylist getPlaylistById(String serverId, long playlistId) {
            // Same as getPlaylistWithTracksById with localOnly false, so the first asZumoPlaylist
            // argument is true here as well.
            return getPlaylistWithTracksById(serverId, playlistId, false);
        }

        public ZumoPlaylist getPlaylistWithTracksById(
                String serverId, long playlistId, boolean localOnly) {
            return Playlist.getByServerId(serverId, playlistId).asZumoPlaylist(true, localOnly);
        }

        public List<ZumoSong> getPlaylistSongs(
                ZumoPlaylist playlist, boolean localOnly) {
            // The model playlist is looked up again from its server and playlist ids, so only
            // those two fields of the parcelable are used; null songs are skipped in the result.
            Playlist realPlaylist = Playlist.getByServerId(playlist.getServerId(), playlist.getPlaylistId());
            List<SongInfo> realSongs = realPlaylist.getSongs(localOnly);
            List<ZumoSong> zumoSongs = new ArrayList<ZumoSong>(realSongs.size());
            for (SongInfo song : realSongs) {
                if (song != null) {
                    zumoSongs.add(song.asZumoSong());
                }
            }
            return zumoSongs;
        }
        
        public ZumoPhoto getPhotoById(String serverId, long fileId) {
            return PhotoInfo.getByFileId(fileId, serverId).asZumoPhoto();
        }

        // Photos use the DOWNLOAD resource type with the last argument true, while the stream URIs
        // pass false there.
        public String getPhotoURI(ZumoPhoto photo, boolean secure) {
            return ZumoManager.getInstance().getResourceURI(
                    photo, ResourceType.DOWNLOAD, 0, true, secure, true).toString();
        }
        
        public boolean isMusicPlaying() {
            return MusicPlayerManager.getInstance().isPlaying();
        }
        
        public boolean isMusicPlayerActive() {
            return MusicPlayerManager.getInstance().isActive();
        }
        
        public void playMusic() {
            MusicPlayerManager.getInstance().start();
        }
        
        public void pauseMusic() {
            MusicPlayerManager.getInstance().pause();
        }
        
        public void stopMusic() {
            MusicPlayerManager.getInstance().stop();
        }

        public void clearSongNotification() {
            // Only the notification, foreground state, player client and pause timeout are
            // affected; the player itself keeps its state.
            if (musicDelegate != null) {
                musicDelegate.clearSongNotification();
            }
        }
        
        public ZumoSong playNextSong() {
            // Returns the song now playing, or null when the player had no next song to start.
            SongInfo song = MusicPlayerManager.getInstance().startNextSong();
            return song != null ? song.asZumoSong() : null;
        }

        public ZumoSong playPreviousSong() {
            SongInfo song = MusicPlayerManager.getInstance().startPreviousSong();
            return song != null ? song.asZumoSong() : null;
        }
                
        public void playSongs(String artist, String album, int selected, boolean localOnly, boolean shuffleAll) {
            // selected is the index of the first song to play within the artist and album
            // selection.
            MusicPlayerManager.getInstance().playSongs(artist, album, selected, localOnly, shuffleAll);
        }

        public void playPlaylist(ZumoPlaylist playlist, int selected, boolean localOnly, boolean shuffleAll) {
            // A null playlist is ignored; otherwise it is resolved to the model playlist by its
            // server and playlist ids.
            if (playlist != null) {
                Playlist realPlaylist = Playlist.getByServerId(playlist.getServerId(), playlist.getPlaylistId());
                MusicPlayerManager.getInstance().playSongs(realPlaylist, selected, localOnly, shuffleAll);
            }
        }
        
        public void playSongsFromFolder(
                long folderId, String serverId, long associatedSongId, boolean shuffle) {
            // A negative folder id is ignored. When associatedSongId is positive that song is
            // resolved and handed over as the starting song; with 0, as in folderId 12 and
            // associatedSongId 0, the song passed is null.
            if (folderId >= 0) {
                RemoteFile folder = RemoteFile.getByFileId(folderId, serverId);
                SongInfo song = null;
                if (associatedSongId > 0) {
                    RemoteFile file = RemoteFile.getByFileId(associatedSongId, serverId);
                    song = SongInfo.getByFile(file);
                }
                MusicPlayerManager.getInstance().playSongs(folder, song, shuffle);
            }
        }
        
        public void playSongsFromDownloadedFolder(String serverId, 
                long associatedSongId, boolean shuffle) {
            // Always plays from the user-download root; serverId is used only to resolve the
            // optional starting song.
            RemoteFile folder = RemoteFile.getUserDownloadedRoot();
            SongInfo song = null;
            if (associatedSongId > 0) {
                RemoteFile file = RemoteFile.getByFileId(associatedSongId, serverId);
                song = SongInfo.getByFile(file);
            }
            MusicPlayerManager.getInstance().playSongs(folder, song, shuffle);
        }
        
        public float getVolume() {
            return MusicPlayerManager.getInstance().getVolume();
        }
        
        public void setVolume(float left, float right) {
            MusicPlayerManager.getInstance().setVolume(left, right);
        }
        
        public void setMusicPlayerDelegate(IZumoServicePlayerCallback delegate) {
            // Only one player callback is kept, so the last client to call this replaces any
            // earlier one.
            musicDelegate.setCallbacks(delegate);
        }

        // Clears the callback only while it is still the given client's.
        public void removeMusicPlayerDelegate(IZumoServicePlayerCallback delegate) {
            musicDelegate.removeCallbacks(delegate);
        }
        
        public ZumoSong getCurrentSong() {
            SongInfo song = MusicPlayerManager.getInstance().getCurrentSong();
            return song != null ? song.asZumoSong() : null;
        }
        
        public ZumoSong getNextSongInQueue() {
            SongInfo song = MusicPlayerManager.getInstance().getNextSong();
            return song != null ? song.asZumoSong() : null;
        }

        public ZumoSong getPreviousSongInQueue() {
            SongInfo song = MusicPlayerManager.getInstance().getPreviousSong();
            return song != null ? song.asZumoSong() : null;
        }

        public boolean isMusicRandom() {
            return MusicPlayerManager.getInstance().isRandom();
        }
        
        public void setMusicRandom(boolean random) {
            MusicPlayerManager.getInstance().setRandom(random);
        }
        
        public boolean isMusicLooping() {
            return MusicPlayerManager.getInstance().isLooping();
        }
        
        public void setMusicLooping(boolean loop) {
            MusicPlayerManager.getInstance().setLooping(loop);
        }
        
        public int getSongDuration() {
            return MusicPlayerManager.getInstance().getDuration();
        }
        
        public int getSongBufferPercentage() {
            return MusicPlayerManager.getInstance().getBufferPercentage();
        }
        
        // The position is in milliseconds and passed straight to seekTo.
        public void setSongPosition(int msec) {
            MusicPlayerManager.getInstance().seekTo(msec);
        }
        
        public int getSongPosition() {
            return MusicPlayerManager.getInstance().getCurrentPosition();
        }

        public void downloadFile(
                ZumoFile file, boolean isUserRequest, 
                IZumoServiceDownloadCallback delegate) {
            // User requests and default requests are separate types; cancelFileDownload maps
            // isUserRequest the same way, so a cancel must pass the same flag as the original
            // request.
            TransferRequestType type = isUserRequest ? 
                    TransferRequestType.USER : TransferRequestType.DEFAULT;
            // The listener carries the server and file ids, so one callback can tell apart the
            // downloads it was attached to.
            TransferManager.getDefaultInstance().downloadFile(
                    file, type, getDownloadTaskListener(
                        delegate, file.getServerId(), file.getFileId()));
        }

        public void downloadFileWithProgress(
                ZumoFile file, boolean isUserRequest,
                IZumoServiceDownloadProgressCallback delegate) {
            TransferRequestType type = isUserRequest ? 
                    TransferRequestType.USER : TransferRequestType.DEFAULT;
            TransferManager.getDefaultInstance().downloadFile(
                    file, type, getDownloadProgressTaskListener(
                            delegate, file.getServerId(), file.getFileId()));
        }
        
        public void downloadFileList(
                List<ZumoFile> files, boolean isUserRequest, 
                IZumoServiceDownloadCallback delegate) {
            // Queues one download per file with the same delegate, which then receives one
            // callback per file, keyed by server and file id.
            for (ZumoFile file : files) {
                downloadFile(file, isUserRequest, delegate);
            }
        }

        public void cancelFileDownload(ZumoFile file, boolean isUserRequest) {
            TransferRequestType type = isUserRequest ? 
                    TransferRequestType.USER : TransferRequestType.DEFAULT;
            TransferManager.getDefaultInstance().cancelDownload(file, type, true);
        }
        
        public void downloadSong(
                ZumoSong song, IZumoServiceDownloadCallback delegate) {
            // Songs, videos and photos are always queued as USER requests, and their cancel
            // methods use the same type.
            TransferManager.getDefaultInstance().downloadFile(song, TransferRequestType.USER, 
                    getDownloadTaskListener(
                            delegate, song.getServerId(), song.getFileId()));
        }
        
        public void downloadSongList(
                List<ZumoSong> songs, IZumoServiceDownloadCallback delegate) {
            for (ZumoSong song : songs) {
                downloadSong(song, delegate);
            }
        }

        public void cancelSongDownload(ZumoSong song) {
            TransferManager.getDefaultInstance().cancelDownload(song, TransferRequestType.USER, true);
        }

        public void downloadSongsGroup(String artist, String album, 
                IZumoServiceDownloadMusicGroupCallback delegate) {
            // The whole artist and album selection is one request, and its listener reports
            // success or cancellation with the artist and album names.
            TransferManager.getDefaultInstance().downloadArtistAndAlbum(
                    artist, album, getDownloadMusicGroupTaskListener(
                            delegate, artist, album));
        }
                
        public void downloadSongsByPlaylist(
                ZumoPlaylist playlist, IZumoServiceDownloadPlaylistCallback delegate) {
            // Identified by server id and playlist id, which the listener echoes back to the
            // delegate.
            TransferManager.getDefaultInstance().downloadPlaylist(
                    playlist.getServerId(), playlist.getPlaylistId(), 
                    getDownloadPlaylistTaskListener(
                            delegate, playlist.getServerId(), playlist.getPlaylistId()));
        }
        
        public void downloadVideo(
                ZumoVideo video, IZumoServiceDownloadCallback delegate) {
            TransferManager.getDefaultInstance().downloadFile(video, TransferRequestType.USER, 
                    getDownloadTaskListener(
                            delegate, video.getServerId(), video.getFileId()));
        }
        
        public void downloadVideoList(
                List<ZumoVideo> videos, IZumoServiceDownloadCallback delegate) {
            for (ZumoVideo video : videos) {
                downloadVideo(video, delegate);
            }
        }

        public void cancelVideoDownload(ZumoVideo video) {
            TransferManager.getDefaultInstance().cancelDownload(video, TransferRequestType.USER, true);            
        }

        public void downloadPhoto(
                ZumoPhoto photo, IZumoServiceDownloadCallback delegate) {
            TransferManager.getDefaultInstance().downloadFile(photo, TransferRequestType.USER, 
                    getDownloadTaskListener(
                            delegate, photo.getServerId(), photo.getFileId()));
        }

        public void downloadPhotoList(
                List<ZumoPhoto> photos, IZumoServiceDownloadCallback delegate) {
            for (ZumoPhoto photo : photos) {
                downloadPhoto(photo, delegate);
            }
        }
        
        public void cancelPhotoDownload(ZumoPhoto photo) {
            TransferManager.getDefaultInstance().cancelDownload(photo, TransferRequestType.USER, true);            
        }

        public boolean uploadFile(String path, ZumoFile parent,
                boolean overwrite, IZumoServiceUploadCallback delegate) {
            // Returns whether a file with the same name already existed in the parent; see
            // uploadFileReal.
            return uploadFileReal(path, parent, overwrite, 
                    getUploadTaskListener(delegate, parent, path));
        }
        
        public boolean uploadFileWithProgress(String path, ZumoFile parent,
                boolean overwrite, IZumoServiceUploadProgressCallback delegate) {
            return uploadFileReal(path, parent, overwrite, 
                    getUploadProgressTaskListener(delegate, parent, path));
        }
        
        // With a name match and overwrite false nothing is queued, the delegate is never called,
        // and true is returned. Otherwise the upload is queued and the result is whether the name
        // existed: for "a.jpg" present with overwrite true it is true, and for a new name false.
        private boolean uploadFileReal(String path, ZumoFile parent,
                boolean overwrite, SyncTaskListener delegate) {
            File file = new File(path);
            try {
                // The check uses the cached child list of the parent, not a fresh server listing.
                boolean exists = exists(parent, file.getName());
                if (exists && !overwrite) {
                    return true;
                } else {
                    TransferManager.getDefaultInstance().uploadFileToFolder(
                            file, parent, overwrite, delegate);
                    return exists;
                }
            } catch (RemoteServerException re) {
                Log.e(TAG, "Error determining whether file exists", re);
                throw new RuntimeException();
            }
        }

        public void cancelUpload(String path, ZumoFile parent) {
            // The upload is identified by the same file path and parent pair used to queue it.
            TransferManager.getDefaultInstance().cancelUploadToFolder(new File(path), parent, true);
        }
        
        public void deleteDownloadedFile(String serverId, long fileId) {
            // A negative file id or an unknown file leaves nothing to do. Otherwise every cached
            // file recorded under the file's local id is deleted, not only the downloaded copy.
            if (fileId >= 0) {
                RemoteFile rFile = RemoteFile.getByFileId(fileId, serverId);
                if (rFile != null) {
                    List<CachedFile> cachedFiles = CachedFile.getAllByClientId(rFile.getId());
                    for (CachedFile cachedFile : cachedFiles) {
                        cachedFile.delete();
                    }
                }
            }
        }

        public List<Uri> getExistingThumbnailsForCombinedAggregate(ZumoCombinedAggregate node) {
            // These helpers only report thumbnails already on disk and never queue a download.
            return ThumbnailHelper.getExistingThumbnailUris(node);
        }

        public List<Uri> getExistingThumbnailsForPhoto(ZumoPhoto photo) {
            return ThumbnailHelper.getExistingThumbnailUris(photo);
        }
        
        public List<Uri> getExistingThumbnailsForSong(ZumoSong song) {
            return ThumbnailHelper.getExistingThumbnailUris(song);
        }

        public List<Uri> getExistingThumbnailsForVideo(ZumoVideo video) {
            return ThumbnailHelper.getExistingThumbnailUris(video);
        }

        public List<Uri> getExistingThumbnailsForFile(ZumoFile file) {
            return ThumbnailHelper.getExistingThumbnailUris(file);
        }
        
        public void getFixedThumbnailForCombinedAggregate(
                ZumoCombinedAggregate node, boolean small, 
                IZumoServiceFixedThumbnailCallback delegate) {
            // small selects the THUMBNAIL resource and otherwise PREVIEW; the request is queued as
            // a UI transfer, and the listener then finds the cached file of the same type.
            ResourceType type = small ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
            TransferManager.getDefaultInstance().downloadFile(node, type, TransferRequestType.UI, 
                    getFixedThumbnailTaskListener(delegate, node, small));
        }

        public void getThumbnailForCombinedAggregate(
                ZumoCombinedAggregate node, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            // Note the order: this method takes height then width, but ThumbnailSyncTask takes
            // width then height.
            new ThumbnailSyncTask(node, width, height, 
                    getThumbnailTaskListener(delegate, node, height, width)).enqueue();
        }

        public void getThumbnailForCombinedAggregates(
                List<ZumoCombinedAggregate> nodes, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            // Each node gets its own thumbnail task sharing one delegate, which tells results
            // apart by server id, file id and size.
            for (ZumoCombinedAggregate node : nodes) {
                getThumbnailForCombinedAggregate(node, height, width, delegate);
            }
        }

        public void getFixedThumbnailForPhoto(
                ZumoPhoto photo, boolean small, 
                IZumoServiceFixedThumbnailCallback delegate) {
            ResourceType type = small ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
            TransferManager.getDefaultInstance().downloadFile(photo, type, TransferRequestType.UI, 
                    getFixedThumbnailTaskListener(delegate, photo, small));
        }
        
        public void getThumbnailForPhoto(
                ZumoPhoto photo, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            new ThumbnailSyncTask(photo, width, height, 
                    getThumbnailTaskListener(delegate, photo, height, width)).enqueue();
        }

        public void getThumbnailForPhotos(
                List<ZumoPhoto> photos, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            for (ZumoPhoto photo : photos) {
                getThumbnailForPhoto(photo, height, width, delegate);
            }
        }
        
        public void getFixedThumbnailForSong(
                ZumoSong song, boolean small,
                IZumoServiceFixedThumbnailCallback delegate) {
            // Song art comes from an album-art task rather than a transfer; the fixed-thumbnail
            // listener accepts either a transfer task or a thumbnail task.
            SyncTask artSync = ThumbnailHelper.getAlbumArtSyncTask(
                    song, small, getFixedThumbnailTaskListener(delegate, song, small));
            artSync.enqueue();
        }
        
        public void getThumbnailForSong(
                ZumoSong song, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            new ThumbnailSyncTask(song, width, height, 
                    getThumbnailTaskListener(delegate, song, height, width)).enqueue();
        }

        public void getThumbnailForSongs(
                List<ZumoSong> songs, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            for (ZumoSong song : songs) {
                getThumbnailForSong(song, height, width, delegate);
            }
        }

        public void getFixedThumbnailForVideo(
                ZumoVideo video, boolean small,
                IZumoServiceFixedThumbnailCallback delegate) {
            ResourceType type = small ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
            TransferManager.getDefaultInstance().downloadFile(video, type, TransferRequestType.UI, 
                    getFixedThumbnailTaskListener(delegate, video, small));
        }
        
        public void getThumbnailForVideo(
                ZumoVideo video, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            new ThumbnailSyncTask(video, width, height, 
                    getThumbnailTaskListener(delegate, video, height, width)).enqueue();
        }

        public void getThumbnailForVideos(
                List<ZumoVideo> videos, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            for (ZumoVideo video : videos) {
                getThumbnailForVideo(video, height, width, delegate);
            }
        }

        public void getFixedThumbnailForFile(
                ZumoFile file, boolean small,
                IZumoServiceFixedThumbnailCallback delegate) {
            ResourceType type = small ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
            TransferManager.getDefaultInstance().downloadFile(file, type, TransferRequestType.UI, 
                    getFixedThumbnailTaskListener(delegate, file, small));
        }
        
        public void getThumbnailForFile(
                ZumoFile file, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            new ThumbnailSyncTask(file, width, height, 
                    getThumbnailTaskListener(delegate, file, height, width)).enqueue();
        }

        public void getThumbnailForFiles(
                List<ZumoFile> files, int height, int width,
                IZumoServiceThumbnailCallback delegate) {
            for (ZumoFile file : files) {
                getThumbnailForFile(file, height, width, delegate);
            }
        }

        public void cancelFixedThumbnailForCombinedAggregate(
                ZumoCombinedAggregate node, boolean small) {
            // The cancel needs the same small flag as the request, since it selects the resource
            // type of the UI transfer being cancelled.
            ResourceType type = small ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
            TransferManager.getDefaultInstance().cancelDownload(node, type, TransferRequestType.UI, true);
        }
        
        public void cancelFixedThumbnailForPhoto(
                ZumoPhoto photo, boolean small) {
            ResourceType type = small ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
            TransferManager.getDefaultInstance().cancelDownload(photo, type, TransferRequestType.UI, true);
        }
        
        public void cancelFixedThumbnailForSong(
                ZumoSong song, boolean small)  {
            // A new album-art task for the same song and size is passed to cancel, so cancelling
            // depends on SyncManager matching it to the queued task.
            SyncTask artSync = ThumbnailHelper.getAlbumArtSyncTask(song, small);
            SyncManager.getInstance().cancel(artSync, true);
        }
        
        public void cancelFixedThumbnailForVideo(
                ZumoVideo video, boolean small)  {
            ResourceType type = small ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
            TransferManager.getDefaultInstance().cancelDownload(video, type, TransferRequestType.UI, true);
        }
        
        public void cancelFixedThumbnailForFile(
                ZumoFile file, boolean small)  {
            ResourceType type = small ? ResourceType.THUMBNAIL : ResourceType.PREVIEW;
            TransferManager.getDefaultInstance().cancelDownload(file, type, TransferRequestType.UI, true);
        }

        public void cancelThumbnailForCombinedAggregate(
                ZumoCombinedAggregate node, int height, int width) {
            // Built without a listener and with width before height, matching how
            // getThumbnailForCombinedAggregate built the queued task.
            SyncTask nodeSync = new ThumbnailSyncTask(node, width, height);
            SyncManager.getInstance().cancel(nodeSync, true);
        }
        
        public void cancelThumbnailForPhoto(
                ZumoPhoto photo, int height, int width) {
            SyncTask photoSync = new ThumbnailSyncTask(photo, width, height);
            SyncManager.getInstance().cancel(photoSync, true);
        }
        
        public void cancelThumbnailForSong(
                ZumoSong song, int height, int width)  {
            SyncTask songSync = new ThumbnailSyncTask(song, width, height);
            SyncManager.getInstance().cancel(songSync, true);
        }
        
        public void cancelThumbnailForVideo(
                ZumoVideo video, int height, int width)  {
            SyncTask videoSync = new ThumbnailSyncTask(video, width, height);
            SyncManager.getInstance().cancel(videoSync, true);
        }
        
        public void cancelThumbnailForFile(
                ZumoFile file, int height, int width)  {
            SyncTask fileSync = new ThumbnailSyncTask(file, width, height);
            SyncManager.getInstance().cancel(fileSync, true);
        }
        
        public List<ZumoTransferItem> getTransferItems(boolean complete) {
            // complete selects finished or still-pending user transfers.
            return TransferManager.getDefaultInstance().getUserTransfers(complete);
        }
        
        public void cancelTransfer(ZumoTransferItem item) {
            TransferManager.getDefaultInstance().cancel(item);
        }
        
        // Keyed by the callback's binder, the same object on each call from one client.
        public void registerGlobalTransferCallback(IZumoServiceTransferCallback callback) {
            TransferManager.getDefaultInstance().registerGlobalListener(callback.asBinder().toString(), callback);
        }
        
        public void removeGlobalTransferCallback(IZumoServiceTransferCallback callback) {
            // Uses the same binder-string key as registration, so removal works only for the
            // client that registered.
            TransferManager.getDefaultInstance().removeGlobalListener(callback.asBinder().toString());            
        }
        
        public ZumoTransferItem retryTransfer(ZumoTransferItem item) {
            // Returns the item describing the restarted transfer.
            return TransferManager.getDefaultInstance().restartTransfer(item);            
        }
        
        public void removeCompletedTransfer(ZumoTransferItem item) {
            TransferManager.getDefaultInstance().removeCompletedTransfer(item);
        }
        
        public void clearCompletedTransfers() {
            TransferManager.getDefaultInstance().clearCompletedTransfers();
        }
        
        public boolean isMusicSyncTaskDoingWork() {
            return MusicSyncTask.isDoingWork();
        }
        
        public List<LocalServerStatus> getLocalServerInfo() {
            // One status per known local server; the list is empty when none is known.
            List<LocalServerStatus> statuses = new ArrayList<LocalServerStatus>();
            for (LocalServer server : LocalServer.getLocalServers()) {
                statuses.add(server.getServerInfo().asParcelable());
            }
            return statuses;
        }
                
        // Changes are paged by modification time, a starting offset and a batch size; a server
        // error is logged and returned as null.
        public MusicSyncResults getChangedSongs(String serverId, long modTime, long starting, int batchSize) {
            try {
                return ZumoManager.getInstance().getChangedSongs(
                        serverId, modTime, starting, batchSize);
            } catch (RemoteServerException rse) {
                Log.e(TAG, "Error retrieving changed songs", rse);
                return null;
            }
        }
        
        public VideoSyncResults getChangedVideos(String serverId, long modTime, long starting, int batchSize) {
            try {
                return ZumoManager.getInstance().getChangedVideos(
                        serverId, modTime, starting, batchSize);
            } catch (RemoteServerException rse) {
                Log.e(TAG, "Error retrieving changed videos", rse);
                return null;
            }
        }
        
        public PhotoSyncResults getChangedPhotos(String serverId, long modTime, long starting, int batchSize) {
            try {
                return ZumoManager.getInstance().getChangedPhotos(
                        serverId, modTime, starting, batchSize);
            } catch (RemoteServerException rse) {
                Log.e(TAG, "Error retrieving changed photos", rse);
                return null;
            }
        }

        public PlaylistSyncResults getChangedPlaylists(String serverId, long modTime, long starting, int batchSize) {
            try {
                return ZumoManager.getInstance().getChangedPlaylists(
                        serverId, modTime, starting, batchSize);
            } catch (RemoteServerException rse) {
                Log.e(TAG, "Error retrieving changed photos", rse);
                return null;
            }
        }

        public PhotoAlbumSyncResults getChangedPhotoAlbums(String serverId, long modTime, long starting, int batchSize) {
            try {
                return ZumoManager.getInstance().getChangedPhotoAlbums(
                        serverId, modTime, starting, batchSize);
            } catch (RemoteServerException rse) {
                Log.e(TAG, "Error retreiving changed photo albums", rse);
                return null;
            }
        }

        public void refreshConnections() {
            // Always queues a new info sync, unlike clientStarted, which uses enqueueIfNecessary.
            new LocalServerInfoSyncTask().enqueue();
        }
        
        public void clientStopped(String name) {
            // Binder clients pass false, since their connection was already counted by onBind;
            // these calls only flip the client's started flag and its side effects.
            ZumoService.this.clientStopped(name, false);
        }

        public void clientStarted(String name) {
            ZumoService.this.clientStarted(name, false);
        }
        
        public UpdateInfo getClientUpdateInfo() {
            return UpdateSettings.getUpdateInfo();
        }
    };
    
    /**
     * A null delegate gives a null listener, so the task runs without callbacks; if the client has
     * gone away the RemoteException is logged and the task is unaffected.
     */
    private SyncTaskListener getSyncTaskListener(final IZumoServiceCallback delegate) {
        return delegate == null ? null : new SyncTaskListener() {                
            public void onTaskDidFinish(SyncTask task, boolean success) {
                try {
                    delegate.onTaskDidFinish(success);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
            
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    delegate.onTaskWasCancelled();
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
        };
    }
    
    /**
     * On finish it lists the folder again through the stub, so the client gets the children after
     * the update; a null file is reported as null folder and null list.
     */
    private SyncTaskListener getListTaskListener(
            final IZumoServiceListCallback delegate, final ZumoFile file) {
        return delegate == null ? null : new SyncTaskListener() {
            public void onTaskDidFinish(SyncTask task, boolean success) {
                try {
                    if (file != null) {
                        List<ZumoFile> children = realZumoService.list(file);
                        delegate.onListDidFinish(file, children, success);
                    } else {
                        delegate.onListDidFinish(null, null, success);
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
            
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    if (file != null) {
                        delegate.onListWasCancelled(file);
                    } else {
                        delegate.onListWasCancelled(null);
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
        };
    }

    /**
     * Builds the URI only for a successful task: for a transfer, the cached file of the matching
     * type whose path exists; for a thumbnail task, the cached thumbnail. Otherwise the delegate
     * gets null, with the ids, or null and -1 when no file was given.
     */
    private SyncTaskListener getFixedThumbnailTaskListener(
            final IZumoServiceFixedThumbnailCallback delegate, 
            final ZumoIdentifiable file, final boolean small) {
        return delegate == null ? null : new SyncTaskListener() {
            public void onTaskDidFinish(SyncTask task, boolean success) {
                Uri result = null;
                if (success) {
                    if (task instanceof TransferSyncTask) {
                        RemoteFile rFile = ((TransferSyncTask) task).getRemoteFile();
                        ResourceType type = small ? 
                                ResourceType.THUMBNAIL : ResourceType.PREVIEW;
                        if (rFile != null) {
                            // The cache lookup uses the same THUMBNAIL or PREVIEW type chosen when
                            // the request was queued, so small must match on both sides.
                            CachedFile cFile = CachedFile.getForFileAndType(rFile, type);
                            if (cFile != null) {
                                File path = cFile.getCachePath();
                                if (path != null && path.exists()) {
                                    result = Uri.fromFile(path);
                                }
                            }
                        }
                    } else if (task instanceof ThumbnailSyncTask) {
                        ArbitraryThumbnail thumb = 
                            ((ThumbnailSyncTask) task).getThumbnail();
                        if (thumb.isCached()) {
                            result = thumb.getThumbUri();
                        }
                    }
                }
                
                try {
                    if (file != null) {
                        delegate.onThumbnailDidFinish(file.getServerId(), file.getFileId(), small, result);
                    } else {
                        delegate.onThumbnailDidFinish(null, -1, small, result);
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
            
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    if (file != null) {
                        delegate.onThumbnailCancelled(
                                file.getServerId(), file.getFileId(), small);
                    } else {
                        delegate.onThumbnailCancelled(null, -1, small);
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
        };
    }
    
    /**
     * Any task that is not a ThumbnailSyncTask, a failed task or an uncached thumbnail yields a
     * null URI; height and width are echoed back so the client can match the result to its
     * request.
     */
    private SyncTaskListener getThumbnailTaskListener(
            final IZumoServiceThumbnailCallback delegate, 
            final ZumoIdentifiable file, final int height, final int width) {
        return delegate == null ? null : new SyncTaskListener() {            
            public void onTaskDidFinish(SyncTask task, boolean success) {
                ArbitraryThumbnail thumbnail = null;
                if (task instanceof ThumbnailSyncTask) {
                    thumbnail = ((ThumbnailSyncTask) task).getThumbnail();
                }
                Uri result = null;
                if (success && thumbnail != null) {
                    if (thumbnail.isCached()) {
                        result = thumbnail.getThumbUri();
                    }
                }
                
                try {
                    if (file != null) {
                        delegate.onThumbnailDidFinish(
                                file.getServerId(), file.getFileId(), height, width, result);
                    } else {
                        delegate.onThumbnailDidFinish(null, -1, height, width, result);
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
            
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    if (file != null) {
                        delegate.onThumbnailCancelled(
                                file.getServerId(), file.getFileId(), height, width);
                    } else {
                        delegate.onThumbnailCancelled(null, -1, height, width);
                    }
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
        };
    }

    /**
     * Only forwards the outcome, with the artist and album the request was made for.
     */
    private SyncTaskListener getDownloadMusicGroupTaskListener(
            final IZumoServiceDownloadMusicGroupCallback delegate, 
            final String artist, final String album) {
        return delegate == null ? null : new SyncTaskListener() {                
            public void onTaskDidFinish(SyncTask task, boolean success) {
                try {
                    delegate.onDownloadDidFinish(success, artist, album);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
            
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    delegate.onDownloadWasCancelled(artist, album);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
        };
    }

    /**
     * Forwards the outcome with the server and playlist ids the request was made for.
     */
    private SyncTaskListener getDownloadPlaylistTaskListener(
            final IZumoServiceDownloadPlaylistCallback delegate, 
            final String serverId, final long playlistId) {
        return delegate == null ? null : new SyncTaskListener() {                
            public void onTaskDidFinish(SyncTask task, boolean success) {
                try {
                    delegate.onDownloadDidFinish(success, serverId, playlistId);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
            
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    delegate.onDownloadWasCancelled(serverId, playlistId);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
        };
    }

    /**
     * Only DownloadSyncTask completions are reported; any other finished task is ignored. A failed
     * download is reported with a null URI, and a cancel is reported for any task.
     */
    private SyncTaskListener getDownloadTaskListener(
            final IZumoServiceDownloadCallback delegate, final String serverId, final long fileId) {
        return delegate == null ? null : new SyncTaskListener() {                
            public void onTaskDidFinish(SyncTask task, boolean success) {
                if (task instanceof DownloadSyncTask) {
                    Uri uri = null;
                    if (success) {
                        uri = ((DownloadSyncTask) task).getDownloadUri();
                    }
                    try {
                        delegate.onDownloadDidFinish(serverId, fileId, uri);
                    } catch (RemoteException e) {
                        Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                    }
                }
            }
            
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    delegate.onDownloadWasCancelled(serverId, fileId);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
        };
    }
    
    /**
     * Same completion and cancel behavior as getDownloadTaskListener; as a TransferListener it
     * also forwards byte counts, and the begin notice is ignored.
     */
    private SyncTaskListener getDownloadProgressTaskListener(
            final IZumoServiceDownloadProgressCallback delegate, 
            final String serverId, final long fileId) {
        return delegate == null ? null : new TransferListener() {                
            public void onTransferWillBegin(TransferSyncTask task) {
            }

            public void onTaskDidFinish(SyncTask task, boolean success) {
                if (task instanceof DownloadSyncTask) {
                    Uri uri = null;
                    if (success) {
                        uri = ((DownloadSyncTask) task).getDownloadUri();
                    }
                    try {
                        delegate.onDownloadDidFinish(serverId, fileId, uri);
                    } catch (RemoteException e) {
                        Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                    }
                }
            }
            
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    delegate.onDownloadWasCancelled(serverId, fileId);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
        
            public void onTransferUpdated(TransferSyncTask task, 
                    long bytesTransferred, long totalBytes) {
                try {
                    delegate.onDownloadProgress(serverId, fileId, bytesTransferred, totalBytes);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
        };
    }
    
    /**
     * Expects the finished task to be an UploadSyncTask and reports its result under the local
     * path the upload was requested with.
     */
    private SyncTaskListener getUploadTaskListener(
            final IZumoServiceUploadCallback delegate, 
            final ZumoFile parent, final String path) {
        return delegate == null ? null : new SyncTaskListener() {                
            public void onTaskDidFinish(SyncTask task, boolean success) {
                try {
                    UploadSyncTask upTask = (UploadSyncTask) task;
                    delegate.onUploadDidFinish(path, upTask.getResult());
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
            
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    delegate.onUploadWasCancelled(path);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
        };
    }
    
    /**
     * Same completion and cancel handling as getUploadTaskListener, plus byte-count progress under
     * the same path.
     */
    private SyncTaskListener getUploadProgressTaskListener(
            final IZumoServiceUploadProgressCallback delegate, 
            final ZumoFile parent, final String path) {
        return delegate == null ? null : new TransferListener() {                
            public void onTransferWillBegin(TransferSyncTask task) {
            }

            public void onTaskDidFinish(SyncTask task, boolean success) {
                try {
                    UploadSyncTask upTask = (UploadSyncTask) task;
                    delegate.onUploadDidFinish(path, upTask.getResult());
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
            
            public void onTaskWasCancelled(SyncTask task) {
                try {
                    delegate.onUploadWasCancelled(path);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
        
            public void onTransferUpdated(TransferSyncTask task, 
                    long bytesTransferred, long totalBytes) {
                try {
                    delegate.onUploadProgress(path, bytesTransferred, totalBytes);
                } catch (RemoteException e) {
                    Log.w(TAG, "Failed to call delegate " + delegate + " for Task: " + task, e);
                }
            }
        };
    }
    
    /**
     * The started flag is read and set under the lock, but binding and startup run after it.
     * anyClientAlreadyConnected is taken before this client is marked, so startup runs only when
     * going from no started clients to one; a second start of the same name adds no bind.
     */
    public void clientStarted(String name, boolean includeBind) {
        Log.i(TAG, "Client started: " + name + ", IncludeBind=" + includeBind);
        boolean clientAlreadyConnected;
        boolean anyClientAlreadyConnected;
        synchronized (this) {
            // Read before the put below, so this client's own entry cannot make it true.
            anyClientAlreadyConnected = isClientConnected();
            Boolean tmp = clientStatus.get(name);
            if (tmp == null) {
                clientAlreadyConnected = false;
            } else {
                clientAlreadyConnected = tmp;
            }
            clientStatus.put(name, true);
        }
        
        // Count the client as a bound item the first time it connects.
        if (!clientAlreadyConnected && includeBind) {
            // Runs once per transition to started for this name, so it pairs with the single
            // itemUnbound in clientStopped.
            itemBound();
        }

        // If we weren't running before this, make sure the push handler is started up also.
        if (!anyClientAlreadyConnected) {
            // Example: the player starts with no other client started and this runs; a transfer
            // starting afterwards sees a started client and skips it.
            PushHandler.getHandler().startupAsync();
            LocalServerInfoSyncTask.enqueueIfNecessary();
            acquireDeviceLocks();
        }
    }
        
    /**
     * Synchronized as a whole. The client is marked stopped first, then the shared startup is
     * undone if no client remains started, and the bind is released only if this name was marked
     * started.
     */
    public synchronized void clientStopped(String name, boolean includeUnbind) {
        Log.i(TAG, "Client stopped: " + name + ", IncludeUnbind=" + includeUnbind);
        boolean clientAlreadyConnected;
        Boolean tmp = clientStatus.get(name);
        if (tmp == null) {
            clientAlreadyConnected = false;
        } else {
            clientAlreadyConnected = tmp;
        }
        clientStatus.put(name, false);

        // If this is the last client, shut down our push handler, as well.
        if (!isClientConnected()) {
            // Example: with the player and a transfer both started, stopping the transfer leaves
            // the player started and the locks held; stopping the player next reaches this branch.
            PushHandler.getHandler().shutdown();
            releaseDeviceLocks();
        }
        
        // We only unbind if the client was previously connected.
        if (clientAlreadyConnected && includeUnbind) {
            // A repeated stop for the same name finds it already false and does not unbind a
            // second time.
            itemUnbound();
        }
    }
        
    /**
     * An empty map, or one whose flags are all false, counts as no client connected.
     */
    public synchronized boolean isClientConnected() {
        boolean anyConnected = false;
        for (Boolean val : clientStatus.values()) {
            if (val) {
                anyConnected = true;
                break;
            }
        }
        return anyConnected;
    }
        
    /**
     * The platform calls onBind once per distinct intent and reuses the returned binder for later
     * binds with that intent, so the count tracks bound intents rather than every connection;
     * every client receives the same stub.
     */
    @Override
    public IBinder onBind(Intent intent)  {
        Log.d(TAG, "Item bound, " + intent);

        itemBound();
        
        return realZumoService;
    }

    @Override
    public void onRebind(Intent intent) {
        // Called instead of onBind because onUnbind returned true for this intent.
        Log.d(TAG, "Item re-bound, " + intent);
        
        // A rebind is not a new client, so only the bound item count is updated here.
        itemBound();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "Item unbound, " + intent);

        // Called by the platform when every client bound with this intent has unbound.
        itemUnbound();
        
        // If an item is rebound, we'll call onRebind which will do the same thing as itemBound().
        return true;
    }
    
    private synchronized void itemBound() {
        boundItems++;
        
        // If we were about to shutdown, stop that from happening.
        if (shutdownTask != null) {
            // cancel(false) does not interrupt a stop that is already running; that task rechecks
            // the count itself.
            shutdownTask.cancel(false);
            shutdownTask = null;
        }
    }
    
    /**
     * Example: with 2 bound items one unbind leaves 1 and schedules nothing; the next leaves 0 and
     * schedules the stop; a bind within 60 seconds raises the count to 1 and cancels it.
     */
    private synchronized void itemUnbound() {
        if (boundItems > 0) {
            boundItems--;
        }

        if (boundItems == 0) {        
            Log.d(TAG, "Setting up shutdown task");
            // Keep the service around for a little while before shutting down.
            shutdownTask = RunnableManager.getInstance().scheduleOneTimeTask(
                    new SafeRunnable() {
                        @Override
                        public void safeRun() {
                            // Checked again when the task runs, so a bind made after scheduling
                            // keeps the service running even if the cancel came too late.
                            if (boundItems == 0) {
                                Log.d(TAG, "Shutting down");
                                stopSelf();
                            }
                        }
                    }, 
                    SHUTDOWN_TIMEOUT_MS);
        }
    }    
    
    /**
     * Broadcasts whether the service is currently started.
     * 
     * @param status if the service is currently started
     */
    private void sendServiceStatusBroadcast(boolean status) {
        // Sent with true at the end of onCreate and false in onDestroy.
        Intent broadcastIntent = new Intent("com.elrador.droid.status.SERVICE_STATUS_CHANGED");        
        broadcastIntent.putExtra("com.elrador.droid.status.serviceStarted", status);
        ZumoDroid.getAppContext().sendBroadcast(broadcastIntent);
    }

    /**
     * Order matters: the httpz scheme and database come first, then the client map and locks, then
     * receivers, then the player delegate and transfer queue, then the authentication check, and
     * only then the started broadcast.
     */
    @Override
    public void onCreate(){
        super.onCreate();
        Log.d(TAG, "ZumoService created.");
        
        DebugSettings.potentiallyWaitForDebugger();

        setupHttpzConnection();
        
        InitializationManager.initializeDBComponents(getApplicationContext());
        
        clientStatus = new HashMap<String, Boolean>();
        
        // Create locks but don't acquire (they're acquired when the first client starts).
        powerWakeLock = ZumoDroid.getPowerManager().newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK, POWER_WAKE_LOCK_TAG);
        // Not reference counted, so the release in releaseDeviceLocks frees it however many times
        // acquireDeviceLocks ran.
        powerWakeLock.setReferenceCounted(false);
        // Created only if Wi-Fi is on now; otherwise the Wi-Fi receiver creates it when Wi-Fi is
        // enabled.
        if (ZumoDroid.isWifiEnabled()) {
            wifiLock = ZumoDroid.getWifiManager().createWifiLock(
                    WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG);
            wifiLock.setReferenceCounted(false);
        }
        
        registerReceiver(wifiChangedReceiver, new IntentFilter(
                WifiManager.WIFI_STATE_CHANGED_ACTION));
        registerReceiver(phoneStateChangedReceiver, new IntentFilter(
                TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // The same receiver is registered with three filters, and the single unregisterReceiver in
        // onDestroy removes all of them.
        registerReceiver(audioDeviceDisconnectionReceiver, new IntentFilter(
                BluetoothDevice.ACTION_ACL_DISCONNECTED));
        registerReceiver(audioDeviceDisconnectionReceiver, new IntentFilter(
                BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
        registerReceiver(audioDeviceDisconnectionReceiver, new IntentFilter(
                Intent.ACTION_HEADSET_PLUG));
        registerReceiver(connectionChangedReceiver, new IntentFilter(
                ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(serverStatusReceiver, new IntentFilter(
                "com.elrador.droid.status.ONLINE_STATUS_CHANGED"));

        // The player's delegate and the default transfer queue's service are set before the
        // queue starts (in setupQueue), so callbacks from a started queue have somewhere to go.
        // The queue registers its transfers with this service as a client and notifies through a
        // TransferNotification that opens the transfer list.
        MusicPlayerManager.getInstance().setDelegate(musicDelegate);
        TransferManager.setupQueue(this, null, TransferNotificationType.DEFAULT, PendingIntent.getActivity(
                this, 0, new Intent("com.elrador.droid.activities.ListTransfers"), 0), false);

        // Enqueue an authentication task; sign out if it fails.
        SyncTaskListener authListener = new SyncTaskListener() {
            public void onTaskWasCancelled(SyncTask task) {
            }
            
            // Only a failed check acts; cancellation is ignored. Signing out through the stub also
            // stops music, cancels notifications and broadcasts the change; if that throws, the
            // manager's signout is called directly.
            public void onTaskDidFinish(SyncTask task, boolean success) {
                if (!success) {
                    try {
                        realZumoService.signout();
                    } catch (RemoteException e) {
                        Log.e(TAG, "Failed to signout nicely...");
                        AuthenticationManager.getInstance().signout();
                    }
                }
            }
        };
        // The check runs asynchronously, so the started broadcast below goes out before its result
        // is known.
        AuthenticationSyncTask task = new AuthenticationSyncTask();
        task.addListener(authListener);
        task.enqueue();

        // Announce that the service has started.
        sendServiceStatusBroadcast(true);
    }
        
    @Override
    public void onDestroy(){
        Log.d(TAG, "ZumoService destroyed.");
        
        // The manager shuts down first, then the delegate's stop handling clears the notification,
        // leaves the foreground and marks the player client stopped.
        MusicPlayerManager.shutdown();
        if (musicDelegate != null) {
            musicDelegate.onPlaybackStopped(false);
        }
        
        // Each receiver registered in onCreate is unregistered before the stopped broadcast is
        // sent.
        unregisterReceiver(wifiChangedReceiver);
        unregisterReceiver(phoneStateChangedReceiver);
        unregisterReceiver(audioDeviceDisconnectionReceiver);
        unregisterReceiver(connectionChangedReceiver);
        unregisterReceiver(serverStatusReceiver);
                
        // Announce that the service has stopped.
        sendServiceStatusBroadcast(false);
        
        super.onDestroy();
    }

    /**
     * The wake lock is never replaced, so only the Wi-Fi lock needs the shared monitor that the
     * Wi-Fi receiver also holds while swapping or clearing the field.
     */
    private void acquireDeviceLocks() {
        powerWakeLock.acquire();
        synchronized (WifiManager.WifiLock.class) {
            if (wifiLock != null) {
                wifiLock.acquire();
            }
        }
    }
    
    /**
     * Mirrors acquireDeviceLocks; a null Wi-Fi lock is skipped.
     */
    private void releaseDeviceLocks() {
        powerWakeLock.release();
        synchronized (WifiManager.WifiLock.class) {
            if (wifiLock != null) {
                wifiLock.release();
            }
        }
    }
    
    /**
     * Registers the lookup used for httpz URLs: a host maps to every known server whose LAN or WAN
     * hosts contain it, compared case-insensitively, and a server id maps to that server's optimal
     * connection. Any exception during setup is logged and httpz stays unconfigured.
     */
    private void setupHttpzConnection() {
        try {
            ServerAPI.getInstance().configureHttpzScheme(
                    this, new HttpzSchemeDelegate() {
                        // A null host gives null and a host no server knows gives an empty set.
                        // Example: host "HostA" matching a LAN entry "hosta" of server S1 yields
                        // {S1}; the break adds each server at most once.
                        public Set<String> getServerIdsForHost(String host) {
                            if (host != null) {
                                Set<String> serverIds = new HashSet<String>();
                                Collection<LocalServer> localServers = LocalServer.getLocalServers();
                                for (LocalServer server : localServers) {
                                    Set<ConnectionInfo> httpzHosts = new HashSet<ConnectionInfo>();
                                    List<ConnectionInfo> lanHosts = server.getServerInfo().getLanHosts();
                                    List<ConnectionInfo> wanHosts = server.getServerInfo().getWanHosts();
                                    if (lanHosts != null) {
                                        httpzHosts.addAll(lanHosts);
                                    }
                                    if (wanHosts != null) {
                                        httpzHosts.addAll(wanHosts);
                                    }
                                    for (ConnectionInfo connection : httpzHosts) {
                                        if (host.equalsIgnoreCase(connection.getHost())) {
                                            serverIds.add(server.getServerInfo().getServerId());
                                            break;
                                        }
                                    }
                                }
                                return serverIds;
                            } else {
                                return null;
                            }
                        }
                        public ConnectionInfo getLocalServerConnectionInfo(String serverId) {
                            LocalServer server = LocalServer.getByServerId(serverId);
                            // Returns null for an unknown server id.
                            return server != null ? server.getServerInfo().getOptimalConnection() : null;
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "Failed to setup httpz", e);
        }
    }
    
    /**
     * Acts on the current Wi-Fi state read from the manager, not on the intent's extras; states
     * other than enabled and disabled are ignored.
     */
    private final BroadcastReceiver wifiChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver received wifi intent: " + intent);
            WifiManager wifiManager = ZumoDroid.getWifiManager();

            synchronized(WifiManager.WifiLock.class) {
                switch(wifiManager.getWifiState()) {
                // An old lock is released before a new unacquired one replaces it, all under the
                // same monitor acquireDeviceLocks uses.
                case WifiManager.WIFI_STATE_ENABLED:
                    // If it's re-enabled, re-create the Wifi lock.
                    if (wifiLock != null) {
                        wifiLock.release();
                        wifiLock = null;
                    }
                    wifiLock = wifiManager.createWifiLock(
                            WifiManager.WIFI_MODE_FULL, WIFI_LOCK_TAG);
                    wifiLock.setReferenceCounted(false);
                    break;
                // Releasing and clearing the field makes acquireDeviceLocks and releaseDeviceLocks
                // skip Wi-Fi until it is enabled again.
                case WifiManager.WIFI_STATE_DISABLED:
                    if (wifiLock != null) {
                        wifiLock.release();
                        wifiLock = null;
                    }
                    break;
                }
            }
        }
    };    
    
    /**
     * Bridges player events to one client callback, keeps a single reusable playback notification,
     * moves the service into and out of the foreground, and stops music if left idle past the
     * pause timeout.
     */
    private class ZumoServicePlayerDelegate implements MusicPlayerDelegate {
        private IZumoServicePlayerCallback callback;
        private Notification playbackNotification;
        /**
         * 600000 ms equals 10 × 60 × 1000, the delay before stopMusic after clearSongNotification
         * arms the timeout.
         */
        private final int PAUSE_TIMEOUT_MILLIS = 600000;

        /**
         * A Handler created without a looper binds to the thread that constructs the service, the
         * main thread; every message, whatever its what value, stops the music, and the code uses
         * what 0 throughout.
         */
        private final Handler pauseTimeoutHandler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    realZumoService.stopMusic();
                } catch (RemoteException e) {
                    Log.e(TAG, "Error invoking stopMusic on pause timeout.");
                } catch (Exception e) {
                    Log.e(TAG, "Serious error invoking stopMusic() on pause timeout.");
                }
            }
        };
        
        public void setCallbacks(IZumoServicePlayerCallback delegate) {
            this.callback = delegate;
        }

        public void removeCallbacks(IZumoServicePlayerCallback delegate) {
            // Compared through asBinder(), which gives the same object for the same client, so a
            // different client cannot clear another's callback.
            if (callback != null && callback.asBinder() == delegate.asBinder()) {
                this.callback = null;
            }
        }
              
        /**
         * With status S and a song titled T by artist A, the ticker is "S :: T", the content title
         * is the app name, " :: " and S, and the text is "A - T", or just T when the artist is
         * empty; with no song the ticker is S and the text is null.
         */
        private synchronized Notification createSongNotification(
                SongInfo song, String status) {
            String tickerText;
            if (song == null) {
                tickerText = status;
            } else {
                tickerText = new StringBuilder().append(
                        status).append(" :: ").append(song.getTitle()).toString();
            }
            
            String contentTitle = new StringBuilder().append(
                    getResources().getString(R.string.app_name)).append(
                            " :: ").append(status).toString();

            // Reuse the same notification, only updating its ticker text.
            if (playbackNotification == null) {
                // Created once, so its timestamp stays from the first playback event; later calls
                // only replace the ticker and content info.
                playbackNotification = new Notification(
                        R.drawable.status_icon, tickerText, System.currentTimeMillis());
            } else { 
                playbackNotification.tickerText = tickerText;
            }

            String contentText = null;
            if (song != null) {
               if (StringUtils.isEmpty(song.getArtist())) {
            	   contentText = song.getTitle();
               } else {
                   contentText = new StringBuilder().append(
                           song.getArtist()).append(" - ").append(song.getTitle()).toString(); 
               }
            }
        
            Intent notificationIntent = new Intent(
                    "com.elrador.droid.activities.PlaySongs");
            // Brings an existing playback screen to the front instead of stacking a new one.
            notificationIntent.setFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent contentIntent = PendingIntent.getActivity(
                    ZumoService.this, 0, notificationIntent, 0);

            playbackNotification.setLatestEventInfo(
                    ZumoDroid.getAppContext(), 
                    contentTitle, contentText, contentIntent);
            
            // Reassigned on every call, so the notification stays ongoing and cannot be swiped
            // away.
            playbackNotification.flags = Notification.FLAG_ONGOING_EVENT;
            return playbackNotification;
        }
        
        /**
         * The next createSongNotification builds a fresh notification with a new timestamp.
         */
        private synchronized void resetSongNotification() {
            playbackNotification = null;
        }
        
        /**
         * Cancels the notification, drops the cached notification, leaves the foreground state and
         * unregisters the player as a client, which may release its bound item. Last, it arms the
         * pause timeout, so music stops after ten minutes unless a song is selected or playback
         * starts again.
         */
        private synchronized void clearSongNotification() {
            ZumoDroid.getNotificationManager().cancel(ZDConstants.NOTIFICATION_PLAYBACK_TAG);
            resetSongNotification();
            stopForeground(true);
            clientStopped(MusicPlayerManager.class.getName(), true);
            pauseTimeoutHandler.sendEmptyMessageDelayed(0, PAUSE_TIMEOUT_MILLIS);
        }
        
        public void onSongSelected(SongInfo song) {
            // If a new song is selected, remove the pause timeout handler and just send the
            // notice on to the delegate.
            pauseTimeoutHandler.removeMessages(0);
            // Assumes a non-null song, since it is converted before the callback.
            try {
                if (callback != null) {
                    callback.onSongSelected(song.asZumoSong());
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error sending song selected notification, Song=" + song, e);
            }
        }
        
        /**
         * The playback notification id is shared by every playback update and by the cancel in
         * clearSongNotification.
         */
        public void onPlaybackStarted(SongInfo song) {
            // Start the foreground service
            ZumoDroid.getInstance().startForeground(
                    ZumoService.this, ZDConstants.NOTIFICATION_PLAYBACK_TAG, createSongNotification(
                            song, getResources().getString(R.string.now_playing)));

            // Register the music player as a client
            clientStarted(MusicPlayerManager.class.getName(), true);

            // Removed after the player is registered as a client, so a timeout armed by an earlier
            // clear cannot stop the new playback.
            pauseTimeoutHandler.removeMessages(0);
            try {
                if (callback != null) {
                    callback.onPlaybackStarted(song.asZumoSong());
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error sending playback started notification, Song=" + song, e);
            }
        }
        
        public void onPlaybackPaused(SongInfo song) {
            // When clearing on pause, clearSongNotification arms the timeout and the next line
            // removes it at once, so a pause never stops the music on a timer; otherwise the
            // notification is updated to the paused text.
            if (UserSettings.shouldClearNotificationOnPause()) {
                clearSongNotification();
                pauseTimeoutHandler.removeMessages(0);
            } else {
                ZumoDroid.getInstance().notify(
                        ZDConstants.NOTIFICATION_PLAYBACK_TAG, createSongNotification(
                                song, getResources().getString(R.string.now_paused)));
            }

            try {
                if (callback != null) {
                    callback.onPlaybackPaused(song.asZumoSong());
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error sending playback paused notification, Song=" + song, e);
            }
        }
        
        public void onPlaybackStopped(boolean willContinuePlayback) {
            // The timeout clearSongNotification armed is removed right away, since playback has
            // already stopped.
            clearSongNotification();
            pauseTimeoutHandler.removeMessages(0);

            try {
                if (callback != null) {
                    callback.onPlaybackStopped(willContinuePlayback);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Error sending playback stopped notification", e);
            }
        }
        
        public void onPlaybackError(SongInfo song, MusicPlayerError type, int what, int extra) {
            // A null error type is reported as UNKNOWN_ERROR.
            if (type == null) {
                type = MusicPlayerError.UNKNOWN_ERROR;
            }
            
            try {
                if (callback != null) {
                    ZumoSong zumoSong = null;
                    if (song != null) {
                        zumoSong = song.asZumoSong();
                    }
                    // The type travels as its ordinal, so clients map it back by enum order and
                    // reordering MusicPlayerError changes the values they see.
                    callback.onPlaybackError(zumoSong, type.ordinal(), what, extra);
                }
            } catch (Exception e) {
                Log.e(TAG, "Error sending playback error notification, Song=" + song + ", Type=" + type, e);
            }
        }        
    }
      
    private final BroadcastReceiver phoneStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver received phone state changed intent: " + intent);

            // Reads the current call state from the telephony manager; ringing and off-hook pause
            // playback, idle does nothing, and nothing resumes music after the call.
            switch (ZumoDroid.getTelephonyManager().getCallState()) {
            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK:
                try {
                    realZumoService.pauseMusic();
                } catch (RemoteException e) {
                    Log.e(TAG, "Error invoking pauseMusic() after incoming call detected.");
                } catch (Exception e) {
                    Log.e(TAG, "Serious error invoking pauseMusic() after incoming call detected.");
                }
                break;
            }
        }
    };
    
    private final BroadcastReceiver audioDeviceDisconnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver received audio device disconnected intent: " + intent);

            // Any Bluetooth link disconnect or disconnect request counts, as does a headset plug
            // event whose state extra is 0, meaning unplugged; music is paused only while the
            // player is active.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) ||
                    BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intent.getAction()) ||
                    (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) &&
                    intent.getIntExtra("state", 0) == 0)) {
                try {
                    if (realZumoService.isMusicPlayerActive()) {
                        realZumoService.pauseMusic();       
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Error invoking pauseMusic() after audio device disconnected.");
                } catch (Exception e) {
                    Log.e(TAG, "Serious error invoking pauseMusic() after audio device disconnected.");
                }
            }
        }
    };
    
    private final BroadcastReceiver connectionChangedReceiver =
        new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "BroadcastReceiver received connectivity changed intent: " + intent);

            // Nothing is done while signed out.
            if (!AuthenticationManager.getInstance().isAuthenticated()) {
                return;
            }
            
            NetworkInfo extraNetworkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            // A missing network info counts as disconnected. Every server is marked for first
            // discovery and each online server's optimal connection is flagged unconnectable
            // before the online-status broadcast.
            if (extraNetworkInfo == null || !extraNetworkInfo.isConnected()) {
                Collection<LocalServer> servers = LocalServer.getLocalServers();
                for (LocalServer server : servers) {
                    LocalServerInfo lsi = server.getServerInfo();
                    lsi.setFirstDiscovery(true);
                    if (lsi.isOnline()) {
                        lsi.getOptimalConnection().setConnectable(false);
                    }
                }

                // This service's serverStatusReceiver also receives it, so the player cache is
                // invalidated and the setup check runs again.
                Intent broadcastIntent = new Intent("com.elrador.droid.status.ONLINE_STATUS_CHANGED");
                ZumoDroid.getAppContext().sendBroadcast(broadcastIntent);
                
                // Any queued validation task is cancelled before a new one is queued, so only the
                // newest run reports the servers' state.
                SyncManager.getInstance().cancel(new LocalServerConnectionValidationTask(), true);
                // Run again to properly notify if the host is online
                new LocalServerConnectionValidationTask().enqueue();
            } else {
                // Connected, enqueue for improved connectability.
                new LocalServerInfoSyncTask().enqueue();
            }
        }
    };

    private final BroadcastReceiver serverStatusReceiver =
        new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on every online-status change, including the ones this service sends from the
            // connectivity receiver.
            MusicPlayerManager.getInstance().invalidateCache();
            // Tells a waiting main screen that a home server is now known.
            try {
                // Sent on each status change while signed in with a known server, so listeners may
                // receive it more than once.
                if (realZumoService.isUserSetup()) {
                    sendBroadcast(new Intent(ZumoDroid.getInstance().getSetupStatusCompleteNotification()));
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Unable to check the setup status", e);
            }
        }
    };

    /**
     * The single player delegate, handed to the music player manager in onCreate and used by the
     * stub's player and notification calls.
     */
    private final ZumoServicePlayerDelegate musicDelegate = new ZumoServicePlayerDelegate();

    /**
     * Transfer notifications use their own id, so they stay apart from playback's. The transfer
     * manager counts as a client named by its class, like the music player.
     */
    private final TransferManagerDelegate transferDelegate =
        new TransferManagerDelegate() {
            // Created on the first createOrUpdateNotification and dropped when a user transfer
            // finishes.
            private Notification transferNotification;
            
            private synchronized void resetTransferNotification() {
                transferNotification = null;
            }
            
            // The transfer client is registered first; the service enters the foreground only if a
            // notification already exists.
            public void onUserTransferStarted() {
                clientStarted(TransferManager.class.getName(), true);
                if (transferNotification != null) {
                    ZumoDroid.getInstance().startForeground(
                            ZumoService.this, ZDConstants.NOTIFICATION_TRANSFER_TAG, transferNotification);
                }
            }
            
            // Drops the notification so the next transfer starts from a new one, cancels the
            // posted notification and unregisters the transfer client.
            public void onUserTransferFinished() {
                resetTransferNotification();
                ZumoDroid.getNotificationManager().cancel(ZDConstants.NOTIFICATION_TRANSFER_TAG);
                clientStopped(TransferManager.class.getName(), true);
            }

            public synchronized void createOrUpdateNotification(
                    String title, String status, String tickerText) {
                // The first call fixes the icon, ticker and timestamp; later calls change only the
                // title, status text and intent, leaving the ticker as it was.
                if (transferNotification == null) {
                    transferNotification = new Notification(
                            R.drawable.status_download_icon, 
                            tickerText, System.currentTimeMillis());
                    transferNotification.flags = Notification.FLAG_ONGOING_EVENT;
                } 
         
                // Example: a title T gives the content title made of the app name, " :: " and T.
                String contentTitle = new StringBuilder().append(
                        getResources().getString(R.string.app_name)).append(
                                " :: ").append(title).toString();

                // Get the package context for ZumoDroid so that the transfer list is properly found.
                Context appContext = ZumoDroid.getAppContext();
                
                Intent intent = new Intent("com.elrador.droid.activities.ListTransfers");
                PendingIntent pendingIntent = 
                    PendingIntent.getActivity(appContext, 0, intent, 0);
                transferNotification.setLatestEventInfo(
                        appContext, contentTitle, status, pendingIntent); 
                // Posted under the transfer id, so each update replaces the previous transfer
                // notification instead of adding one.
                ZumoDroid.getInstance().notify(ZDConstants.NOTIFICATION_TRANSFER_TAG, transferNotification);
            }
    };
}
