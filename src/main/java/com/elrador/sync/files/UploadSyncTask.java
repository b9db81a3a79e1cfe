/*
 * Uploads one local file to a remote destination through ZumoManager.putFile and reports progress
 * and status for the sync queue. The constructors fix the source, the destination and whether an
 * existing remote file may be overwritten. execute checks the source, tries the upload up to
 * NUM_TRIES times and, on a usable result, writes that result's attributes back into dest.
 * canStart and getStatusString both look up dest's server in ZumoManager, so an offline or unknown
 * server changes scheduling and the text shown. Equality and hashing use only src and dest, so the
 * listener and the overwrite flag never make two tasks differ.
 */
package com.elrador.sync.files;

import android.content.res.Resources;
import android.util.Log;

import com.elrador.api.ZumoServer;
import com.elrador.api.OperationControl;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.TaskStatus;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.droid.services.R;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.file.RemoteFile;
import com.elrador.sync.SyncManager;
import com.elrador.sync.SyncTask;
import com.elrador.sync.TransferSyncTask;

import java.io.File;

public class UploadSyncTask extends TransferSyncTask {

    private static final String TAG = UploadSyncTask.class.getSimpleName();
    
    /**
     * Upper bound on putFile attempts in execute; a RemoteServerException or an unusable result
     * leads to another attempt until this count is reached.
     */
    private static final int NUM_TRIES = 2;

    private File src;
    private RemoteFile dest;
    /**
     * Holds the value from the most recent putFile call. It stays null until an attempt returns,
     * and it can be non-null even when execute returns false, for example when its file id is -1.
     */
    private ZumoFile result;
    
    /**
     * When false, execute first asks ZumoManager whether the remote file already exists and skips
     * the upload if it does.
     */
    private boolean shouldOverwrite;
    
    public UploadSyncTask(File src, RemoteFile dest) {
        this(src, dest, null);
    }

    public UploadSyncTask(File src, RemoteFile dest, SyncTask.SyncTaskListener listener) {
        // Tasks built without the flag overwrite by default.
        this(src, dest, true, listener);
    }

    public UploadSyncTask(File src, RemoteFile dest, boolean shouldOverwrite, SyncTask.SyncTaskListener listener) {
        super(listener);
        this.src = src;
        this.dest = dest;
        this.shouldOverwrite = shouldOverwrite;
    }

    
    public ZumoFile getResult() {
        return result;
    }

    @Override
    public RemoteFile getRemoteFile() {
        return dest;
    }

    @Override
    public SyncManager.Priority getPriority() {
        return isUiRequested() ? SyncManager.Priority.HIGH : SyncManager.Priority.LOW;
    }

    @Override
    public boolean canStart() {
        // An offline destination server blocks the start outright; the base class checks are
        // consulted only when the server is online.
        if (!ZumoManager.getInstance().isServerOnline(dest.getServerId())) {
            return false;
        }
        
        return super.canStart();
    }

    @Override
    public String getStatusString() {
        String statusStr = null;
        Resources res = ZumoDroid.getInstance().getResources();
        
        // Without app resources no localized text can be built, so the base class status is used.
        if (res == null) {
            statusStr = super.getStatusString();
        } else {
            if (getStatus() == TaskStatus.RUNNING) {
                statusStr = res.getString(R.string.uploading);
            } else if (getStatus() == TaskStatus.QUEUED) {
                // A queued task shows a message built from its server's name; if the server id is
                // unknown there is no name, so it falls back to the base status.
                ZumoServer server = ZumoManager.getInstance().getServerById(dest.getServerId());
                if (server == null) {
                    statusStr = super.getStatusString();
                } else {
                    statusStr = res.getString(R.string.queue_server_offline_format, 
                            server.getServerInfo().getServerName());
                }
            } else {
                statusStr = super.getStatusString();
            }
        }
        
        return statusStr;
    }
    
