package com.elrador.sync.files;

import android.content.res.Resources;
import android.util.Log;

import com.elrador.api.R;
import com.elrador.api.ZumoServer;
import com.elrador.constants.TaskStatus;
import com.elrador.constants.internal.ResourceType;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.RequestCancelled;
import com.elrador.file.Playlist;
import com.elrador.file.RemoteFile;
import com.elrador.file.SongInfo;
import com.elrador.file.cache.CachedFile;
import com.elrador.sync.SyncManager;
import com.elrador.sync.TransferSyncTask;
import com.elrador.sync.transfers.MusicGroupDownload;

import java.util.List;

/**
 * Downloads all files associated with an artist, album or playlist.
 * 
 */
public class DownloadMusicGroupTask extends TransferSyncTask {

    private static final String TAG = DownloadMusicGroupTask.class.getSimpleName();
    /**
     * Online checks in canStart and getStatusString use PAGE_SIZE/10, which is only the first 100
     * songs.
     */
    private static final int PAGE_SIZE = 1000;
    
    private MusicGroupDownload musicGroup;
    private int completed;
    private int total;
    private boolean useAltExternalStorage;
   
    /**
     * Constructs a new instance of DownloadMusicGroupTask for the given MusicGroupDownload.
     */
    public DownloadMusicGroupTask(MusicGroupDownload musicGroup) {
        this.musicGroup = musicGroup;
    }
    
    /* (non-Javadoc)
     * @see com.elrador.sync.SyncTask#getPriority()
     */
    @Override
    public SyncManager.Priority getPriority() {
        return SyncManager.Priority.LOW;
    }
    
    /* (non-Javadoc)
     * @see com.elrador.sync.SyncTask#canStart()
     */
    @Override
    public boolean canStart() {

        ZumoManager manager = ZumoManager.getInstance();

        if (musicGroup.isArtistOrAlbum()) {
            // The task may start if any of the first 100 songs is on an online server.
            List<SongInfo> songs = musicGroup.getSongPage(PAGE_SIZE/10, 0);
            for (SongInfo song : songs) {
                if (manager.isServerOnline(song.getServerId()))
                    return true;
            }
        } else {
            Playlist playlist = musicGroup.getPlaylist();            
            // A playlist belongs to one server. A missing playlist never starts.
            return (playlist != null) ? ZumoManager.getInstance().isServerOnline(playlist.getServerId()) && super.canStart() : false;
        }

        return false;
    }
    
    /* (non-Javadoc)
     * @see com.elrador.sync.SyncTask#getStatusString()
     */
    public String getStatusString() {
        // Only queued tasks explain why they are waiting. Every other status uses the base string.
        if (getStatus() != TaskStatus.QUEUED)
            return super.getStatusString();
                
        ZumoManager manager = ZumoManager.getInstance();
        
        String serverId = null;

        if (musicGroup.isArtistOrAlbum()) {
            List<SongInfo> songs = musicGroup.getSongPage(PAGE_SIZE/10, 0);
            // Only the first song's server is checked
            for (SongInfo song : songs) {
                if (manager.isServerOnline(song.getServerId()))
                    return super.getStatusString();
                
                serverId = song.getServerId();
                break;
            }
            
        } else {
            Playlist playlist = musicGroup.getPlaylist();            
            if (playlist == null || manager.isServerOnline(playlist.getServerId()))
                return super.getStatusString();
            
            serverId = playlist.getServerId();
        }
        
        // serverId stays null when the song page is empty. Then, or when the server or resources
        // are unavailable, the generic queued text is returned.
        if (serverId != null) {
            ZumoServer server = manager.getServerById(serverId);
            Resources res = ZumoDroid.getInstance().getResources();
            if (server != null && res != null) {
                String name = server.getServerInfo().getServerName();
                return res.getString(R.string.queue_server_offline_format, name);
            }
        }
        
        return super.getStatusString();
    }
    
