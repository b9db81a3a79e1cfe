package com.elrador.file;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.elrador.api.R;
import com.elrador.api.ZumoFileBase;
import com.elrador.api.ZumoIdentifiable;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.configuration.BrandSettings;
import com.elrador.configuration.ServerSettings;
import com.elrador.constants.FileCategory;
import com.elrador.constants.ZDConstants;
import com.elrador.constants.internal.ResourceType;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.file.cache.CachedFile;
import com.elrador.filesystem.FileLock;
import com.elrador.local.server.LocalServer;
import com.elrador.sync.SyncTask;
import com.elrador.sync.files.FileMetadataSyncTask;
import com.elrador.sync.server.ServerRootsSyncTask;
import com.elrador.utils.TypeUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a remote file under a server for which we have metadata.
 */
public class RemoteFile extends DBRow implements ZumoFileBase {
    private static final String TAG = RemoteFile.class.getSimpleName();

    private static RemoteFile superRoot;
    private static RemoteFile userDownloadedRoot;
    private static RemoteFile zumoRoot;

    // Fake file_id for the virtual root of all server roots
    private static final long SUPER_ROOT_ID = -5L;
    // Fake file_id for the virtual root of all user downloaded files
    static final long DOWNLOADED_ID = -6L;
    // Fake file_id for the virtual root of all ZumoDrive files
    private static final long ZUMO_ROOT_ID = -7L;

    // This is not backed by a real file_id on the server.
    public static final long EMPTY_ROOT_ID = 0L;

    private static final long SUPER_ROOT_PARENT_ID = -9L;

    private static final String TABLE_NAME = "remote_files";

    // The initial unlocked value for the server root.
    private static final long INITIAL_ROOT_ID = 0L;

    /**
     * This cache is shared by all instances. getByFileId reads from it, and delete() invalidates
     * entries in it.
     */
    private static RemoteFileCache fileCache = new RemoteFileCache(500);

    /**
     * A value of -1 means no remote file. getByFileId returns null for it.
     */
    private long fileId = -1;               /* The file id on the server */
    private String serverId;                /* The server ID*/
    private long parentId;                  /* id of the parent on the phone */
    private long parentFileId;              /* fildId of the parent from the server */
    private String name;                    /* name */
    private String type;                    /* type of the file (folder, file) */
    private long size;                      /* size */
    private FileCategory category = FileCategory.Other;
    private String digest;                  /* digest */
    private String previewType;             /* Preview type */
    private String previewUrl;              /* Preview URL */
    private long lastModified;              /* Last-modified time */
    private long lastFetched;               /* Last time our attributes were brought up-to-date. */

    private boolean fileCached;             /* Set to true if downloaded */
    private boolean previewCached;          /* Set to true if preview is downloaded */
    private boolean thumbnailCached;        /* Set to true if thumbnail downloadeded */
    private boolean userDownloaded;         /* Set to true if this file was downloaded by the user */

    // Only save if any of these columns are dirty.
    private boolean fileCacheDirty = false;
    private boolean previewCacheDirty = false;
    private boolean thumbCacheDirty = false;
    private boolean userDownloadDirty = false;

    private static final int LIST_DELAY = 10 * 1000; // 10 seconds

    /**
     * The static roots are cleared too, so the next getter re-reads or recreates them.
     */
    public static synchronized void clearFileCache() {
        superRoot = null;
        userDownloadedRoot = null;
        zumoRoot = null;
        if (fileCache != null) {
            fileCache.clear();
        }
    }

    /**
     * Each root getter follows the same order. It drops a held static that no longer has the
     * root's ids, then looks in the database, and only then creates and saves a new record. All of
     * this runs under the class lock.
     */
    public static synchronized RemoteFile getSuperRoot() {
        // Only re-use the root if it is indeed a root.
        if (superRoot != null &&
            (superRoot.getFileId() != SUPER_ROOT_ID ||
             !superRoot.getServerId().equals("")) ) {

            superRoot = null;
        }

        if (superRoot == null) {
            superRoot = getByFileId(SUPER_ROOT_ID, "");
        }

        if (superRoot == null) {
            superRoot = new RemoteFile();
            superRoot.setFileId(SUPER_ROOT_ID);
            superRoot.setServerId("");
            // The super root's parent ids use a sentinel that isRoot() also accepts.
            superRoot.setParentId(SUPER_ROOT_PARENT_ID);
            superRoot.setParentFileId(SUPER_ROOT_PARENT_ID);
            superRoot.setType("folder");
            superRoot.setFileName(ZumoDroid.getAppContext().getResources().getString(R.string.home));
            superRoot.save();
        }
        return superRoot;
    }

    public static synchronized RemoteFile getZumoRoot() {
        // Only re-use the root if it is indeed a root.
        if (zumoRoot != null &&
            (zumoRoot.getFileId() != ZUMO_ROOT_ID ||
             !zumoRoot.getServerId().equals("")) ) {

            zumoRoot = null;
        }

        if (zumoRoot == null) {
            zumoRoot = getByFileId(RemoteFile.ZUMO_ROOT_ID, "");
        }

        if (zumoRoot == null) {
            zumoRoot = new RemoteFile();
            zumoRoot.setFileId(RemoteFile.ZUMO_ROOT_ID);
            zumoRoot.setServerId("");
            // The Zumo root hangs under the super root, creating that first if needed. The nested
            // synchronized call re-enters the same class lock.
            zumoRoot.setParentId(getSuperRoot().getId());
            zumoRoot.setParentFileId(getSuperRoot().getFileId());
            zumoRoot.setType("folder");
            zumoRoot.setFileName(ZumoDroid.getAppContext().getResources().getString(R.string.my_drive,
                                                                                    BrandSettings.getZumoDriveBrandName()));
            // Save an empty server-id record
            zumoRoot.save();
        }
        return zumoRoot;
    }

