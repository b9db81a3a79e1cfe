/*
 * Fetches file metadata from the server through ZumoManager and writes it into local RemoteFile
 * records, for the file itself, its directory listing, or both. execute picks the work by Type,
 * and for BOTH the listing runs only when the file's own info succeeded. When the file has no
 * local record, getInfo walks the server's ancestor list from the root record, creating or
 * updating each entry and using it as parent for the next, so the file can be attached under the
 * right directory. Existing records are changed only through updateExistingFile, under a FileLock.
 * equals and hashCode compare file ID, server ID and type.
 */
package com.elrador.sync.files;

import android.content.Intent;
import android.util.Log;

import com.elrador.api.ZumoIdentifiable;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.file.RemoteFile;
import com.elrador.filesystem.FileLock;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;

import java.util.List;

/**
 * This task downloads file metadata.
 * It will fetch information about one file, its children, or both.
 */
public class FileMetadataSyncTask extends SyncTask {
    public static enum Type
    {
        SELF,
        CHILDREN,
        BOTH
    };
    
    private static final String TAG = FileMetadataSyncTask.class.getSimpleName();
        
    /**
     * Target of the task; may be null, which hashCode and equals handle.
     */
    private ZumoIdentifiable file;
    private Type type;
    
    /**
     * Defaults to Type.BOTH with no listener.
     */
    public FileMetadataSyncTask(ZumoIdentifiable file) {
        this(file, Type.BOTH);
    }
    
    public FileMetadataSyncTask(ZumoIdentifiable file, SyncTaskListener listener) {
        this(file, Type.BOTH, listener);
    }
    
    /**
     * Passes a null listener to the superclass.
     */
    public FileMetadataSyncTask(ZumoIdentifiable file, Type type) {
        this(file, type, null);
    }
    
