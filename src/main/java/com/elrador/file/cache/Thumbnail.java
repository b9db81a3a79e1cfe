/*
 * Stores and looks up cached thumbnail rows keyed by server id, file id and width/height, and
 * supplies the storage type, base name and first directory level for the image file. The static
 * finders all go through the Database singleton; when it is missing they log a warning and fall
 * back to a new unsaved thumbnail, an empty list or -1. getValues and initFromCursor must agree on
 * column order: the shared thumbnail columns first, then server_id and file_id.
 */
package com.elrador.file.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.elrador.api.ZumoFileBase;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.utils.Storage;

import java.util.ArrayList;
import java.util.List;

/**
 * A cached thumbnail of one file at one size (table thumbnail), stored under
 * thumbnail/<server id>/<server id>_<file id>.<w>x<w>.thumb.
 */
public class Thumbnail extends ArbitraryThumbnail {
    private static final String TAG = Thumbnail.class.getSimpleName();

    private static final String TABLE_NAME = "thumbnail";

    private String serverId;
    private long fileId;

    /**
     * The stored row for this file and size, or a new unsaved one.
     */
    public static Thumbnail getForFile(ZumoFileBase file, int width, int height) {
        // A null server id becomes "" so that lookup, stored row and base name all agree; server
        // id null with file 7 gives base name "_7".
        String serverId = (file.getServerId() == null) ? "" : file.getServerId();
        Thumbnail thumbnail = null;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getForFile() for non-existent database.");
        } else {
            thumbnail = db.getRecord(Thumbnail.class, SQL.THUMBNAIL_GET_BY_FILE_ID_AND_DIM,
                    file.getFileId(), serverId, width, height);
        }
        // A missing database and a missing row are handled alike: the caller never gets null, only
        // a fresh unsaved object with its key fields filled in.
        if (thumbnail == null) {
            thumbnail = new Thumbnail();
            thumbnail.serverId = serverId;
            thumbnail.fileId = file.getFileId();
            thumbnail.setWidth(width);
            thumbnail.setHeight(height);
        }
        return thumbnail;
    }

    /**
     * Every stored size of this file that holds an image.
     */
    public static List<Thumbnail> getAllForFile(ZumoFileBase file) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getAllForFile() for non-existent database.");
            return new ArrayList<Thumbnail>();
        }
        return db.getList(Thumbnail.class, SQL.THUMBNAIL_GET_ALL_BY_FILE_ID_WITH_SIZE,
                file.getFileId(), (file.getServerId() == null) ? "" : file.getServerId());
    }

    /**
     * Total bytes of all thumbnails; 0 when there are none, -1 without a database.
     */
    public static long getTotalCacheSize() {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getTotalCacheSize() for non-existent database.");
            return -1;
        }
        Long total = db.getRecord(Long.class, SQL.THUMBNAIL_GET_TOTAL_SIZE);
        // A null result, as when no rows exist, reads as 0, so -1 stays reserved for a missing
        // database.
        return (total == null) ? 0 : total;
    }

    /**
     * The pageSize least recently used thumbnails.
     */
    public static List<Thumbnail> getOldest(int pageSize) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getOldest() for non-existent database.");
            return new ArrayList<Thumbnail>();
        }
        return db.getList(Thumbnail.class, SQL.THUMBNAIL_GET_ALL_ORDER_ACCESS, pageSize);
    }

    @Override
    protected String getBaseName() {
        return serverId + "_" + fileId;
    }

    @Override
    protected Storage.StorageType getStorageType() {
        return Storage.StorageType.Thumbnail;
    }

    @Override
    protected String getSubtree(int depth) {
        if (depth == 0) {
            // Depth 0 is the only directory level. An empty or null server id maps to "_", and
            // other ids have characters matching INVALID_CHAR_PATTERN replaced by "_". Deeper
            // levels return null.
            return (serverId == null || serverId.length() == 0) ? "_" : serverId.replaceAll(CachedFile.INVALID_CHAR_PATTERN, "_");
        }
        return null;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues getValues() {
        // The shared thumbnail columns go in first, then this class's key columns, mirroring the
        // read order in initFromCursor.
        ContentValues values = getThumbnailValues();
        values.put("server_id", serverId);
        values.put("file_id", fileId);
        return values;
    }

    @Override
    protected void initFromCursor(Cursor c) {
        // Columns in table order: the thumbnail columns, then server_id, file_id.
        int i = initThumbnailFromCursor(c);
        serverId = c.getString(i++);
        // i now points past server_id, so file_id is the last column read.
        fileId = c.getLong(i);
    }
}
