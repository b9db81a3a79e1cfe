/*
 * Fetches a remote file's thumbnail at a requested width and height into the local cache and
 * records it. getThumbnail chooses the cache entry: album art keyed by artist and album for songs
 * that have both, otherwise a per-file thumbnail. execute downloads only when that entry is not
 * already cached, then saves it. hashCode and equals follow the same song-or-file split, and both
 * also take the size into account.
 */
package com.elrador.sync.media;

import android.util.Log;

import com.elrador.api.ZumoFileBase;
import com.elrador.api.ZumoSongBase;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.cache.AlbumArt;
import com.elrador.file.cache.ArbitraryThumbnail;
import com.elrador.file.cache.Thumbnail;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import org.apache.commons.lang.StringUtils;

public class ThumbnailSyncTask extends SyncTask {

    private static final String TAG = ThumbnailSyncTask.class.getSimpleName();
    
    private ZumoFileBase file;
    private int width;
    private int height;
    
    public ThumbnailSyncTask(ZumoFileBase file, int width, int height) {
        this(file, width, height, null);
    }

    public ThumbnailSyncTask(ZumoFileBase file, int width, int height, SyncTask.SyncTaskListener listener) {
        super(listener);
        this.file = file;
        this.width = width;
        this.height = height;
    }

    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.THUMBNAIL;
    }

    @Override
    public boolean execute() throws Exception {
        boolean success = false;
        
        // Uses the same selection that hashCode and equals mirror, so the chosen entry type drives
        // identity.
        ArbitraryThumbnail thumbnail = getThumbnail();
        
        if (thumbnail != null) {
            // A thumbnail that is already cached skips the download but is still saved, and the
            // task still counts as successful.
            if (!thumbnail.isCached()) {
                try {
                    ZumoManager.getInstance().getThumbnail(
                            file, thumbnail.getThumbPath(), 
                            thumbnail.getHeight(), thumbnail.getWidth());
                    // The stored size comes from the length of the file just written at the
                    // thumbnail path.
                    thumbnail.setSize(thumbnail.getThumbPath().length());
                } catch (RemoteServerException ex) {
                    Log.i(TAG, "Failed to download thumbnail=" + thumbnail + ", Reason=" + ex);
                    // A server failure returns false without saving, while other exceptions
                    // propagate out of execute.
                    return success;
                }
            }
            
            thumbnail.save();
            success = true;
        }
        
        return success;
    }

    public ZumoFileBase getFile() {
        return file;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Returns an ArbitraryThumbnail instance for this task. This 
     * will be an AlbumArt instance if this is a song and there's
     * album art to fetch. Otherwise, it will be a generic Thumbnail
     * instance.
     * 
     * @return The thumbnail instance for this task.
     */
    public ArbitraryThumbnail getThumbnail() {
        ArbitraryThumbnail thumbnail = null;

        // Album art applies only to songs whose artist and album are both non-empty.
        if ((file instanceof ZumoSongBase) && hasAlbumArt((ZumoSongBase) file)) {
            ZumoSongBase song = (ZumoSongBase) file;
            thumbnail = AlbumArt.getForSong(song.getArtist(), song.getAlbum(), width, height);
        }

        // Also covers AlbumArt.getForSong returning null, so a song with album art can still end
        // up with a per-file thumbnail.
        if (thumbnail == null) {
            thumbnail = Thumbnail.getForFile(file, width, height);
        }

        return thumbnail;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + width;
        result = prime * result + height;
        
        // Songs with album art hash by artist and album, so two songs on the same album at the
        // same size get the same hash.
        if ((file instanceof ZumoSongBase) && hasAlbumArt((ZumoSongBase) file)) {
            ZumoSongBase song = (ZumoSongBase) file;
            result = prime * result + song.getArtist().hashCode();
            result = prime * result + song.getAlbum().hashCode();
        } else {
            // Go with the file as the basis for the object
            result = prime * result + (int) (file.getFileId() ^ (file.getFileId() >>> 32));
            result = prime * result + ((file.getServerId() == null) ? 0 : file.getServerId().hashCode());
        }
        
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
        if (!(obj instanceof ThumbnailSyncTask)) {
            return false;
        }
        ThumbnailSyncTask other = (ThumbnailSyncTask) obj;
        
        // A different requested size makes the tasks unequal before any file checks run.
        if ((other.getWidth() != getWidth()) || 
                (other.getHeight() != getHeight())) {
            return false;
        }

        ZumoFileBase otherFile = other.getFile();
        if ((otherFile == null) && (file != null)) {
            return false;
        } else if ((file == null) && (otherFile != null)) {
            return false;
        } else if (file.getCategory() != otherFile.getCategory()) {
            return false;
        } else if ((file instanceof ZumoSongBase) && !(otherFile instanceof ZumoSongBase)) {
            return false;
        }

        if (file instanceof ZumoSongBase) {
            ZumoSongBase song = (ZumoSongBase) file;
            ZumoSongBase otherSong = (ZumoSongBase) otherFile;

            // Both songs must agree on whether they have album art, and when they do, artist and
            // album must match through the null-tolerant StringUtils.equals.
            boolean hasAlbumArt = hasAlbumArt(song);

            if (hasAlbumArt != hasAlbumArt(otherSong)) {
                return false;
            }

            if (hasAlbumArt && 
                    ((!StringUtils.equals(song.getArtist(), otherSong.getArtist())) || 
                            (!StringUtils.equals(song.getAlbum(), otherSong.getAlbum())))) {
                return false;
            }
        }

        // Every path that gets this far also requires the same server id and file id.
        if ((StringUtils.equals(file.getServerId(), otherFile.getServerId())) && 
                (file.getFileId() == otherFile.getFileId())) {
            return true;
        }

        return false;
    }
    
    @Override
    public String toString() {
        return String.format("%s File=%s, %dx%d",
                             super.toString(), file.toString(), width, height);
    }
    
    /**
     * StringUtils.isEmpty is true for both null and "", so either value disqualifies album art.
     */
    private boolean hasAlbumArt(ZumoSongBase song) {
        return ((!StringUtils.isEmpty(song.getArtist())) && 
                (!StringUtils.isEmpty(song.getAlbum())));
    }
}
