package com.elrador.file.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import com.elrador.constants.FileCategory;
import com.elrador.constants.internal.ResourceType;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.utils.MotoUtils;
import com.elrador.droid.utils.Storage;
import com.elrador.file.RemoteFile;
import com.elrador.utils.FileUtils;
import com.elrador.utils.TypeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Decorates a RemoteFile and also provides mechanisms to manage and invalidate
 * the cached version of the file.
 */
public class CachedFile extends DBRow {
	private static final String TAG = CachedFile.class.getSimpleName();

	/**
	 * initFromCursor reads this table's columns by position, so their order must match it.
	 */
	private static final String TABLE_NAME = "cached_files";

	/**
	 * Characters replaced with "_" in cache and download file names.
	 */
	public static final String INVALID_CHAR_PATTERN = "[:\\\\/*?|<>]";

	private long localFileId;

	/**
	 * the type of the file
	 */
	private ResourceType type;

	/**
	 * the category of the file
	 */
	private FileCategory category;

	// == Settable ==
	/**
	 * digest
	 */
	private String digest;

	/**
	 * the size of the file
	 */
	private long size;

	/**
	 * if the file is cached completely
	 */
	private boolean isComplete;

	/**
	 * if this cached file represents the original thumbnail
	 */
	private boolean isOriginal;

	/**
	 * timestamp of when the file was last accessed, for LRU
	 */
	private long lastAccessed;

	/**
	 * if the user initiated this download.  If present, this file
	 * path will be used.  If not, a cache path is used and the
	 * file may be automatically overwritten or cleaned.
	 */
	private boolean userDownloaded;

	/**
	 * if a user download goes to the alternate external storage (when the device has one) rather
	 * than the primary one; not stored.
	 */
	private boolean useAltExternalStorage;

	/**
	 * Path to the cached file.  Private because it is updated based on other fields.
	 */
	private String path;

	// == Factories ==
	public static CachedFile getForFileAndType(RemoteFile file, ResourceType type) {
		CachedFile cf;
		Database db = Database.getInstance();
		// Without a database, a blank record is returned with no file id, type or category set.
		if (db == null) {
			Log.w(TAG, "Cannot invoke getForfileAndType() for non-existent database.");
			cf = new CachedFile();
		}
		else {
			cf = db.getRecord(
				CachedFile.class,
				SQL.CACHE_GET_BY_CLIENT_ID_AND_TYPE,
				file.getId(),
				type.ordinal());

			// A stored row keeps its saved fields. A new one starts incomplete, with isOriginal
			// taken from the type.
			if (cf == null) {
				cf = new CachedFile();
				cf.setLocalFileId(file.getId());
				cf.setType(type);
				cf.setComplete(false);
				cf.setOriginal(type.isOriginal());
			}

			// Category always comes from the remote file, even for a stored row.
			cf.setCategory(file.getCategory());
		}

		return cf;
	}

    /**
     * Gets the download cache path for the given remoteFileId
     * @param remoteFileId
     */
    public static Uri getCachePath(String hostId, long remoteFileId) {
        Uri uri = null;
        // Any NullPointerException along this chain leaves the result null.
        try {
            RemoteFile file = RemoteFile.getByFileId(remoteFileId, hostId);
            CachedFile cached = CachedFile.getForFileAndType(file, ResourceType.DOWNLOAD);
            uri = Uri.fromFile(cached.getCachePath());
        } catch (NullPointerException e) {
            //TODO Handle specific exceptions
        }
        return uri;
    }

	public static List<CachedFile> getAllByClientId(long clientId) {
		List<CachedFile> cfs;
		Database db = Database.getInstance();
		if (db == null) {
			Log.w(TAG, "Cannot invoke getAllByFileId() for non-existent database.");
			cfs = new ArrayList<CachedFile>();
		}
		else {
			cfs = db.getList(
				CachedFile.class,
				SQL.CACHE_GET_ALL_BY_CLIENT_ID,
				clientId);
		}
		return cfs;
	}

	/**
	 * Gets the oldest <code>pageSize</code> records.
	 * @param pageSize
	 */
	public static List<CachedFile> getOldestNonDownloads(int pageSize) {
		List<CachedFile> cfs;
		Database db = Database.getInstance();
		if (db == null) {
			Log.w(TAG, "Cannot invoke getOldest() for non-existent database.");
			cfs = new ArrayList<CachedFile>();
		}
		else {
			cfs = db.getList(
				CachedFile.class,
				SQL.CACHE_GET_ALL_ORDER_ACCESS,
				pageSize);
		}
		return cfs;
	}

	/**
	 * Returns the total size of the cached files, optionally including downloads.
	 * @return long size of cache, or -1 without a database.
	 */
	public static long getTotalCacheSize(boolean includeDownloads) {
		// -1 tells "no database" apart from an empty cache.
		long total = -1;
		Database db = Database.getInstance();
		if (db == null) {
			Log.w(TAG, "Cannot invoke getTotalCacheSize() for non-existent database.");
		}
		else {
		    if (includeDownloads) {
			    total = db.getRecord(Long.class,
				    SQL.CACHE_GET_TOTAL_SIZE);
		    } else {
		        total = db.getRecord(Long.class,
		                SQL.CACHE_GET_TOTAL_SIZE_WITHOUT_DOWNLOADS);
		    }
		}
		return total;
	}