    public static synchronized RemoteFile getUserDownloadedRoot() {
        // Only re-use the root if it is indeed a root.
        if (userDownloadedRoot != null &&
            (userDownloadedRoot.getFileId() != DOWNLOADED_ID ||
             !userDownloadedRoot.getServerId().equals("")) ) {

            userDownloadedRoot = null;
        }

        if (userDownloadedRoot == null) {
            userDownloadedRoot = getByFileId(RemoteFile.DOWNLOADED_ID, "");
        }

        if (userDownloadedRoot == null) {
            userDownloadedRoot = new RemoteFile();
            userDownloadedRoot.setFileId(RemoteFile.DOWNLOADED_ID);
            userDownloadedRoot.setServerId("");
            userDownloadedRoot.setParentId(getSuperRoot().getId());
            userDownloadedRoot.setParentFileId(getSuperRoot().getFileId());
            userDownloadedRoot.setType("folder");
            userDownloadedRoot.setFileName(ZumoDroid.getAppContext().getResources().getString(R.string.downloaded));
            userDownloadedRoot.save();
        }
        return userDownloadedRoot;
    }

    public static synchronized RemoteFile getRootWithServerId(String serverId) {
        // An empty server id returns null here, even though the Zumo root has an empty server id.
        if (serverId == null || serverId.equals(""))
            return null;

        for (RemoteFile root : getSuperRoot().getChildren()) {
            if (root.getServerId().equals(serverId))
                return root;
        }
        return null;
    }