    @Override
    public boolean execute() throws Exception {
        boolean success = false;

        // An existing path that is not a plain file throws, so the caller gets an exception
        // instead of a false result.
        if (src.exists() && !src.isFile()) {
            throw new UnsupportedOperationException("We can only upload files, File=" + src);
        }
        
        // A missing or unreadable source returns false before notifyWillBegin, so listeners never
        // see this task begin.
        if (!src.exists()) {
            Log.e(TAG, "Source file doesn't exist, File=" + src);
            return success;
        }
        
        if (!src.canRead()) {
            Log.e(TAG, "Source file can't be read, File=" + src);
            return success;
        }
        
        try {
            // Because of the short-circuit, doesFileExists is only called when overwriting is off.
            if (shouldOverwrite || !ZumoManager.getInstance().doesFileExists(src, dest)) {
                notifyWillBegin();

                // Example with two tries: attempt 0 throws RemoteServerException, which is logged,
                // and attempt 1 succeeds, so execute returns true. If both attempts fail, success
                // stays false.
                for (int i=0; i<NUM_TRIES; i++) {
                    try {
                        Log.i(TAG, "Uploading " + src + " to " + dest);
                        
                        result = ZumoManager.getInstance().putFile(src, dest, new OperationControl() {
                            @Override
                            public void continueOperation(long cumulativeBytesTransferred) throws RequestCancelled {
                                // putFile calls this with the running byte count, and the interval
                                // below is passed along with it.
                                Log.v(TAG, "Uploading " + src + " to " + dest + 
                                        ", complete=" + cumulativeBytesTransferred + "/" + src.length());
                                // Throwing RequestCancelled from the callback is how a cancelled
                                // task interrupts the transfer in progress.
                                if (isCancelled()) {
                                    throw new RequestCancelled();
                                }

                                // The total is read again from src.length() on every callback
                                // rather than stored once.
                                notifyProgress(cumulativeBytesTransferred, src.length());
                            }
                            
                            @Override
                            public long getInterval() {
                                return 1000;
                            }
                        });
                        
                        Log.i(TAG, "Completed upload of " + src + " to " + dest + 
                                ", result=" + result + ", cancelled=" + isCancelled());
                        
                        // A file id of -1 counts as a failed upload, and dest is updated and saved
                        // only for a result that is non-null, not cancelled and has a real id.
                        if ((result != null) && !isCancelled() && (result.getFileId() != -1)) {
                            dest.updateAttributesAndSave(result);
                            success = true;
                        }
                        
                        if (success) {
                            // S'all good
                            break;
                        } else if (isCancelled()) {
                            // We were cancelled, don't loop anymore
                            break;
                        }
                    } catch (RemoteServerException ex) {
                        // Catching here keeps the retry loop going, while any other exception
                        // escapes to the outer handler.
                        Log.w(TAG, "Could not upload " + src + " to " + dest + 
                                ", attempt=" + i + ", cancelled=" + isCancelled() + ", reason=" + ex);
                        success = false;
                    }
                }
                
            } else {
                // With overwriting off and the remote file present, execute returns false without
                // calling notifyWillBegin.
                Log.e(TAG, "Uploading " + src + " to " + dest + " would be overwriting remote file");
            }
        } catch (Exception ex) {
            // Something is really wrong, throw the exception to the outside
            Log.e(TAG, "Could not upload " + src + " to " + dest + ", cancelled=" + isCancelled(), ex);
            // Failures other than RemoteServerException end every remaining attempt and reach the
            // caller after logging.
            throw ex;
        }
        
        return success;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals, so equal tasks hash alike.
        result = prime * result + ((dest == null) ? 0 : dest.hashCode());
        result = prime * result + ((src == null) ? 0 : src.hashCode());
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
        if (!(obj instanceof UploadSyncTask)) {
            return false;
        }
        UploadSyncTask other = (UploadSyncTask) obj;
        if (dest == null) {
            if (other.dest != null) {
                return false;
            }
        } else if (!dest.equals(other.dest)) {
            return false;
        }
        if (src == null) {
            if (other.src != null) {
                return false;
            }
        } else if (!src.equals(other.src)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return super.toString() + " src=" + src + ", dest=" + dest;
    }
}
