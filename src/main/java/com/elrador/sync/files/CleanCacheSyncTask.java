package com.elrador.sync.files;

import com.elrador.configuration.UserSettings;
import com.elrador.file.cache.AlbumArt;
import com.elrador.file.cache.CachedFile;
import com.elrador.file.cache.Thumbnail;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

/**
 * Evicts the oldest entries from the file, thumbnail and album-art caches until each is at or
 * below its user-set limit.
 */
public class CleanCacheSyncTask extends SyncTask {

    private static final int PAGE_SIZE = 100;

    private boolean cleanFiles;
    private boolean cleanAlbumArt;
    private boolean cleanThumbs;
    
    public CleanCacheSyncTask() {
        this(true, true, true);
    }
    
    /**
     * The argument order is files, thumbs, art. This differs from the field order, so callers must
     * match this signature.
     */
    public CleanCacheSyncTask(boolean cleanFiles, boolean cleanThumbs, boolean cleanAlbumArt) {
        this.cleanFiles = cleanFiles;
        this.cleanThumbs = cleanThumbs;
        this.cleanAlbumArt = cleanAlbumArt;
    }
    
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.MEDIUM;
    }

    /**
     * Each outer loop re-reads the cache size after a pass, so the pass repeats until the size is
     * at or under the limit. For example, size 550 and limit 500 give deleteSize 50. Deleting a 30
     * entry and then a 40 entry takes it to -20, and the pass ends.
     */
    public boolean execute() {
        if (this.cleanFiles) {
            long fileCacheLimit = UserSettings.getFileCacheLimit();
            while (true) {
                long currentSize = CachedFile.getTotalCacheSize(false);
                if (currentSize <= fileCacheLimit) break;
            
                // Page through deleting until limit reached
                long deleteSize = currentSize - fileCacheLimit;
                while (deleteSize > 0) {
                    List<CachedFile> files = CachedFile.getOldestNonDownloads(PAGE_SIZE);
                    for (CachedFile cachedFile : files) {
                        deleteSize -= cachedFile.getSize();
                        cachedFile.delete();
                        // The check comes after the subtraction, so the entry that crosses the
                        // limit is still deleted.
                        if (deleteSize < 0) break;
                    }
                }
            }
        }
        
        if (this.cleanThumbs) {
            long thumbCacheLimit = UserSettings.getThumbnailCacheLimit();
            while (true) {
                // Thumbnails are always evictable
                long currentSize = Thumbnail.getTotalCacheSize();
                if (currentSize <= thumbCacheLimit) break;
                
                // Page through deleting until limit reached
                long deleteSize = currentSize - thumbCacheLimit;
                while (deleteSize > 0) {
                    List<Thumbnail> files = Thumbnail.getOldest(PAGE_SIZE);
                    for (Thumbnail thumbnail : files) {
                        deleteSize -= thumbnail.getSize();
                        thumbnail.delete();
                        if (deleteSize < 0) break;
                    }
                }
            }
        }
        
        if (this.cleanAlbumArt) {
            long artCacheLimit = UserSettings.getAlbumArtCacheLimit();
            while (true) {
                // Art is always evictable
                long currentSize = AlbumArt.getTotalCacheSize();
                if (currentSize <= artCacheLimit) break;
                
                // Page through deleting until limit reached
                long deleteSize = currentSize - artCacheLimit;
                while (deleteSize > 0) {
                    List<AlbumArt> files = AlbumArt.getOldest(PAGE_SIZE);
                    for (AlbumArt art : files) {
                        deleteSize -= art.getSize();
                        art.delete();
                        if (deleteSize < 0) break;
                    }
                }
            }
        }
        
        
        return true;
    }

    /**
     * All instances are equal whatever their flags, which matches the constant hashCode. Any
     * equals-based collection holds at most one of them.
     */
    public boolean equals(Object other) {
        return other != null && (other instanceof CleanCacheSyncTask);
    }

    public int hashCode() {
        return 11;
    }
}