    // == Business Functions ==
	public static void invalidate(RemoteFile rf) {
		List<CachedFile> allCfs = getAllByClientId(rf.getId());
		for (CachedFile cf : allCfs) {
			// This skips the validateResourceCached call that delete() makes for each record.
			cf.deleteSkipUpdate();
		}
	}

	// == Getter/Setter ==
	public long getLocalFileId() {
		return localFileId;
	}
	public void setLocalFileId(long localFileId) {
		this.localFileId = localFileId;
	}
	public ResourceType getType() {
		return type;
	}
	public void setType(ResourceType type) {
		this.type = type;
	}
	public FileCategory getCategory() {
		return category;
	}
	public void setCategory(FileCategory category) {
		this.category = category;
	}
	public String getDigest() {
		return digest;
	}
	public void setDigest(String digest) {
		this.digest = digest;
	}
	public long getSize() {
		return size;
	}
	public void setSize(long size) {
		this.size = size;
	}
	public boolean isComplete() {
		return isComplete;
	}
	public void setComplete(boolean isComplete) {
		this.isComplete = isComplete;
	}
	public boolean isOriginal() {
		return isOriginal;
	}
	public void setOriginal(boolean isOriginal) {
		this.isOriginal = isOriginal;
	}
	public long getLastAccessed() {
		return lastAccessed;
	}
	public void setLastAccessed(long lastAccessed) {
		this.lastAccessed = lastAccessed;
	}
	public boolean isUserDownloaded() {
        return userDownloaded;
    }
    public void setUserDownloaded(boolean isUserDownloaded) {
        // Switching between download and cache location clears the path, so the next
        // getCachePath() computes it again. An existing file is not moved. Setting the same value
        // keeps the path.
        if (isUserDownloaded != userDownloaded) {
            this.userDownloaded = isUserDownloaded;
            this.path = null;
        }
    }

    public void setUseAltExternalStorage(boolean useAltExternalStorage) {
        // Like setUserDownloaded, a change of location clears the path.
        if (useAltExternalStorage != this.useAltExternalStorage) {
            this.useAltExternalStorage = useAltExternalStorage;
            this.path = null;
        }
    }

    public RemoteFile getRemoteFile() {
        return RemoteFile.getById(getLocalFileId());
	}

    public boolean isCached() {
		boolean exists = false;
		// Only complete rows are checked on disk, so a partial download reports false.
		if (isComplete()) {
			File file = this.getCachePath();
			exists =  file.exists();
		}
		return exists;
	}

	public File getCachePath() {
		if (StringUtils.isEmpty(path)) {
		    // An empty path is computed with the remote file's own extension. null comes back when
		    // no remote file is found.
		    setCachedPathWithExtension(null);
		    if (path == null) {
		        return null;
		    }
		}
		return new File(path);
	}

    public void setCachedPathWithExtension(String extension) {
        if (!StringUtils.isEmpty(path)) {
            File oldFile = new File(path);
            // Update extension if there is a change.
            String oldExtension = StringUtils.substringAfterLast(path, ".");
            if (!extension.equals(oldExtension)) {
                String fileName = StringUtils.substringBeforeLast(path, ".");
                String newPath = fileName + "." + extension;

                // Rename if file exists.
                if (oldFile.exists()) {
                    oldFile.renameTo(new File(newPath));
                }
                this.path = newPath;
            }
        } else {
            RemoteFile remote = getRemoteFile();

            if (remote != null) {
                String fileName;
                // Only user-initiated DOWNLOAD or STREAM resources keep the remote name and folder
                // tree under external Downloads. Everything else goes to the cache directory under
                // an id-based name.
                boolean isDownload =
                    isUserDownloaded() &&
                    (getType() == ResourceType.DOWNLOAD || getType() == ResourceType.STREAM);

                // Compute file name.
                if (isDownload) {
                    // The remote extension is removed here and added back below, so a caller-given
                    // extension replaces it.
                    fileName = StringUtils.substringBeforeLast(remote.getFileName(), ".");
                } else {
                    // Local file id 42 with a type of ordinal 1 and a "jpg" extension gives
                    // "42_1.jpg". Two types of the same file therefore never share a name.
                    fileName = getLocalFileId() + "_" + getType().ordinal();
                }
                if (extension == null) {
                    extension = FileUtils.getExtension(remote.getFileName());
                }
                // A name without an extension gets no trailing dot.
                if (extension != null) {
                    fileName += "." + extension;
                }
                fileName = toPathSegment(fileName);

                File parent;
                if (isDownload) {
                    // Make our download folder.
                    parent = Storage.getExternalStorageDirectory(Storage.StorageType.Downloads);
                    File altStorage = useAltExternalStorage ? MotoUtils.getExternalAltStorageDirectory() : null;
                    if (altStorage != null) {
                        parent = new File(new File(altStorage, Environment.DIRECTORY_DOWNLOADS), parent.getName());
                    }

                    //Make directories for the user's arborial structure.
                    LinkedList<String> paths = new LinkedList<String>();
                    RemoteFile file = remote.getParent();
                    // Parents are walked until the super root, and each name is inserted at the
                    // front. The list runs from the top folder down to the direct parent, so
                    // remote a/b/c.txt maps to Downloads/a/b/c.txt.
                    while (file != null && !file.isSuperRoot()) {
                        paths.add(0, file.getFileName());
                        file = file.getParent();
                    }

                    for (String path : paths) {
                        // Each folder name is cleaned like the file name, so no remote name can
                        // add separators or step up with "..".
                        path = toPathSegment(path);
                        parent = new File(parent, path);
                    }
                } else {
                    // Make our cache folder.
                    parent = Storage.getStorageDirectory(Storage.StorageType.Cache);
                }

                File cachePath = new File(parent, fileName);

                this.path = cachePath.getAbsolutePath();
            }
        }
    }

