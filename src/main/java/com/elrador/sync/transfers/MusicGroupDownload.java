/*
 * A user download of a group of songs, defined either by artist and/or album or by a server id
 * plus a playlist id. Which mode applies is decided by whether artist or album is non-null. The
 * download persists through a key/value map via getItemData and loadItemData, and runs as a single
 * DownloadMusicGroupTask created on first request. Song paging, counts and the friendly name all
 * branch on the same mode, and the playlist is looked up lazily and cached.
 */
package com.elrador.sync.transfers;

import com.elrador.api.parcelable.ZumoTransferItem;
import com.elrador.file.Playlist;
import com.elrador.file.SongInfo;
import com.elrador.sync.SyncTask;
import com.elrador.sync.SyncTask.SyncTaskListener;
import com.elrador.sync.TransferSyncTask;
import com.elrador.sync.files.DownloadMusicGroupTask;
import com.elrador.utils.APIHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MusicGroupDownload extends UserTransfer {

    public static final String TYPE = "music_group";
    public static final String TAG = MusicGroupDownload.class.getSimpleName();

    /**
     * Filled by getPlaylist; while the lookup returns null it stays null, so each call queries
     * again.
     */
    private Playlist playlist;

    // only used if this download is based on an artist or album
    private String artist;
    private String album;

    // only used if this download is based on a playlist
    private String serverId;
    private long playlistId;

    /**
     * Leaves every field unset so that loadItemData can fill it from stored data.
     */
    public MusicGroupDownload() {

    }

    public MusicGroupDownload(String serverId, long playlistId) {
        this(serverId, playlistId, null);
    }

    public MusicGroupDownload(String serverId, long playlistId, SyncTaskListener listener) {
        super(listener);
        this.serverId = serverId;
        this.playlistId = playlistId;
    }

    public MusicGroupDownload(String artist, String album) {
        this(artist, album, null);
    }

    public MusicGroupDownload(String artist, String album, SyncTaskListener listener) {
        super(listener);
        this.artist = artist;
        this.album = album;
    }

    @Override
    public List<TransferSyncTask> getTransferTasks() {
        // The task is built once and then reused, so repeated calls return the same single-element
        // list.
        if (getMainTask() == null) {
            DownloadMusicGroupTask task = new DownloadMusicGroupTask(this);
            task.setUseAltExternalStorage(shouldUseAltExternalStorage());
            task.setUserRequested(true);
            setMainTask(task);
        }

        return Arrays.asList(getMainTask());
    }

    @Override
    public Map<String, Object> getItemData() {
        Map<String, Object> itemData = new HashMap<String, Object>();
        itemData.put("type", TYPE);
        // Artist/album mode wins when both kinds of fields are set. Playlist keys are written only
        // for a non-null server id and a positive id; for example, a playlist id of 0 produces a
        // map holding only "type".
        if (artist != null || album != null) {
            if (artist != null) {
                itemData.put("artist", artist);
            }
            if (album != null) {
                itemData.put("album", album);
            }
        } else if (serverId != null && playlistId > 0) {
            itemData.put("server_id", serverId);
            itemData.put("playlist_id", playlistId);
        }
        return itemData;
    }

    @Override
    protected boolean loadItemData(Map<String, Object> data) {
        // Mirrors getItemData's precedence; data without either set of keys still returns true and
        // leaves the fields as they were.
        if (data.containsKey("artist") || data.containsKey("album")) {
            artist = APIHelper.getValue(data, "artist", null);
            album = APIHelper.getValue(data, "album", null);
        } else if (data.containsKey("server_id") && data.containsKey("playlist_id")) {
            serverId = APIHelper.getValue(data, "server_id", null);
            playlistId = APIHelper.getLongValue(data, "playlist_id", 0);

            // make sure that the playlist actually exists in the database
            if (getPlaylist() == null) {
                    return false;
            }
        }

        return true;
    }

    /**
     * Copies the fields of both modes; completed and total are set only when the main task is a
     * DownloadMusicGroupTask.
     */
    @Override
    public ZumoTransferItem toZumoTransferItem() {
        ZumoTransferItem item = new ZumoTransferItem();
        item.setAlbum(album);
        item.setArtist(artist);
        item.setDownload(true);

        item.setServerId(serverId);
        item.setPlaylistId(playlistId);

        item.setFriendlyName(getFriendlyName());

        item.setDownload(true);

        TransferSyncTask mainTask = getMainTask();
        if (mainTask != null) {
            item.setStatus(mainTask.getStatus());
            item.setStatusString(mainTask.getStatusString());

            if (mainTask instanceof DownloadMusicGroupTask) {
                DownloadMusicGroupTask task = (DownloadMusicGroupTask)mainTask;
                item.setCompleted(task.getCompleted());
                item.setTotal(task.getTotal());
            }
        }

        return item;
    }

    @Override
    public boolean canRepresent(ZumoTransferItem zumoTransferItem) {
        if (zumoTransferItem == null ||
                !zumoTransferItem.isMusicGroup()) {
            return false;
        }

        // The incoming item's own mode decides which fields must match; an item in neither mode
        // never matches.
        if (zumoTransferItem.isArtistOrAlbum()) {
            return StringUtils.equals(artist, zumoTransferItem.getArtist()) &&
                    StringUtils.equals(album, zumoTransferItem.getAlbum());
        } else if (zumoTransferItem.isPlaylist()) {
            return StringUtils.equals(serverId, zumoTransferItem.getServerId()) &&
                    playlistId == zumoTransferItem.getPlaylistId();
        }

        return false;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getServerId() {
        return serverId;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    /**
     * Only valid in playlist mode, and it may return null when no playlist has the stored server
     * id and playlist id.
     */
    public Playlist getPlaylist() {
        if (isArtistOrAlbum()) {
            throw new UnsupportedOperationException("Cannot get playlist if " +
                    "music gruop is based on an artist or album");
        }

        if (playlist == null) {
            playlist = Playlist.getByServerId(serverId, playlistId);
        }

        return playlist;
    }

    public boolean isArtistOrAlbum() {
        return artist != null || album != null;
    }

    /**
     * Artist/album mode pages through matching songs, while playlist mode pages through the
     * playlist's songs.
     */
    public List<SongInfo> getSongPage(int limit, int offset) {
        if (isArtistOrAlbum()) {
            return SongInfo.getSongs(artist, album, limit, offset);
        } else {
            return getPlaylist().getSongs(limit, offset);
        }
    }

    public int getTotalSongs() {
        if (isArtistOrAlbum()) {
            return (int)SongInfo.getTotalSongs(artist, album, false);
        } else {
            return getPlaylist().getTracks(false).size();
        }
    }

    @Override
    public String getFriendlyName() {
        // A positive playlist id picks the playlist name, or "" if the playlist is missing.
        // Otherwise a non-empty album comes first, then the artist; for example, an empty album
        // with artist "X" gives "X".
        if (playlistId > 0) {
            return (getPlaylist() != null) ? getPlaylist().getName() : "";
        } else {
            return !StringUtils.isEmpty(album) ? album :
                (!StringUtils.isEmpty(artist) ? artist : "");
        }
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Mixes in the parent's hash so that it stays consistent with equals, which also requires
        // super.equals.
        int result = super.hashCode();
        result = prime * result + ((album == null) ? 0 : album.hashCode());
        result = prime * result + ((artist == null) ? 0 : artist.hashCode());
        // Folds the 64-bit id into an int by XOR-ing its high and low halves.
        result = prime * result + (int) (playlistId ^ (playlistId >>> 32));
        result = prime * result + ((serverId != null) ? serverId.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        MusicGroupDownload other = (MusicGroupDownload) obj;
        if (album == null) {
            if (other.album != null)
                return false;
        } else if (!album.equals(other.album))
            return false;
        if (artist == null) {
            if (other.artist != null)
                return false;
        } else if (!artist.equals(other.artist))
            return false;
        if (playlistId != other.playlistId)
            return false;
        if (serverId == null) {
            if (other.serverId != null)
                return false;
        } else if (!serverId.equals(other.serverId))
            return false;
        return true;
    }

}