    /**
     * Get by the local id.
     *
     * @param id
     * @return
     */
    public static RemoteFile getById(long id) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getById() for non-existent database.");
            return new RemoteFile();
        } else {
            return db.getRecord(RemoteFile.class, SQL.FILE_GET_BY_ID,
                                id);
        }
    }

    /**
     * Allow passing any class that implements ZumoIdentifiable and get
     * the corresponding RemoteFile back.
     *
     * WARNING: If you try to use other classes for this method and create
     * a RemoteFile not in the database (no id) you will get screwed!
     *
     * @param file
     * @return
     */
    public static RemoteFile getByFile(ZumoIdentifiable file) {
        // Take care of some special root cases.
        if (file == null) {
            // A null file stands for the home level, so the super root is returned.
            return getSuperRoot();
        } else if (file instanceof RemoteFile) {
            return (RemoteFile) file;
        } else if (isUserDownloadedRoot(file)) {
            // The downloaded root is resolved through its getter, so it is created if it is
            // missing.
            return getUserDownloadedRoot();
        } else {
            return getByFileId(file.getFileId(), file.getServerId());
        }
    }

    /**
     * Get by the remote id and server id. Remote metadata will have a unique
     * file ID per server.
     *
     * @param remoteId
     * @param serverId
     * @return
     */
    public static RemoteFile getByFileId(long remoteId, String serverId) {
        // With no database, an empty unsaved RemoteFile is returned, not null. A remote id of -1
        // returns null.
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getByRemoteId() for non-existent database.");
            return new RemoteFile();
        } else if (remoteId == -1) {
            // Remote IDs of -1 indicate the object is not backed by a remote
            // file, so null is returned.
            return null;
        } else {
            // A null server id is looked up as "", which is the form the virtual roots are saved
            // under.
            if (serverId == null)
                serverId = "";

            // Attempt to hit the cache.
            RemoteFile file = fileCache.get(remoteId, serverId);
            // fileCache is checked before the database.
            if (file != null)
                return file;
            else
                return db.getRecord(RemoteFile.class, SQL.FILE_GET_BY_FILE_ID,
                                    remoteId, serverId);
        }
    }

    /**
     * Given a list of fileIds, return the subset that has already been downloaded by the user
     *
     * @param serverId
     * @param fileIds
     * @return
     */
    public static List<Long> filterDownloadedFiles(String serverId, List<Long> fileIds) {
        if (fileIds == null) {
            return Collections.emptyList();
        }

        if (serverId == null) {
            serverId = "";
        }

        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke filterDownloadedFiles() for non-existent database.");
            return Collections.<Long>emptyList();
        } else {
            // We don't guarantee the order in which SQLite returns the result set.
            // Therefore, we need to ensure that the result set is still in the
            // "order as listed in the fileIds argument".
            List<Long> matched = db.getList(Long.class,
                                            "SELECT file_id FROM remote_files WHERE user_downloaded=1 AND file_cached=1 "
                                            + "AND server_id=? AND file_id IN ("
                                            + TypeUtils.joinStrings(fileIds) + ")",
                                            serverId);

            // matched has no defined order. When its size equals fileIds.size(), the caller's own
            // list is returned as it is, not a copy. Otherwise the result is rebuilt in fileIds
            // order. For example, fileIds [9, 4, 7] with matched [7, 9] gives [9, 7].
            int matchedSize = matched.size();

            // Skip the extra work if everything matches up.
            if (fileIds.size() != matchedSize) {
                // Turn matched into a set...
                Set<Long> matchedSet = new HashSet<Long>(matched);
                // Reinitialize result set as an arraylist of initial capacity.
                List<Long> result = new ArrayList<Long>(matchedSize);
                for (Long fileId : fileIds) {
                    // Stops scanning once as many ids as the query returned have been collected.
                    if (result.size() == matchedSize)
                        break;
                    if (matchedSet.contains(fileId))
                        result.add(fileId);
                }
                return result;
            } else {
                // All items matched
                return fileIds;
            }
        }
    }

    // Resolve two file paths into something non-trivial
    public static String getRemotePath(String parent, String child) {
        // A slash is added only when parent does not already end with one. So ("/a/", "b") gives
        // "/a/b", ("/a", "b") gives "/a/b", and ("", "b") gives "/b".
        int lastIndex = parent.lastIndexOf("/");
        if (lastIndex != -1 && lastIndex == parent.length() - 1) {
            return parent + child;
        }
        return parent + "/" + child;
    }

    /**
     * Return a list of all remote files downloaded by the user. Is there not
     * some more Java-supported way of doing this? *ahem*
     *
     * @return
     */
    public static List<RemoteFile> getUserDownloads() {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getUserDownloads() for non-existent database.");
            return Collections.emptyList();
        } else {
            return db.getList(RemoteFile.class, SQL.FILE_ALL_USER_DOWNLOADS);
        }
    }

    /**
     * A more optimal version of USER_DOWNLOAD_OF_TYPE which does not perform
     * additional filtering.
     *
     * @param cat
     * @return
     */
    public static List<RemoteFile> getUserDownloadsOfType(FileCategory cat) {
        if (cat == null) {
            return Collections.emptyList();
        } else {
            Database db = Database.getInstance();
            if (db == null) {
                Log.w(TAG, "Cannot invoke getUserDownloads() for non-existent database.");
                return Collections.emptyList();
            } else {
                return db.getList(RemoteFile.class, SQL.FILE_USER_DOWNLOADS_OF_TYPE,
                                  cat.ordinal());
            }
        }
    }

    /**
     * Overloaded version of getUserDownloadsOfType which runs some client side
     * filtering.
     *
     * @param cats
     * @return
     */
    public static List<RemoteFile> getUserDownloadsOfType(List<FileCategory> cats) {
        if (cats == null || cats.isEmpty()) {
            return Collections.emptyList();
        } else {
            // ouch, but no choice!
            List<RemoteFile> files = getUserDownloads();
            // The loop runs over an array copy, so items can be removed from files during
            // iteration.
            for (RemoteFile file : files.toArray(new RemoteFile[0])) {
                if (!cats.contains(file.getCategory())) {
                    files.remove(file);
                }
            }
            return files;
        }
    }

    /**
     * parentId is set first because updateAttributesAndSave saves the record and fills in every
     * other field.
     */
    public static synchronized RemoteFile createRemoteFileFromZumoFile(ZumoFile fileInfo, RemoteFile parent) {

        RemoteFile rFile = new RemoteFile();
        if (parent != null) {
            rFile.setParentId(parent.getId());
        }
        // fill in other attributes
        rFile.updateAttributesAndSave(fileInfo);

        return rFile;
    }

    /**
     * A newly made child is not saved. Its type and remaining fields are left unset.
     */
    public RemoteFile findOrCreate(String name) {
        RemoteFile rFile = getChildByName(name);
        if (rFile == null) {
            rFile = new RemoteFile();
            rFile.setFileName(name);
            rFile.setParentId(getId());
            rFile.setParentFileId(getFileId());
            rFile.setServerId(getServerId());
        }
        return rFile;
    }

    /**
     * This function makes a directory hierarchy at a particular location if it does not
     * already exist.
     *
     * @param path directory all absolute path
     * @param overwriteFlag if true overwrites any old files
     * @return null in case of failure, otherwise deepest directory
     */
    public static RemoteFile makeRemoteDirectories(String path, boolean overwriteFlag) {
        // Only absolute paths are accepted.
        if ((path == null) || !path.startsWith("/")) {
            return null;
        }

        // The empty parts from a leading slash or from "//" are skipped in the loop. A path of "/"
        // returns the Zumo root itself.
        String dirs[] = path.split("/");
        RemoteFile parent = RemoteFile.getZumoRoot();
        RemoteFile child = parent;

        // Create the directories one level at a time
        for (String dir : dirs) {
            if (!dir.equals("")) {
                child = parent.makeRemoteDirectory(dir, overwriteFlag);
                // On the first failure, null is returned. Levels already created stay in place
                // both on the server and in the database.
                if (child == null) {
                    return child;
                } else {
                    parent = child;
                }
            }
        }

        return child;
    }

    /**
     * This function makes a directory below this directory if it does not
     * already exist.
     *
     * @param filename directory name to be created
     * @param overwriteFlag if true overwrites any old files
     * @return null in case of failure, otherwise remotefile
     */
    public RemoteFile makeRemoteDirectory(String filename, boolean overwriteFlag) {
        if ((filename == null) || filename.equals("") || !isDir()) {
            return null;
        }

        // check db for filename which is being passed
        RemoteFile file = getChildByName(filename);

        // A non-folder with the same name is replaced only when overwriteFlag is set. Otherwise
        // the whole call fails.
        if (file != null && !file.isDir()) {
            // if not directory, check if we are overwriting files
            if (overwriteFlag) {
                file.delete();
                file = null;
            } else {
                return null;
            }
        }

        if (file == null) {

            file = new RemoteFile();
            file.setFileName(filename);
            file.setParentId(getId());
            file.setParentFileId(getFileId());
            file.setServerId(getServerId());
            file.setType("folder");
            // This local timestamp is replaced by the server's value in updateAttributesAndSave
            // when putFolder succeeds.
            long currentTime = System.currentTimeMillis();
            file.setLastModified(currentTime);
            try {
                // Update server with new Directory
                ZumoFile fInfo = ZumoManager.getInstance().putFolder(file);
                // A null reply from putFolder leaves no local record.
                if (fInfo != null) {
                    file.updateAttributesAndSave(fInfo);
                } else {
                    file = null;
                }
            } catch (IOException e) {
                Log.e(TAG, "Unable to create remote directory: " + getRemotePath() + "/" + file.getFileName(), e);
                file = null;
            }
        }
        return file;
    }

    @Override
    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    /**
     * Reload fields based on what's in the database based on the primary keys
     * of this file. If this is the SUPER_ROOT or USER_DOWNLOADED_ROOT, then
     * we are more than OK.
     *
     * @return
     */
    public RemoteFile reload() {
        // Virtual roots are reloaded through their getters so they keep being validated.
        if (isSuperRoot()) {
            return getSuperRoot();
        } else if (isUserDownloadedRoot()) {
            return getUserDownloadedRoot();
        } else {
            return getByFileId(getFileId(), getServerId());
        }
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getParentFileId() {
        return parentFileId;
    }

    public void setParentFileId(long parentFileId) {
        this.parentFileId = parentFileId;
    }

    public boolean isSuperRoot() {
        return isSuperRoot(this);
    }

    public static boolean isSuperRoot(ZumoIdentifiable file) {
        return file.getFileId() == SUPER_ROOT_ID &&
            (file.getServerId() == null || file.getServerId().equals(""));
    }

    public boolean isUserDownloadedRoot() {
        return isUserDownloadedRoot(this);
    }

    public static boolean isUserDownloadedRoot(ZumoIdentifiable file) {
        return file.getFileId() == DOWNLOADED_ID &&
            (file.getServerId() == null || file.getServerId().equals(""));
    }

    public boolean isZumoRoot() {
        return isZumoRoot(this);
    }

    public static boolean isZumoRoot(ZumoIdentifiable file) {
        return file.getFileId() == ZUMO_ROOT_ID &&
            (file.getServerId() == null || file.getServerId().equals(""));
    }

    /**
     * isRoot() may create and save the super root as a side effect.
     */
    public boolean isRoot() {
        /* Also true for parentId = SUPER_ROOT_PARENT_ID */
        return (getParentId() == SUPER_ROOT_PARENT_ID || getParentId() == getSuperRoot().getId());
    }

    @Override
    public String getFileName() {
        return name;
    }

    public void setFileName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public long getFileSize() {
        return size;
    }

    public void setFileSize(long size) {
        this.size = size;
    }

    @Override
    public FileCategory getCategory() {
        return category;
    }

    public void setCategory(FileCategory cat) {
        this.category = cat;
    }

    public String getDigest() {
        return digest;
    }

    public void setDigest(String digest) {
        this.digest = digest;
    }

    public String getPreviewType() {
        return previewType;
    }

    public void setPreviewType(String previewType) {
        this.previewType = previewType;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long l) {
        lastModified = l;
    }

    public long getLastFetched() {
        return lastFetched;
    }

    public void setLastFetched(long lastFetched) {
        this.lastFetched = lastFetched;
    }

    public boolean isResourceCached(ResourceType type) {
        switch(type) {
        case PREVIEW:
            return isPreviewCached();
        case THUMBNAIL:
            return isThumbnailCached();
        // DOWNLOAD and STREAM share the file_cached flag.
        case DOWNLOAD:
        case STREAM:
            return isFileCached();
        }
        // No other types of resources can be cached.
        return false;
    }

    @Override
    public boolean isFileCached() {
        return fileCached;
    }

    /**
     * The setDirty argument replaces the dirty flag rather than adding to it. Calling with false
     * clears a pending write for this column.
     */
    protected void setFileCached(boolean fileCached, boolean setDirty) {
        this.fileCached = fileCached;
        this.fileCacheDirty = setDirty;
    }

    public boolean isPreviewCached() {
        return previewCached;
    }

    protected void setPreviewCached(boolean previewCached, boolean setDirty) {
        this.previewCached = previewCached;
        this.previewCacheDirty = setDirty;
    }

    public boolean isThumbnailCached() {
        return thumbnailCached;
    }

    protected void setThumbnailCached(boolean thumbnailCached, boolean setDirty) {
        this.thumbnailCached = thumbnailCached;
        this.thumbCacheDirty = setDirty;
    }

    @Override
    public boolean isUserDownloaded() {
        return userDownloaded;
    }

    private void setUserDownloaded(boolean downloaded, boolean setDirty) {
        this.userDownloaded = downloaded;
        this.userDownloadDirty = setDirty;
    }

    public boolean isDir() {
        return getType().equals("folder");
    }

    /**
     * @return isDir()
     */
    public boolean getIsDir() {
        return isDir();
    }

    /**
     * Return the path of the destination taking into accound whether
     * there is a "/" at the end
     * @return remote path of destination
     */
    public String getRemotePath() {

        RemoteFile parentFile = getParent();
        if (parentFile != null) {
            return getRemotePath(parentFile.getRemotePath(), getFileName());
        }
        return "";
    }

    /**
     * Tells the screens showing this folder that its children changed.
     */
    public void postSyncBroadcast() {
        Intent intent = new Intent(ZDConstants.ACTION_SYNC_FILES);
        intent.putExtra(ZDConstants.INTENT_FILE_ID_KEY, getFileId());
        intent.putExtra(ZDConstants.INTENT_FILE_SERVER_ID_KEY, getServerId());
        ZumoDroid.getAppContext().sendBroadcast(intent);
    }

    /**
     * Takes a collection of children and attempts to update the current record.
     *
     * @param children
     */
    public void processChildren(List<ZumoFile> children) {
        // Files that still exist on the server
        Set<String> fileNames = new HashSet<String>();
        List<RemoteFile> oldChildren = getChildren();

        // Names are collected before any filtering below. An entry skipped for the Zumo drive
        // still keeps a same-named old child from being removed.
        for (ZumoFile fInfo : children) {
            if (fInfo == null) {
                continue;
            }

            // Save list of files still on the server to reconcile.
            fileNames.add(fInfo.getFileName());

            long remoteId = fInfo.getFileId();
            String serverId = fInfo.getServerId();

            // Don't include the Zumo drive if we are not told to do so.
            if (StringUtils.isEmpty(serverId) && !ServerSettings.includeZumoDrive()) {
                // An empty server id marks a Zumo drive entry. Those entries are dropped unless
                // ServerSettings allows them.
                continue;
            }

            // Compensate in case our metadata got messed up. We should be
            // checking all uses of initializing roots.
            if (isRoot() && getFileId() == 0 && !isSuperRoot()) {
                // A server root still at file id 0 adopts the parent file id reported by its first
                // child and is saved straight away.
                setFileId(fInfo.getParentFileId());
                save();
            }

            /* Update or create our local record for the corresponding remote file */
            RemoteFile remoteFile = getByFileId(remoteId, serverId);
            // The lookup order is the (file id, server id) pair first, then a same-named child of
            // this folder, then a new unsaved record.
            if (remoteFile == null) {
                remoteFile = getChildByName(fInfo.getFileName());
            }
            if (remoteFile == null) {
                remoteFile = new RemoteFile();
            }

            remoteFile.setParentId(getId());
            remoteFile.setParentFileId(getFileId());

            FileLock lock = null;
            // Only records already in the database are locked. A new record has nothing for
            // another thread to hold.
            if (!remoteFile.isNewRecord()) {
                lock = new FileLock(remoteFile);
                lock.acquire();
            }

            try {
                // Pre-loaded records only need a reload if the object existed previously.
                if (!remoteFile.isNewRecord()) {
                    // The record is reloaded under the lock, so updates start from the stored
                    // state. A failed reload skips this entry, and the finally block still
                    // releases the lock.
                    remoteFile = remoteFile.reload();
                }

                // Skip if we could not load the record.
                if (remoteFile == null) {
                    continue;
                }

                remoteFile.updateAttributesAndSave(fInfo);

                // In case the record was consolidated...
                remoteFile.setParentId(getId());
                // updateAttributesAndSave set parentFileId from the server data. The parent link
                // is forced back to this folder and saved again.
                remoteFile.setParentFileId(getFileId());

                // This will update the official metadata for the file
                remoteFile.save();
            } finally {
                if (lock != null) {
                    lock.release();
                }
            }
        }

        // Reconcile files that are not on the server and remove them
        List<RemoteFile> toBeRemoved = new ArrayList<RemoteFile>();
        // Old children are matched by file name, not by id. Any child whose name no longer appears
        // on the server is deleted, along with everything under it.
        for (RemoteFile oldChild : oldChildren) {
            if (!fileNames.contains(oldChild.getFileName())) {
                toBeRemoved.add(oldChild);
            }
        }
        // Remove the downloaded folder (user downloaded folder virtual root) from children
        if (isSuperRoot() && (toBeRemoved.contains(getUserDownloadedRoot()))) {
            // The downloaded virtual root is stored as a super-root child but never comes from the
            // server, so it is kept.
            toBeRemoved.remove(getUserDownloadedRoot());
        }

        // Remove records which are no longer relevant
        for (RemoteFile r : toBeRemoved) {
            r.delete();
        }
    }

    // DBRow

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /*
     * Maps an empty string to "" or to null, depending on the flag.
     */
    private String valueForString(String value, boolean getInvalidated) {
        // StringUtils.isEmpty treats both null and "" as empty.
        boolean empty = StringUtils.isEmpty(value);
        if (empty && getInvalidated) {
            return "";
        } else if (empty) {
            return null;
        } else {
            return value;
        }
    }

    @Override
    public ContentValues getValues() {
        return getValues(true, false);
    }

    /**
     * getInvalidated decides whether empty strings are stored as "" or as null. getCached writes
     * all four cache columns instead of only the dirty ones.
     */
    public ContentValues getValues(boolean getInvalidated, boolean getCached) {
        // Store the correct name for the super-super root.
        if (isSuperRoot()) {
            setFileName(ZumoDroid.getAppContext().getResources().getString(R.string.home));
        } else if (isUserDownloadedRoot()) {
            setFileName(ZumoDroid.getAppContext().getResources().getString(R.string.downloaded));
        } else if (isZumoRoot()) {
            setFileName(ZumoDroid.getAppContext().getResources().getString(R.string.my_drive,
                                                                           BrandSettings.getZumoDriveBrandName()));
        }

        // Each save first resets the names of the three virtual roots to the current resource
        // strings.
        ContentValues values = new ContentValues();
        values.put("id", getId());
        values.put("file_id", getFileId());
        values.put("server_id", valueForString(getServerId(), getInvalidated));
        values.put("parent_id", getParentId());
        values.put("parent_file_id", getParentFileId());
        values.put("file_name", valueForString(getFileName(), getInvalidated));
        values.put("type", valueForString(getType(), getInvalidated));
        values.put("size", getFileSize());
        values.put("category", getCategory().ordinal());
        values.put("digest", valueForString(getDigest(), getInvalidated));
        values.put("preview_type", valueForString(getPreviewType(), getInvalidated));
        values.put("preview_url", valueForString(getPreviewUrl(), getInvalidated));
        values.put("last_modified", getLastModified());
        values.put("last_fetched", getLastFetched());
        // Cache columns absent from the values are left unwritten, so saving a record does not
        // overwrite flags it never changed.
        if (getCached || fileCacheDirty)
            values.put("file_cached", isFileCached());
        if (getCached || previewCacheDirty)
            values.put("preview_cached", isPreviewCached());
        if (getCached || thumbCacheDirty)
            values.put("thumbnail_cached", isThumbnailCached());
        if (getCached || userDownloadDirty)
            values.put("user_downloaded", isUserDownloaded());
        return values;
    }

    /**
     * Values for a ZumoFile keep null for empty strings and always include all cache flags.
     */
    public ZumoFile asZumoFile() {
        ZumoFile file = new ZumoFile(getValues(false, true));
        if (isRoot() && !isSuperRoot()) {
            // XXX: hardcoded these, but since we actually commingle a whole bunch
            // of servers under a single RemoteFile log, one could make the
            // argument. Or alternatively, this SHOULD be all using the LocalServer
            // object instead of ZumoFile.
            String platform = "Windows";

            if (isUserDownloadedRoot()) {
                // Force the client to fall-back on the icon for the
                // "Downloaded" folder.
                platform = "Downloaded";
            } else {
                // This should return a server for all intents and
                // purposes.
                LocalServer local = LocalServer.getByServerId(getServerId());
                // When no LocalServer is known for this id, the platform stays "Windows".
                if (local != null) {
                    platform = local.getServerInfo().getPlatform();
                }
            }
            file.setServerPlatform(platform);
        }
        return file;
    }

    @Override
    protected void initFromCursor(Cursor cursor) {
        // The column order must match the SELECT used by the SQL constants. last_fetched sits
        // after thumbnail_cached, which is not the order getValues writes. Cache flags load with
        // dirty=false, so an unchanged record does not rewrite them.
        int pos = 0;
        setId(cursor.getLong(pos++));
        setFileId(cursor.getLong(pos++));
        setServerId(cursor.getString(pos++));
        setParentId(cursor.getLong(pos++));
        setParentFileId(cursor.getLong(pos++));
        setFileName(cursor.getString(pos++));
        setType(cursor.getString(pos++));
        setFileSize(cursor.getLong(pos++));
        setCategory(FileCategory.getFileType(cursor.getInt(pos++)));
        setDigest(cursor.getString(pos++));
        setPreviewType(cursor.getString(pos++));
        setPreviewUrl(cursor.getString(pos++));
        setLastModified(cursor.getLong(pos++));
        setFileCached(TypeUtils.getBooleanValue(cursor.getInt(pos++)), false);
        setPreviewCached(TypeUtils.getBooleanValue(cursor.getInt(pos++)), false);
        setThumbnailCached(TypeUtils.getBooleanValue(cursor.getInt(pos++)), false);
        setLastFetched(cursor.getLong(pos++));
        setUserDownloaded(TypeUtils.getBooleanValue(cursor.getInt(pos++)), false);
    }

    @Override
    public String getDefaultWhereClause() {
        // The id is compared as a quoted string literal.
        return "id" + "=" + "\"" + getId() + "\"";
    }

    @Override
    public void delete() {
        Log.d(TAG, "Deleting remote file reference");

        // If this is a user downloaded file, this was called originally by a
        // sync operation and we should try to shove this into the user
        // downloaded directory, if possible.
        //
        // Otherwise, do not do this since visible children will not be
        // removed from the UI.
        if (isUserDownloaded() &&
            (getCategory().equals(FileCategory.Photo) && isPreviewCached() ||
             isFileCached())) {

            // Because && binds tighter than ||, this branch runs only for user-downloaded files
            // that are either fully cached or are photos with a cached preview. Such files are
            // moved under the downloaded root and saved, not deleted.
            RemoteFile downloadedRoot = getUserDownloadedRoot();
            setParentId(downloadedRoot.getId());
            setParentFileId(downloadedRoot.getFileId());

            // Move this file to the user downloaded folder.
            save();
        } else {
            // Delete all children before removing this record.
            if (isDir()) {
                // Delete all children if this is a directory...
                List<RemoteFile> children = getChildren();
                for (RemoteFile child : children) {
                    child.delete();
                }
            }

            // Remove the corresponding photo album.
            PhotoAlbum album = PhotoAlbum.getByFile(this);
            if (album != null) {
                album.delete();
            }

            // Invalidate any cached files corresponding to this file.
            List<CachedFile> cache = CachedFile.getAllByClientId(getId());
            for (CachedFile cached : cache) {
                cached.deleteSkipUpdate();
            }

            // Remove the corresponding song info.
            SongInfo songInfo = SongInfo.getByFile(this);
            if (songInfo != null) {
                songInfo.delete();
            }

            VideoNode node = VideoNode.getByFile(this);
            if (node != null) {
                node.delete();
            }

            // Remove our record.
            super.delete();

            // The cache entry is dropped after the row is gone, so a later getByFileId cannot
            // return the deleted record.
            fileCache.invalidate(getFileId(), getServerId());
        }
    }

    /**
     * Get all children of this file. This should be used by processChildren
     * to track down orphaned files.
     *
     * @return
     */
    public List<RemoteFile> getChildren() {
        // The downloaded root has no stored children and lists all user downloads instead.
        if (isUserDownloadedRoot()) {
            return getUserDownloads();
        } else {
            Database db = Database.getInstance();
            if (db == null) {
                Log.w(TAG, "Cannot invoke getChildren() for non-existent database.");
                return Collections.emptyList();
            } else {
                // If this is a new record, there will be no corresponding record in
                // the remote_files table, hence no returned list from the database.
                if (getId() == NO_ID)
                    return Collections.emptyList();
                else
                    return db.getList(RemoteFile.class, SQL.FILE_GET_CHILDREN,
                                      getId());
            }
        }
    }

    public List<RemoteFile> getChildrenOfType(FileCategory type) {
        if (isUserDownloadedRoot()) {
            return getUserDownloadsOfType(type);
        } else {
            Database db = Database.getInstance();
            if (db == null) {
                Log.w(TAG, "Cannot invoke getChildren() for non-existent database.");
                return Collections.emptyList();
            } else {
                // If this is a new record, there will be no corresponding record in
                // the remote_files table, hence no returned list from the database.
                if (getId() == NO_ID)
                    return Collections.emptyList();
                else
                    return db.getList(RemoteFile.class, SQL.FILE_GET_CHILDREN_OF_TYPE,
                                      getId(), type.ordinal());
            }
        }
    }

    public long getNumChildren() {
        if (isUserDownloadedRoot()) {
            return getChildren().size();
        } else {
            Database db = Database.getInstance();
            if (db == null) {
                Log.w(TAG, "Cannot invoke getNumChildren() for non-existent database.");
                return -1;
            } else {
                return db.getRecord(Long.class, SQL.FILE_GET_NUM_CHILDREN,
                                    getId());
            }
        }
    }

    public RemoteFile getChildByName(String childName) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getChildByName() for non-existent database.");
            return new RemoteFile();
        } else {
            return db.getRecord(RemoteFile.class, SQL.FILE_GET_CHILD_BY_NAME,
                                getId(), childName);
        }
    }

    public List<RemoteFile> getSortedChildren() {
        List<RemoteFile> children = getChildren();

        // For the home directory, add the "Downloads" directory to the list of
        // children.
        if (this.isSuperRoot()) {
            RemoteFile userDownloadedRoot = getUserDownloadedRoot();
            // The downloaded root is added to the super root's listing only if it is not already a
            // stored child.
            if (!children.contains(userDownloadedRoot))
                children.add(userDownloadedRoot);
        }
        // Folders sort before files, then by name ignoring case.
        Collections.sort(children, new Comparator<RemoteFile>() {
                @Override
                public int compare(RemoteFile arg0, RemoteFile arg1) {
                    RemoteFile f1 = arg0;
                    RemoteFile f2 = arg1;
                    String s1 = f1 == null ? "" : f1.getFileName();
                    String s2 = f2 == null ? "" : f2.getFileName();
                    /* Directory should always be before file */
                    if (f1.isDir() && !f2.isDir()) {
                        return -1;
                    } else if (!f1.isDir() && f2.isDir()) {
                        return 1;
                    } else {
                        return s1.compareToIgnoreCase(s2);
                    }
                }
            });

        return children;
    }

    /**
     * Queue up a sync task that will fetch and update the metadata for this file.
     *
     * NOTE: We return whether we ended up queuing or not.
     */
    public boolean updateIfNecessary(SyncTask.SyncTaskListener handler) {
        // getNumChildren returns -1 when there is no database, which keeps the normal delay.
        long numChildren = getNumChildren();
        long delay = LIST_DELAY;

        // If the number of children is zero, reduce the delay...
        if (numChildren == 0) {
            // A folder with no children is refetched unless it was fetched less than 2 ms ago.
            delay = 2;
        }

        // Both sides are in milliseconds, so LIST_DELAY means 10 000 ms.
        if ((System.currentTimeMillis() - getLastFetched()) < delay)
            return false;

        if (isUserDownloadedRoot()) {
            // Nothing really needs an update here other than the files
            // themselves.
            return false;
        } else {
            // Sync children with the server.
            if (isSuperRoot()) {
                new ServerRootsSyncTask(handler).enqueue();
            } else {
                new FileMetadataSyncTask(this, FileMetadataSyncTask.Type.CHILDREN, handler).enqueue();
            }
            return true;
        }
    }

    /* We can use getById here because the id must exist on phone and therefore can find it */
    public RemoteFile getParent() {
        // With no database, getById returns an empty record, not null.
        return getById(getParentId());
    }

    /**
     * Re-checks whether the resource of the given cached file is still cached
     * and updates the flags of the corresponding remote file. If the cached
     * file is null, we do nothing.
     *
     * @param cFile
     */
    public static void validateResourceCached(CachedFile cFile) {
        validateResourceCached(cFile, false);
    }

    /**
     * With forceUncached the copy is treated as missing without touching the cache path.
     */
    public static void validateResourceCached(CachedFile cFile, boolean forceUncached) {
        RemoteFile file = (cFile == null ? null : cFile.getRemoteFile());
        if (file == null)
            return;

        // The lock is taken on the instance from the cached file, before the record is looked up
        // again below.
        FileLock fileLock = new FileLock(file);
        fileLock.acquire();

        try {
            File cachePath = forceUncached ? null : cFile.getCachePath();
            boolean cached = cachePath != null ? cachePath.exists() : false;

            /*
             * Add the check for digest if it is not empty. If the digest is different,
             * we have an update of a new file on the server. So we do not show
             * the old file even if the checkin cache returned the value
             */
            if (cached && !StringUtils.isEmpty(file.getDigest())
                && !StringUtils.isEmpty(cFile.getDigest())
                && !StringUtils.equals(file.getDigest(), cFile.getDigest())) {
                // A copy whose digest differs from the record's is treated as missing. If either
                // digest is empty, the check is skipped.
                cached = false;
            }

            /*
             * Need to get an updated file instance in case it has changed since
             * the last time we had a copy of it.
             */
            file = RemoteFile.getByFileId(file.getFileId(), file.getServerId());
            // The record is fetched again so flags set by other writers since the cached file was
            // loaded are not lost. The fetched instance may come from fileCache.
            if (file != null) {
                switch(cFile.getType()) {
                case PREVIEW:
                    file.setPreviewCached(cached, true);
                    break;
                case THUMBNAIL:
                    file.setThumbnailCached(cached, true);
                    break;
                case DOWNLOAD:
                case STREAM:
                    file.setFileCached(cached, true);

                    // When a download or stream copy is missing, user_downloaded is also cleared.
                    if (cached && cFile.isUserDownloaded() != file.isUserDownloaded()) {
                        file.setUserDownloaded(true, true);
                    } else if (!cached && file.isUserDownloaded()) {
                        file.setUserDownloaded(false, true);
                    }
                    break;
                }
                file.save();
            }
        } finally {
            fileLock.release();
        }
    }

    public void updateAttributesAndSave(ZumoFile fInfo) {
        // oldModified and oldSize are read before any setter runs, because the setters below
        // overwrite them. The stored last-modified is in milliseconds and the server sends
        // seconds, so the incoming value is scaled by 1000 (120 s becomes 120000 ms) before it is
        // compared. Any difference in that value or in size counts as a change.
        long oldModified = getLastModified();
        long newModified;
        long oldSize = getFileSize();
        long newSize;

        setFileId(fInfo.getFileId());
        String serverId = fInfo.getServerId();
        if (serverId == null)
            serverId = "";
        setServerId(serverId);
        setParentFileId(fInfo.getParentFileId());

        String fileName = fInfo.getFileName();
        if (StringUtils.isEmpty(fileName))
            fileName = "no name";
        setFileName(fileName);

        String type = fInfo.getType();
        if (StringUtils.isEmpty(type))
            type = "folder";
        setType(type);

        setCategory(fInfo.getCategory());

        // The server sends last-modified in seconds.
        newModified = fInfo.getLastModified() * 1000; // Convert to Millseconds!
        newSize = fInfo.getFileSize();

        // Check if the last-modified or size of the file has changed
        boolean lastModifiedOrSizeChanged =
            (newModified != oldModified) || (newSize != oldSize);

        // Set the new values
        setLastModified(newModified);
        setFileSize(newSize);

        setPreviewType(fInfo.getPreviewType());
        setPreviewUrl(fInfo.getPreviewURL());

        /*
         * If the last-modified/size or the hash has changed, remove the
         * cached files locally.
         */
        String oldDigest = getDigest();
        String newDigest = fInfo.getDigest();
        if (StringUtils.isEmpty(newDigest))
            newDigest = "";
        setDigest(newDigest);

        // Check if the digests differ
        boolean digestsDifferent =
            (!StringUtils.isEmpty(oldDigest) && !StringUtils.isEmpty(newDigest)) &&
            !StringUtils.equals(oldDigest, newDigest);

        // digestsDifferent is true only when both the old and the new digest are non-empty and
        // they differ. A first digest arriving for a record that had none does not count as a
        // change. Either test here clears all three cache flags and saves.
        if (digestsDifferent || lastModifiedOrSizeChanged) {
            // The file changed, so drop any cached copies of it.
            FileLock reference = new FileLock(this);
            reference.acquire();
            try {
                // The flags are checked after the lock is taken, so the cached copies seen here
                // are the ones removed. user_downloaded is cleared only if something was actually
                // cached.
                if (isFileCached() || isThumbnailCached() || isPreviewCached()) {
                    // Invalidate deletes all of the corresponding CachedFile objects
                    // associated with the current record.
                    CachedFile.invalidate(this);
                    setUserDownloaded(false, true);
                }
                // All three flags are written as dirty, even when they were already false, so the
                // next save writes these columns.
                setFileCached(false, true);
                setPreviewCached(false, true);
                setThumbnailCached(false, true);
                save();
            } finally {
                reference.release();
            }
        } else {
            save();
        }
    }

    @Override
    public String toString() {
        return super.toString() + " name=" + getFileName() +
            " serverID=" + getServerId() + " fileID=" + getFileId() + " parentID=" +
                getParentId();
    }

    /**
     * hashCode and equals both extend DBRow's versions with fileId and serverId, so equal records
     * have equal hash codes.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + (int) (fileId ^ (fileId >>> 32));
        result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof RemoteFile))
            return false;
        RemoteFile other = (RemoteFile) obj;
        if (fileId != other.fileId)
            return false;
        if (serverId == null) {
            if (other.serverId != null)
                return false;
        } else if (!serverId.equals(other.serverId))
            return false;
        return true;
    }
}
