package com.elrador.file.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.elrador.db.DBRow;
import com.elrador.droid.utils.Storage;

import java.io.File;

import org.apache.commons.lang.StringUtils;

public abstract class ArbitraryThumbnail extends DBRow{
    private int width;
    private int height;
    private long lastAccessed;
    private long size;
    private String path;

    protected abstract String getBaseName();
    protected abstract Storage.StorageType getStorageType();

    /**
     * Represents a subdirectory below the parent directory.
     * @param depth
     * @return String representing subdirectory.  A null means no more
     * sub dirs need to exist.
     */
    protected abstract String getSubtree(int depth);

    /**
     * Returns the file for the thumbnail.
     *
     * The file path is cached after the first call.
     */
    public synchronized final File getThumbPath() {
        File thumb = null;
        // Only the first call with an empty stored path builds the path. Later calls reuse the
        // stored string, so changes to the subtree, base name or width after that do not move the
        // thumbnail.
        String path = getPath();
        if (StringUtils.isEmpty(path)) {
            // Only File objects are built here; nothing in this method creates directories on
            // disk.
            File parent = Storage.getStorageDirectory(getStorageType());

            // Make the directories.
            for (int i = 0;; i++) {
                // Depths are requested from 0 upward until the subclass returns null, and each
                // non-null name adds one directory level. A subclass must eventually return null
                // or this loop never ends.
                String dirName = getSubtree(i);
                if (dirName != null) {
                    // ".." would step above the storage directory. It becomes "_", as does any
                    // single-character name that fails the pattern.
                    if (dirName.equals("..") ||
                        (dirName.length() == 1 &&
                        !dirName.matches("[a-zA-z0-9]*"))) {
                        dirName = "_";
                    }
                    parent = new File(parent, dirName);
                }
                if (dirName == null) {
                    break;
                }
            }

            // Calculate the thumb filename.
            String thumbName = getBaseName();
            // Base name "abc" with width 128 and height 96 gives "abc.128x96.thumb".
            thumbName += "." + getWidth() + "x" + getHeight() + ".thumb";
            thumb = new File(parent, thumbName);
            setPath(thumb.getAbsolutePath());
        } else {
            thumb = new File(path);
        }

        return thumb;
    }

    /**
     * Returns the Uri path for the file.
     */
    public final Uri getThumbUri(){
        return Uri.fromFile(getThumbPath());
    }

    /**
     * Returns whether or not the thumb is cached.
     */
    public final boolean isCached() {
        File thumb = getThumbPath();
        return thumb.exists();
    }

    //lastAccessed is refreshed on insert and update.
    @Override
    public void insert() {
        // The time is set before the super call so the stored row carries it.
        setLastAccessed(System.currentTimeMillis());
        super.insert();
    }

    @Override
    public void update() {
        setLastAccessed(System.currentTimeMillis());
        super.update();
    }

    @Override
    public void delete() {
        // isCached() goes through getThumbPath(), so deleting a row whose path was empty first
        // computes and stores that path.
        if (isCached()) {
            File thumb = getThumbPath();
            thumb.delete();
        }
        super.delete();
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int size) {
        this.width = size;
    }

    public int getHeight() {
        return height;
    }
    public void setHeight(int height) {
        this.height = height;
    }
    public long getLastAccessed() {
        return lastAccessed;
    }
    protected void setLastAccessed(long lastAccessed) {
        this.lastAccessed = lastAccessed;
    }
    public long getSize() {
        return size;
    }
    public void setSize(long size) {
        this.size = size;
    }

    protected String getPath() {
        return path;
    }

    protected void setPath(String path) {
        this.path = path;
    }

    /**
     * The columns every thumbnail table starts with, in table order: id, width, height,
     * last_accessed, size, path. A subclass puts its own columns after these.
     */
    protected ContentValues getThumbnailValues() {
        ContentValues values = new ContentValues();
        values.put("id", getId());
        values.put("width", getWidth());
        values.put("height", getHeight());
        values.put("last_accessed", getLastAccessed());
        values.put("size", getSize());
        values.put("path", getPath());
        return values;
    }

    /**
     * Reads the columns of getThumbnailValues; returns the index of the first column after them.
     */
    protected int initThumbnailFromCursor(Cursor c) {
        int i = 0;
        setId(c.getLong(i++));
        setWidth(c.getInt(i++));
        setHeight(c.getInt(i++));
        setLastAccessed(c.getLong(i++));
        setSize(c.getLong(i++));
        setPath(c.getString(i++));
        return i;
    }

    @Override
    public String toString() {
        StringBuilder desc = new StringBuilder();
        desc.append(super.toString());
        desc.append(" Path=");
        desc.append(getPath());
        desc.append(", Dim=(");
        desc.append(getWidth());
        desc.append(",");
        desc.append(getHeight());
        desc.append(")");
        return desc.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        // The same fields as equals(): the row identity plus the dimensions.
        result = prime * result + height;
        result = prime * result + width;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof ArbitraryThumbnail))
            return false;
        ArbitraryThumbnail other = (ArbitraryThumbnail) obj;
        if (height != other.height)
            return false;
        if (width != other.width)
            return false;
        return true;
    }
}