    /* (non-Javadoc)
     * @see com.elrador.sync.SyncTask#execute()
     */
    public boolean execute() throws Exception {
        
        // Download all items within the group
        boolean failed = false;
        
        // completed is also the paging offset, and failed songs count too, so no song is fetched
        // twice. For example, 1000 songs with 3 failures give offset 1000 for the next page.
        completed = 0;
        total = musicGroup.getTotalSongs();
        while (true)  {
        	List<SongInfo> songs = musicGroup.getSongPage(PAGE_SIZE, completed);
        	if (songs == null || songs.isEmpty())
        		break;
        	
        	for (SongInfo song : songs) {
                // Cancellation is checked before every song and aborts the whole group.
                if (isCancelled()) throw new RequestCancelled();
                if (!downloadSong(song)) {
                	failed = true;
                	completed++;
                	continue;
                }
                completed++;
                notifyProgress(completed, total);
            }        	
        }
        
        // One failed song fails the group, but the remaining songs are still downloaded.
        return !failed;
    }
    
    private boolean downloadSong(SongInfo song) throws RemoteServerException {
        boolean result = false;
        // DRM-protected songs count as success, so they never fail the group.
        if (song.isDrmProtected()) {
            // Do not download DRM files
            result = true;
        } else {
            RemoteFile file = song.getFile();
            if (file == null) {
                // The file is not available, attempt a metadata sync on the file (only this file)
                FileMetadataSyncTask metadata = new FileMetadataSyncTask(song, FileMetadataSyncTask.Type.SELF);
                boolean synced;
                try {
                    // A metadata sync error is logged and fails only this song, not the group.
                    synced = metadata.execute();
                } catch (Exception e) {
                    Log.e(TAG, String.format("Could not download %s, metadata sync failed", song));
                    return false;
                }
                if (synced)
                    file = song.getFile();
                    
                // If the file is still null, give up (could just be a missing file on the server)
                if (file == null) {
                    Log.e(TAG, String.format("File is still null after metadata sync, could not download %s", song));
                    return false;
                }
            }
            
            // Create the cached file and mark it as user downloaded
            CachedFile cachedFile = CachedFile.getForFileAndType(file, ResourceType.STREAM);
            cachedFile.setUserDownloaded(true);
            cachedFile.setUseAltExternalStorage(useAltExternalStorage);
            cachedFile.save();
            
            DownloadSyncTask subTask = new DownloadSyncTask(cachedFile, this);
            try {
            	// Sub-task exceptions are logged and leave result false, so the song counts as
            	// failed.
            	result = subTask.execute();
            } catch (Exception ex) {
            	Log.d(TAG, "Failed to download song: " + song);
            }
        }
        
        return result;
    }

    /* (non-Javadoc)
     * @see com.elrador.sync.TransferSyncTask#getRemoteFile()
     */
	/**
	 * The songs go to the alternate external storage, as the group's transfer asks.
	 */
	public void setUseAltExternalStorage(boolean useAltExternalStorage) {
		this.useAltExternalStorage = useAltExternalStorage;
	}

	@Override
	public RemoteFile getRemoteFile() {
		// A group has no single remote file, so this always returns null.
		return null;
	}
	
	/**
	 * This counts failed songs as well, so it tracks songs attempted against getTotal.
	 */
	public int getCompleted() {
		return completed;
	}
	
	public int getTotal() {
		return total;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hash and equality depend only on musicGroup. Two tasks for the same group are equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((musicGroup == null) ? 0 : musicGroup.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj == null) {
			return false;
		} else if (getClass() != obj.getClass()) {
			return false;
		}

		DownloadMusicGroupTask other = (DownloadMusicGroupTask) obj;
		if (musicGroup == null) {
			if (other.musicGroup != null) {
				return false;
			}
		} else if (!musicGroup.equals(other.musicGroup)) {
			return false;
		}
		return true;
	}
}
