package com.elrador.file.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.utils.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * Cached cover art of one artist's album at one size (table album_art), shared by every song of
 * that album; stored under artwork/<artist>/<album>.<w>x<h>.thumb.
 */
public class AlbumArt extends ArbitraryThumbnail {
    private static final String TAG = AlbumArt.class.getSimpleName();

    private static final String TABLE_NAME = "album_art";

    private String artist;
    private String album;

    /**
     * The stored row for this album and size, or a new unsaved one.
     */
    public static AlbumArt getForSong(String artist, String album, int width, int height) {
        AlbumArt art = null;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getForSong() for non-existent database.");
        } else {
            art = db.getRecord(AlbumArt.class, SQL.ALBUM_ART_GET_BY_ARTIST_ALBUM_AND_DIM,
                    artist, album, width, height);
        }
        if (art == null) {
            art = new AlbumArt();
            art.artist = artist;
            art.album = album;
            art.setWidth(width);
            art.setHeight(height);
        }
        return art;
    }

    /**
     * Every stored size of this album's art that holds an image.
     */
    public static List<AlbumArt> getAllForSong(String artist, String album) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getAllForSong() for non-existent database.");
            return new ArrayList<AlbumArt>();
        }
        return db.getList(AlbumArt.class, SQL.ALBUM_ART_GET_ALL_BY_ARTIST_ALBUM_WITH_SIZE, artist, album);
    }

    /**
     * Total bytes of all album art; 0 when there is none, -1 without a database.
     */
    public static long getTotalCacheSize() {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getTotalCacheSize() for non-existent database.");
            return -1;
        }
        Long total = db.getRecord(Long.class, SQL.ALBUM_ART_GET_TOTAL_SIZE);
        return (total == null) ? 0 : total;
    }

    /**
     * The pageSize least recently used album art rows.
     */
    public static List<AlbumArt> getOldest(int pageSize) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getOldest() for non-existent database.");
            return new ArrayList<AlbumArt>();
        }
        return db.getList(AlbumArt.class, SQL.ALBUM_ART_GET_ALL_ORDER_ACCESS, pageSize);
    }

    @Override
    protected String getBaseName() {
        return album.replaceAll(CachedFile.INVALID_CHAR_PATTERN, "_");
    }

    @Override
    protected Storage.StorageType getStorageType() {
        return Storage.StorageType.AlbumArt;
    }

    @Override
    protected String getSubtree(int depth) {
        return (depth == 0) ? artist.replaceAll(CachedFile.INVALID_CHAR_PATTERN, "_") : null;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = getThumbnailValues();
        values.put("artist", artist);
        values.put("album", album);
        return values;
    }

    @Override
    protected void initFromCursor(Cursor c) {
        // Columns in table order: the thumbnail columns, then artist, album.
        int i = initThumbnailFromCursor(c);
        artist = c.getString(i++);
        album = c.getString(i);
    }
}