    public FileMetadataSyncTask(ZumoIdentifiable file, Type type, SyncTaskListener listener) {
        super(listener);
        this.file = file;
        this.type = type;
    }
    
    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.HIGH;
    }

    @Override
    public boolean execute() throws RemoteServerException {
        boolean success = false;
        
        // type must be non-null, since a switch on a null enum throws NullPointerException.
        switch (type) {
        case SELF:
            success = getInfo();
            break;
        case CHILDREN:
            success = getChildren();
            break;
        case BOTH:
            success = getInfo();
            // A failed info fetch ends the task with false, leaving the children untouched.
            if (success) {
                success = getChildren();
            }
            break;  
        default:
            break;
        }
        
        return success;
    }
    
    private boolean getInfo() throws RemoteServerException {
        RemoteFile remoteFile = RemoteFile.getByFile(file);
        boolean result = false;
        if (remoteFile != null) {
            // The parent argument is null, so the record keeps its current parent ID; a null info
            // result makes updateExistingFile return false.
            result = updateExistingFile(remoteFile, ZumoManager.getInstance().info(remoteFile), null);
        } else {
            // With no root record for the server ID, result stays false and nothing is fetched.
            RemoteFile root = RemoteFile.getRootWithServerId(file.getServerId());
            if (root != null) {
                // Since RemoteFile.getByFile(file) returned null, we know that this
                // file is not in the db. While file.getServerId() will point us
                // to the correct root directory, all file IDs are up in the air.
                // We need to query all ancestor directories for downloading the file.
                RemoteFile parent = root;
                // A null reply ends the task here, before any record is created.
                ZumoFile remoteZumoFile = ZumoManager.getInstance().info(file, true);
                if (remoteZumoFile == null) {
                    return false;
                }
                for (ZumoFile ancestorFile : remoteZumoFile.getAncestors()) {
                    // Lookup by ID first, then by name under the current parent, so an entry
                    // already stored under the same name is reused rather than duplicated.
                    remoteFile = RemoteFile.getByFile(ancestorFile);
                    if (remoteFile == null) {
                        remoteFile = parent.getChildByName(ancestorFile.getFileName());
                    }
                    
                    if (remoteFile == null) {
                        remoteFile = RemoteFile.createRemoteFileFromZumoFile(ancestorFile, parent);
                    } else {
                        // Entry is already in the DB, update it.
                        if (!updateExistingFile(remoteFile, ancestorFile, parent)) {
                            // Avoid using a reference to a file we couldn't update.
                            return false;
                        }
                    }

                    // Each ancestor is reloaded from the DB so that the next ancestor, and finally
                    // the target, is attached to the stored record.
                    parent = remoteFile.reload();
                    // The ancestor may no longer be in the DB.
                    if (parent == null) {
                        return false;
                    }
                }

                // Same ID-then-name lookup as for the ancestors, now under the deepest ancestor.
                remoteFile = RemoteFile.getByFile(file);
                if (remoteFile == null) {
                    remoteFile = parent.getChildByName(remoteZumoFile.getFileName());
                }

                if (remoteFile == null) {
                    // The created record isn't kept; result becomes true whether the file was
                    // created or updated.
                    RemoteFile.createRemoteFileFromZumoFile(remoteZumoFile, parent);
                } else {
                    if (!updateExistingFile(remoteFile, remoteZumoFile, parent)) {
                        return false;
                    }
                }
                result = true;
            }
        }
        
        return result;
    }

    /**
     * Returns false when source is null or the record disappeared from the DB; otherwise copies
     * source's attributes onto the record and saves it.
     */
    private boolean updateExistingFile(RemoteFile destination, ZumoFile source, RemoteFile parent) {
        boolean bRet = false;

        if (source == null) {
            return false;
        }
        
        Log.i(TAG, "Refreshing file info: " + destination);

        // The lock is taken before the reload, so changes saved while waiting are picked up
        // instead of being overwritten with a stale copy.
        FileLock lock = new FileLock(destination);
        lock.acquire();

        try {
            destination = destination.reload();
            if (destination == null) {
                Log.e(TAG, "Could not update file info; file became null.");
            } else {
                // A null parent leaves the parent ID as stored.
                if (parent != null) {
                    destination.setParentId(parent.getId());
                }
                destination.updateAttributesAndSave(source);
                bRet = true;
            }
        } finally {
            // Released in finally so a failing save doesn't leave the file locked.
            lock.release();
        }

        return bRet;
    }

    /**
     * Works only on a directory that already has a local record; otherwise returns false without
     * contacting the server or broadcasting.
     */
    private boolean getChildren() throws RemoteServerException {
        RemoteFile parent = RemoteFile.getByFile(file);
        boolean success = false;
        
        if (parent != null && parent.getIsDir()) {
            List<ZumoFile> children = ZumoManager.getInstance().list(parent);
            
            // A null listing leaves children and the last-fetched time unchanged, yet the
            // broadcast is still sent and the method returns true.
            if (children != null) {
                parent.processChildren(children);
                parent.setLastFetched(System.currentTimeMillis());
                parent.save();
            }
            
            // Receivers identify the refreshed directory by its file ID and server ID.
            Intent refreshIntent = new Intent("com.elrador.droid.action.ACTION_SYNC_FILES");
            refreshIntent.putExtra("com.elrador.file.RemoteFile.fileId", parent.getFileId());
            refreshIntent.putExtra("com.elrador.file.RemoteFile.serverId", parent.getServerId());
            ZumoDroid.getAppContext().sendBroadcast(refreshIntent);
            
            success = true;
        }
        
        return success;
    }
    
    @Override
    public int hashCode() {
        int prime = 31;
        int result = 1;
        // A null file adds nothing, so the hash then depends only on type, matching equals.
        if (file != null) {
            // The file ID's upper half is XORed into its lower half before truncation to int.
            result = prime * result + (int) (file.getFileId() ^ (file.getFileId() >>> 32));
            result = prime * result + ((file.getServerId() == null) ? 0 : file.getServerId().hashCode());
        }
        result = prime * result + ((type == null) ? 0 : type.hashCode());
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
        // instanceof lets subclasses compare equal to this class.
        if (!(obj instanceof FileMetadataSyncTask)) {
            return false;
        }
        FileMetadataSyncTask other = (FileMetadataSyncTask) obj;
        if (file == null) {
            if (other.file != null) {
                return false;
            }
        } else {
            if (other.file == null) {
                return false;
            }

            if (file.getFileId() != other.file.getFileId()) {
                return false;
            }
            
            // A negative file ID matches only when both tasks hold the same file object, even if
            // the IDs are equal; hashCode still agrees, as it gives equal IDs the same hash.
            if (file.getFileId() < 0 && file != other.file) {
                return false;
            }
            
            if (file.getServerId() == null) {
                if (other.file.getServerId() != null) {
                    return false;
                }
            } else if (!file.getServerId().equals(other.file.getServerId())) {
                return false;
            }
        }
        // Enum constants are singletons, so identity comparison suffices.
        if (type != other.type) {
            return false;
        }
        return true;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The superclass text comes first, followed by the file and type.
        builder.append(super.toString());
        builder.append(" File=");
        builder.append(file);
        builder.append(", Type=");
        builder.append(type);
        return builder.toString();
    }
}