    /**
     * Turns a remote name into a single file name below its parent folder.
     */
    private static String toPathSegment(String name) {
        // "a/b:c" becomes "a_b_c". Only an exact ".." becomes "_"; "..." stays.
        String segment = name.replaceAll(INVALID_CHAR_PATTERN, "_");
        if (segment.equals("..")) {
            segment = "_";
        }
        return segment;
    }

    /**
	 * Sets fields based on cached file representation, updates lastAccessed
	 * and saves.
	 */
	public void finishDownload() {
		File cachedPath = getCachePath();
		// If the file is absent the row is still saved, with complete and size unchanged.
		if (cachedPath.exists()) {
			setComplete(true);
			setSize(cachedPath.length());
			setLastAccessed(System.currentTimeMillis());
			RemoteFile.validateResourceCached(this);
		}

		save();
	}

// == Override: Object ==
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + (int) (localFileId ^ (localFileId >>> 32));
		result = prime * result + ((type == null) ? 0 : type.hashCode());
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
		CachedFile other = (CachedFile) obj;
		if (localFileId != other.localFileId)
			return false;
		if (type == null) {
			if (other.type != null)
				return false;
		} else if (!type.equals(other.type))
			return false;
		return true;
	}

// == Implements: DBRow ==
	@Override
	public void delete() {
		File file = getCachePath();
		if (file.exists()) {
			Log.i(TAG, "Deleting cached file: " + this.getLocalFileId()+"_"+this.getType());
			file.delete();
		}

        // Unlike deleteSkipUpdate(), this notifies RemoteFile with the true flag before the row is
        // removed.
        RemoteFile.validateResourceCached(this, true);
		super.delete();
	}

	/**
	 * Deletes the cache record. Does nothing with the postDelete updates.
	 * This function is intended to be called ONLY inside the invalidate()
	 * function.
	 */
	public void deleteSkipUpdate() {
		File file = getCachePath();
		if (file.exists()) {
			file.delete();
		}

		super.delete();
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public ContentValues getValues() {
		ContentValues values = new ContentValues();
		values.put("id", getId());
		values.put("local_file_id", getLocalFileId());
		// Enums are stored by ordinal, so reordering ResourceType or FileCategory constants
		// changes the meaning of stored rows.
		values.put("type", getType().ordinal());
		values.put("category", category.ordinal());
		values.put("digest", getDigest());
		values.put("size", getSize());
		values.put("is_complete", isComplete());
		values.put("is_original", isOriginal());
		values.put("last_accessed", getLastAccessed());
		values.put("user_downloaded", isUserDownloaded());

		// The path is written as it stands, possibly null, so a path not yet computed is stored
		// empty.
		values.put("path", path);
		return values;
	}

	@Override
	protected void initFromCursor(Cursor c) {
		// Columns in order: id, local file id, type, category, digest, size, complete, original,
		// last accessed, one skipped column, user downloaded, path.
		int i = 0;
		setId(c.getLong(i++));
		setLocalFileId(c.getLong(i++));
		setType(ResourceType.fromInt(c.getInt(i++)));
		setCategory(FileCategory.getFileType(c.getInt(i++)));
		setDigest(c.getString(i++));
		setSize(c.getLong(i++));
		setComplete(TypeUtils.getBooleanValue(c.getInt(i++)));
		setOriginal(TypeUtils.getBooleanValue(c.getInt(i++)));
		setLastAccessed(c.getLong(i++));
		i++;  // this column is not read
		setUserDownloaded(TypeUtils.getBooleanValue(c.getInt(i++)));
		// setUserDownloaded() clears the path when the flag changes, so the path must be assigned
		// after it.
		path = c.getString(i++);
	}

	// == Override: Object ==
	@Override
	public String toString() {
		// getRemoteFile() performs a lookup on every call.
		return TAG + " Type: " + getType() + " " + getRemoteFile();
	}
}
