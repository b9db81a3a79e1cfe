/*
 * Stores video entries and folder nodes as rows of one database table, linked by parentId, and
 * keeps that table in step with media servers. Two fixed roots sit at the top: a super root and a
 * root for user downloads. Each is read from the database or created and saved on first use, then
 * cached in a static field until clearNodeCache. Lookups by row id, by file id plus server id, and
 * by node id all go through the Database singleton. On the sync side, getLatestFromServer pages
 * through changed videos and hands each one to updateFromServer, which inserts, updates or deletes
 * the row, while processChildren reconciles a single folder listing. getValues and initFromCursor
 * map the fields to and from table columns.
 */
package com.elrador.file;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.elrador.api.R;
import com.elrador.api.ZumoFileBase;
import com.elrador.api.ZumoIdentifiable;
import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.VideoSyncResults;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.configuration.SyncSettings;
import com.elrador.constants.FileCategory;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.sync.SyncTask;
import com.elrador.sync.media.VideoSyncTask;
import com.elrador.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class VideoNode extends DBRow implements ZumoFileBase {
    private static final String TAG = VideoNode.class.getSimpleName();

    /**
     * The super root stores this value as both its media id and its file id, and isSuperRoot tests
     * the file id against it. Its parent id is set to the separate constant below.
     */
    private static final int SUPER_ROOT_ID = -5;
    private static final int SUPER_ROOT_PARENT_ID = -9;

    /**
     * The minimum gap that updateIfNecessary requires between fetches of a folder that has
     * children, measured against System.currentTimeMillis() minus getLastFetched().
     */
    private static final int LIST_DELAY = 10000;
    /**
     * The number of videos asked for per page in getLatestFromServer; each page resumes after the
     * previous page's last media id.
     */
    private static final int VIDEO_PAGE_SIZE = 200;

    /**
     * Both caches are read and written only inside the class-locked getters and clearNodeCache, so
     * two threads cannot each create and save a root row.
     */
    private static VideoNode superRoot;
    private static VideoNode userDownloadedRoot;

    private static final String TABLE_NAME = "video_nodes";

    private double duration;
    private int width;
    private int height;
    private long mediaId;
    private boolean canOpen;
    private boolean bookmarked;
    private boolean userDefined;
    private String relativePath;
    /**
     * Each list is stored as one joined string through TypeUtils.joinStrings and split back with
     * TypeUtils.toStringList when a row is read.
     */
    private List<String> audioStreams;
    private List<String> subtitleStreams;
    private long albumId;
    private String album;
    private long parentId;
    private long lastFetched;
    private String fileName;
    private long lastModified;
    private long dateTaken;
    private boolean drmProtected;
    private long fileSize;
    
    /**
     * Starts at -1. getByFileId returns null for that value, so a node whose file id was never set
     * is never looked up.
     */
    private long fileId=-1;
    private String serverId;
    
    /**
     * These two flags are filled only from the cursor. getValues does not write them; asZumoVideo
     * adds them to the values it hands out.
     */
    private boolean fileCached;
    private boolean userDownloaded;

    /**
     * The lock for getLatestFromServer, so that its paging and its SyncSettings updates run for
     * one caller at a time.
     */
    private static final String serverSync = "foo";

    /**
     * Drops both cached roots, so the next getSuperRoot or getUserDownloadedRoot call reads them
     * from the database again or creates them.
     */
    public static synchronized void clearNodeCache() {
        superRoot = null;
        userDownloadedRoot = null;
    }

    /**
     * Looks up the row with SUPER_ROOT_ID and an empty server id. If there is none, it builds one
     * with width and height of -1, which makes isNode true, and a display name taken from
     * resources.
     */
    public static synchronized VideoNode getSuperRoot() {
        if (superRoot == null) {
            superRoot = VideoNode.getByFileId(SUPER_ROOT_ID, "");
        }

        if (superRoot == null) {
            superRoot = new VideoNode();
            superRoot.setServerId("");
            superRoot.setMediaId(SUPER_ROOT_ID);
            superRoot.setFileId(SUPER_ROOT_ID);
            superRoot.setParentId(SUPER_ROOT_PARENT_ID);
            superRoot.setDuration(-1);
            superRoot.setHeight(-1);
            superRoot.setWidth(-1);
            superRoot.setFileName(ZumoDroid.getAppContext().getResources().getString(R.string.videos));
            superRoot.setAlbum("");
            superRoot.setDrmProtected(false);

            // Saving the new row means a later lookup, for example after clearNodeCache, finds it
            // instead of creating another super root.
            superRoot.save();
        }

        return superRoot;
    }

    /**
     * The user-downloaded root uses DOWNLOADED_ID. Its parent is the super root's row id, so the
     * super root is created first if needed. Both methods lock on the class, so the nested call
     * reuses the same lock.
     */
    public static synchronized VideoNode getUserDownloadedRoot() {
        if (userDownloadedRoot == null) {
            userDownloadedRoot = VideoNode.getByFileId(RemoteFile.DOWNLOADED_ID, "");
        }

        if (userDownloadedRoot == null) {
            userDownloadedRoot = new VideoNode();
            userDownloadedRoot.setServerId("");
            userDownloadedRoot.setMediaId(RemoteFile.DOWNLOADED_ID);
            userDownloadedRoot.setFileId(RemoteFile.DOWNLOADED_ID);
            userDownloadedRoot.setParentId(getSuperRoot().getId());
            userDownloadedRoot.setDuration(-1);
            userDownloadedRoot.setHeight(-1);
            userDownloadedRoot.setWidth(-1);
            userDownloadedRoot.setFileName(ZumoDroid.getAppContext().getResources().getString(R.string.downloaded));
            userDownloadedRoot.setDrmProtected(false);

            userDownloadedRoot.save();
        }

        return userDownloadedRoot;
    }

    /**
     * Find the VideoNode in the database with the specified ID.
     * 
     * @param id The ID to search for.
     * @return The found VideoNode, or a blank VideoNode if the database is unavailable.
     */
	public static VideoNode getById(long id) {
		Database db = Database.getInstance();
		
		VideoNode result;
		// A missing database yields a blank node rather than null, so callers get an object whose
		// fields are all defaults.
		if (db == null) {
			Log.w(TAG, "Cannot invoke getById() for non-existent database.");
			result = new VideoNode();
		} else {
			result = db.getRecord(VideoNode.class, SQL.VIDEO_GET_BY_ID, id);
		}
		
		return result;
	}

    /**
     * Finds the VideoNode for the specified ZumoIdentifiable, or returns the super root
     * node if it is null.
     *
     * @param file The ZumoIdentifiable for which to find the VideoNode.
     * @return The VideoNode for the specified ZumoIdentifiable.
     */
    public static VideoNode getByFile(ZumoIdentifiable file) {
        VideoNode node;
        // A null file stands for the top of the tree, so callers can pass the result of an empty
        // selection straight in.
        if (file == null) {
            node = getSuperRoot();
        } else {
            node = getByFileId(file.getFileId(), file.getServerId());
        }
        return node;
    }

    /**
     * Find the VideoNode with the specified file ID and server ID.
     * 
     * @param id The ID of the remote file with which to search.
     * @param serverId The server ID of the remote file with which to search.
     * @return The VideoNode with the specified file ID, or null if none was found, or
     * null if the specified file ID is -1.
     */
	public static VideoNode getByFileId(long id, String serverId) {
		Database db = Database.getInstance();
		
		VideoNode result;
		if (db == null) {
			Log.w(TAG, "Cannot invoke getByRemoteId() for non-existent database.");
			result = new VideoNode();
		} else if (id == -1) {
            result = null;
        } else {
            // getValues() writes a null server id as an empty string, so a null is turned into ""
            // here to match those stored rows.
            if (serverId == null) {
                serverId = "";
            }
			result = db.getRecord(VideoNode.class, SQL.VIDEO_GET_BY_FILE_ID, id, serverId);
		}
		
		return result;
	}

    /**
     * Finds the video node with the given ID and server ID.
     *
     * @param id The ID of the video node for which to search.
     * @param serverId The server ID of the video node for which to search.
     * @return The video node with the given ID, or null if none was found.
     */
    public static VideoNode getByNodeId(long id, String serverId) {
        Database db = Database.getInstance();

        VideoNode result;
        if (db == null) {
            Log.w(TAG, "Cannot invoke getByNodeId() for non-existent database.");
            result = new VideoNode();
        } else if (id == -1) {
            result = null;
        } else {
            if (serverId == null) {
                serverId = "";
            }
            result = db.getRecord(VideoNode.class, SQL.VIDEO_GET_BY_NODE_ID, id, serverId);
        }

        return result;
    }


    public long getFileId() {
        return fileId;
    }
    
    public void setFileId(long fileId) {
    	this.fileId=fileId;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    /**
     * Determines whether or not this VideoNode is a node (marked by negative dimensions).
     */
    public boolean isNode() {
        // Both roots are given width and height of -1 when they are created, so this check is true
        // for them. The sort in getSortedChildren uses it to put nodes first.
        return (getWidth() < 0 && getHeight() < 0);
    }

    /**
     * Determines whether or not the specified file is the super root.
     *
     * @param file The file to check.
     * @return True if the specified file is the super root, false otherwise.
     */
    public static boolean isSuperRoot(ZumoVideo file) {
        // Compares only the file id, so a ZumoVideo built from the super root by asZumoVideo is
        // recognised without any database access.
        return (file.getFileId() == SUPER_ROOT_ID);
    }

    /**
     * Determines whether or not this video node is the super root.
     *
     * @return True if this video node is the super root, false otherwise.
     */
    public boolean isSuperRoot() {
        return (getFileId() == SUPER_ROOT_ID);
    }

    /**
     * Checks whether or not this is a user downloaded root.
     * @return True if this video node is the user downloaded root, false otherwise.
     */
    public boolean isUserDownloadedRoot() {
        return (getFileId() == RemoteFile.DOWNLOADED_ID);
    }

    /**
     * Checks whether or not this node is a root.
     */
    public boolean isRoot() {
        // Calls getSuperRoot, which may create and save the super root row if it does not exist
        // yet.
        return (getParentId() == getSuperRoot().getId());
    }

    public double getDuration() {
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean getCanOpen() {
        return canOpen;
    }

    public void setCanOpen(boolean canOpen) {
        this.canOpen = canOpen;
    }

    public boolean getBookmarked() {
        return bookmarked;
    }

    public void setBookmarked(boolean bookmarked) {
        this.bookmarked = bookmarked;
    }

    public boolean getUserDefined() {
        return userDefined;
    }

    public void setUserDefined(boolean userDefined) {
        this.userDefined = userDefined;
    }
    public String getRelativePath() {
        return relativePath;
    }

    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    public List<String> getAudioStreams() {
        return audioStreams;
    }

    public void setAudioStreams(List<String> audioStreams) {
        this.audioStreams = audioStreams;
    }

    public List<String> getSubtitleStreams() {
        return subtitleStreams;
    }

    public void setSubtitleStreams(List<String> subtitleStreams) {
        this.subtitleStreams = subtitleStreams;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public VideoNode reload() {
    	// The roots are returned from the class caches, which may hand back the cached instance
    	// without reading the row again. Any other node is read again by file id and server id,
    	// and that read can return null if the row has been deleted since.
    	if(isSuperRoot()) {
    		return getSuperRoot();
    	} else if (isUserDownloadedRoot()) {
            return getUserDownloadedRoot();
        }
    	
        return getByFileId(getFileId(), getServerId());
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public long getLastFetched() {
        return lastFetched;
    }

    public void setLastFetched(long lastFetched) {
        this.lastFetched = lastFetched;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public long getDateTaken() {
        return dateTaken;
    }

    public void setDateTaken(long dateTaken) {
        this.dateTaken = dateTaken;
    }

    public boolean isDrmProtected() {
        return drmProtected;
    }

    public void setDrmProtected(boolean drmProtected) {
        this.drmProtected = drmProtected;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long size) {
        fileSize = size;
    }

    public boolean isFileCached() {
        return fileCached;
    }

    private void setFileCached(boolean fileCached) {
        this.fileCached = fileCached;
    }

    public boolean isUserDownloaded() {
        return userDownloaded;
    }

    private void setUserDownloaded(boolean userDownloaded) {
        this.userDownloaded = userDownloaded;
    }
    
    @Override
    public FileCategory getCategory() {
    	return FileCategory.Video;
    }
    
    @Override 
    public String getTableName() {
    	return TABLE_NAME;
    }
    
    @Override 
    public ContentValues getValues() {
    	return getValues(true);
    }

    /**
     * Maps empty or null strings according to the flag. For example, null with true gives "", ""
     * with false gives null, and "abc" gives "abc" either way.
     */
    private String valueForString(String s, boolean returnEmptyInsteadOfNull) {
        String result;
        boolean isEmpty = StringUtils.isEmpty(s);
        if (isEmpty && returnEmptyInsteadOfNull) {
            result = "";
        } else {
            result = isEmpty ? null : s;
        }
        return result;
    }

    /**
     * Obtains a {@link ContentValues} instance that contains the contents of this VideoNode instance.
     *
     * @param returnEmptyStringsInsteadOfNulls Whether or not to return empty strings for null values.
     *
     * @return The new {@link ContentValues} instance.
     */
    public ContentValues getValues(boolean returnEmptyStringsInsteadOfNulls) {
        // The root names are refreshed from resources each time the values are built, so the
        // stored name follows the current string resource rather than whatever was saved before.
        if(isSuperRoot()) {
            setFileName(ZumoDroid.getAppContext().getResources().getString(R.string.videos));
        } else if(isUserDownloadedRoot()) {
            setFileName(ZumoDroid.getAppContext().getResources().getString(R.string.downloaded));
        }

        ContentValues values = new ContentValues();

        // Only these columns are written. The bookmarked, file_cached and user_downloaded flags
        // are read in initFromCursor but have no entry here.
        values.put("id", getId());
        values.put("metadata_id", getMediaId());
        values.put("file_id", getFileId());
        values.put("file_name", getFileName());
        values.put("server_id", valueForString(getServerId(), returnEmptyStringsInsteadOfNulls));
        values.put("parent_id", getParentId());
        values.put("length", getDuration());
        values.put("width", getWidth());
        values.put("height", getHeight());
        values.put("can_open", getCanOpen());
        values.put("user_defined", getUserDefined());
        values.put("relative_path", valueForString(getRelativePath(), returnEmptyStringsInsteadOfNulls));
        // A null list still passes through joinStrings. valueForString then turns an empty join
        // into "" or null depending on the flag.
        values.put("audio_streams", valueForString(TypeUtils.joinStrings(getAudioStreams()), returnEmptyStringsInsteadOfNulls));
        values.put("subtitle_streams", valueForString(TypeUtils.joinStrings(getSubtitleStreams()), returnEmptyStringsInsteadOfNulls));
        values.put("last_fetched", getLastFetched());
        values.put("last_modified", getLastModified());
        values.put("album", valueForString(getAlbum(), returnEmptyStringsInsteadOfNulls));
        values.put("album_id", getAlbumId());
        values.put("date_taken", getDateTaken());
        values.put("drm", isDrmProtected());
        values.put("size", getFileSize());

        return values;
    }

    /**
     * Initializes this VideoNode from the current row of a cursor.
     * 
     * @param cursor The cursor containing the VideoNode data.
     */
    protected void initFromCursor(Cursor cursor) {
        // Columns are read by position with a running index, so the SELECT of every query that
        // builds a VideoNode must return exactly these 24 columns in this order. Adding or moving
        // a column means changing this sequence to match.
        int i = 0;
        setId(cursor.getLong(i++));
        setParentId(cursor.getLong(i++));
        setMediaId(cursor.getLong(i++));
        setFileId(cursor.getLong(i++));
        setServerId(cursor.getString(i++));
        setFileName(cursor.getString(i++));
        setLastModified(cursor.getLong(i++));
        setDuration(cursor.getDouble(i++));
        setWidth(cursor.getInt(i++));
        setHeight(cursor.getInt(i++));
        setCanOpen(TypeUtils.getBooleanValue(cursor.getInt(i++)));
        setUserDefined(TypeUtils.getBooleanValue(cursor.getInt(i++)));
        setBookmarked(TypeUtils.getBooleanValue(cursor.getInt(i++)));
        setRelativePath(cursor.getString(i++));
        setAudioStreams(TypeUtils.toStringList(cursor.getString(i++)));
        setSubtitleStreams(TypeUtils.toStringList(cursor.getString(i++)));
        setLastFetched(cursor.getLong(i++));
        setAlbum(cursor.getString(i++));
        setAlbumId(cursor.getInt(i++));
        setDateTaken(cursor.getLong(i++));
        setDrmProtected(TypeUtils.getBooleanValue(cursor.getInt(i++)));
        setFileSize(cursor.getLong(i++));
        setFileCached(TypeUtils.getBooleanValue(cursor.getInt(i++)));
        setUserDownloaded(TypeUtils.getBooleanValue(cursor.getInt(i++)));
    }

    public ZumoVideo asZumoVideo() {
        // Passing false turns empty strings into nulls for the outgoing object, and the two flags
        // that are read only from the cursor are added so the receiver sees them.
        ContentValues values = getValues(false);
        values.put("file_cached", isFileCached());
        values.put("user_downloaded", isUserDownloaded());

        return new ZumoVideo(values);
    }

    @Override
    public String getDefaultWhereClause() {
        // Quotes the id as a string literal; DBRow callers use this clause to address this row.
        return "id" + "=\"" + getId() + "\"";
    }

    @Override
    public int hashCode() {
        // The id modulo Integer.MAX_VALUE keeps the hash in int range and consistent with equals,
        // which compares ids only. For example, ids 5 and 2147483652 both hash to 5.
        final long hashCode = getId()%Integer.MAX_VALUE;
        return (int)hashCode;
    }
    
    @Override
    public boolean equals(Object other) {
        if(this == other) {
            return true;
        }
        
        if(!(other instanceof VideoNode)) {
            return false;
        }
        
        VideoNode o = (VideoNode)other;
        return this.getId() == o.getId();
    }

    public List<VideoNode> getChildren() {
        return getChildren(false);
    }

    /**
     * With internal set to false, the super root's children are limited to servers that are
     * online. processChildren passes true so that it still sees rows belonging to offline servers.
     */
    private List<VideoNode> getChildren(boolean internal) {
    	List<VideoNode> children = getChildrenInternal();
    	if (isSuperRoot() && !internal) {
    		// The loop runs over a copy so that removing from children during the loop does not
    		// disturb the iteration. ZumoManager must know every child's server id, because the
    		// result of getServerById is used without a null check.
    		List<VideoNode> childrenCopy = new ArrayList<>(children);
    		 for(VideoNode node : childrenCopy) {
    			 ZumoServer server = ZumoManager.getInstance().getServerById(node.getServerId());
    			 if (!server.isOnline()) {
    				 children.remove(node);
    			 }
    		 }
    	 }
    	
    	return children;
    }
    
    /**
     * Children come from one of three sources: nothing when there is no database or the node has
     * no row id, the user's downloaded video files for the downloaded root, and otherwise rows
     * whose parent is this node's id.
     */
    private List<VideoNode> getChildrenInternal() {
		Database db = Database.getInstance();
		
        List<VideoNode> children;
		if (db == null) {
			Log.w(TAG, "Cannot invoke getChildren() for non-existent database.");
			children = Collections.emptyList();
		} else if (getId() == NO_ID) {
			children = Collections.emptyList();
        } else if (isUserDownloadedRoot()) {
            // The downloaded root owns no rows by parent_id. Its children are the nodes found for
            // each downloaded video file, and files with no node are skipped.
            List<RemoteFile> remoteFiles = RemoteFile.getUserDownloadsOfType(FileCategory.Video);
            children = new ArrayList<VideoNode>(remoteFiles.size());
            for (RemoteFile remoteFile : remoteFiles) {
                VideoNode child = VideoNode.getByFile(remoteFile);
                if (child != null) {
                    children.add(child);
                }
            }
		} else {
			children = db.getList(VideoNode.class, SQL.VIDEO_GET_CHILDREN, getId());
		}
		
		return children;
	}
    
    public long getNumChildren() {
    	long n;
    	// Both roots build their child lists in code, so they are counted from the list, with
    	// offline servers filtered out for the super root. Other nodes use a count query, and the
    	// result is -1 when there is no database.
    	if (isSuperRoot() || isUserDownloadedRoot()) {
    		n = getChildren().size();
    	} else {
    		Database db = Database.getInstance();
    	        
    	    if (db == null) {
    	        Log.w(TAG, "Cannot invoke getNumChildren() for non-existent database.");
    	        n = -1;
    	    } else {
    	    	Long result = db.getRecord(Long.class, SQL.VIDEO_GET_NUM_CHILDREN, getId());
    	    	n = result.longValue();
    	    }
    	}
    	
    	return n;
    }

    public VideoNode getChildByName(String name) {
		Database db = Database.getInstance();
		
		VideoNode child;
		if (db == null) {
			Log.w(TAG, "Cannot invoke getChildByName() for non-existent database.");
			child = new VideoNode();
		} else {
			child = db.getRecord(VideoNode.class, SQL.VIDEO_GET_CHILD_BY_NAME, getId(), name);
		}
		
		return child;
	}
	
	/**
	 * Adds the downloaded root to the super root's list if it is missing, then sorts nodes before
	 * videos and each group by relativePath + "/" + fileName, ignoring case. For example, a folder
	 * "zoo" comes before a video "a.mp4", and "/x/B" comes after "/x/a".
	 */
	public List<VideoNode> getSortedChildren() {
        List<VideoNode> children = getChildren();
        if (isSuperRoot() && !children.contains(getUserDownloadedRoot())) {
            children.add(getUserDownloadedRoot());
        }

        Collections.sort(children, new Comparator<VideoNode>() {
            @Override
            public int compare(VideoNode file1, VideoNode file2) {
            	String path1;
            	if (file1 == null) {
            		path1 = "";
            	} else {
            		path1 = file1.getRelativePath() + "/" + file1.getFileName();
            	}
            	
            	String path2;
            	if (file2 == null) {
            		path2 = "";
            	} else {
            		path2 = file2.getRelativePath() + "/" + file2.getFileName();
            	}
            	
                if(file1.isNode() && !file2.isNode()) {
                    return -1;
                } else if(!file1.isNode() && file2.isNode()) {
                    return 1;
                } else {
                    return path1.compareToIgnoreCase(path2);
                }
            }
        });
        
        return children;
	}
	
	public VideoNode getParent() {
    	// A parent id of -1 is what updateFromServer stores for videos that arrive through
    	// getLatestFromServer, so such videos have no parent to return.
    	long id = getParentId();
    	if (id == -1) {
    		throw new IllegalArgumentException("Parent doesn't exist for video node: " + getFileId());
    	} else {
    		return VideoNode.getById(id);
    	}
	}
	
	public boolean updateIfNecessary(SyncTask.SyncTaskListener handler) {
        // An empty folder is allowed to refetch after only 2 units of time, which makes a folder
        // that has never been filled sync almost at once. A count of -1 (no database) keeps the
        // normal LIST_DELAY. Returns true only when a VideoSyncTask was enqueued.
        final long size = getNumChildren();
        long delay = LIST_DELAY;
        if (size == 0) {
            delay = 2;
        }

        if (isUserDownloadedRoot()) {
            return false;
        } else if (System.currentTimeMillis() - getLastFetched() < delay) {
            return false;
        } else {
            VideoSyncTask task = new VideoSyncTask(this, handler);
            task.enqueue();
            return true;
        }
    }

    public static void getLatestFromServer(ZumoServer server) {
        synchronized (serverSync) {
            String serverId;
            // The cloud drive server uses a null server id, both for its SyncSettings keys and in
            // the changed-videos request.
            if (server.isZumoDrive()) {
                serverId = null;
            } else {
                serverId = server.getServerInfo().getServerId();
            }

            // The sync resumes from the stored last-sync stamp and media-id offset, so a run that
            // stopped early continues from the last saved page.
            long lastTime = SyncSettings.getVideoLastSynced(serverId);
            long offset = SyncSettings.getVideoOffset(serverId);

            Log.d(TAG, "Getting latest videos from server: " + server + ", last sync: " + lastTime + ", last id: " + offset);
            int tries = 3;
            // Only the first successful page's stamp is kept, and it is stored only after every
            // page has been read. A sync that ends early therefore repeats from the old stamp,
            // starting at the saved offset.
            long freshestStamp = 0;
            boolean moreToDo = true;
            // Pages are fetched until a page comes back empty. Each page starts after the media id
            // of the last item of the previous page. A failed page costs one of three tries, and a
            // good page restores all three. Inside a do-while, continue jumps to the loop
            // condition, so a failed page, including the first, is retried while tries remain.
            do {
                VideoSyncResults serverData;

                try {
                    try {
                        serverData = ZumoManager.getInstance().getChangedVideos(serverId, lastTime, offset, VIDEO_PAGE_SIZE);
                    } catch (RemoteServerException ex) {
                        Log.i(TAG, "RemoteServerException getting videos", ex);
                        serverData = null;
                    } catch (NullPointerException ex) {
                        Log.e(TAG, "NPE getting videos from server " + server, ex);
                        tries--;
                        continue;
                    }

                    if (serverData == null) {
                        Log.e(TAG, "Could not get video data from server " + server);
                        tries--;
                        continue;
                    }

                    if(serverData.getMedia() == null) {
                        Log.e(TAG, "Could not get videos from server " + server);
                        tries--;
                        continue;
                    }

                    // A status of 205 means the server asks for a full reset: every row of this
                    // server is deleted, and the stamp, the offset and the tries are reset so that
                    // paging restarts from zero.
                    if(serverData.getStatus() == 205L) {
                        Log.i(TAG, "Need to reset video data for server " + server);
                        resetSyncForServer(serverId);
                        lastTime = offset = 0;
                        freshestStamp = 0;
                        tries = 3;
                        continue;
                    }

                    if (freshestStamp == 0) {
                        freshestStamp = serverData.getLastSynced();
                    }

                    for(ZumoVideo data : serverData.getMedia()) {
                        // A parent id of -1 means these videos are stored without a parent.
                        VideoNode.updateFromServer(data, -1);
                    }
                    tries = 3;

                    if(serverData.getMedia().size() > 0) {
                        moreToDo = true;
                        // The next page starts after the last item's media id, which is saved at
                        // once so an interrupted run can resume there. For example, a page ending
                        // at media id 812 makes the next request use offset 812.
                        offset = serverData.getMedia().get(serverData.getMedia().size()-1).getMediaId();
                        SyncSettings.setVideoOffset(serverId, offset);
                    } else {
                        moreToDo = false;
                    }

                    // A broadcast goes out after every page, including the final empty one, so
                    // listeners can refresh the display as each page arrives.
                    Intent intent = new Intent("com.elrador.droid.action.ACTION_SYNC_VIDEOS");
                    ZumoDroid.getAppContext().sendBroadcast(intent);
                } catch (RuntimeException ex) {
                    Log.e(TAG, "Exception caught in video sync", ex);
                    tries--;
                }
            } while (moreToDo && tries > 0);

            // When the retries run out, the saved offset and old stamp are left in place so the
            // next call retries from the same point.
            if (tries <= 0) {
                return;
            }

            // OK, we're done adding the data.
            offset = 0;

            // Clearing the saved offset makes the next sync start a fresh query from the new stamp
            // instead of paging on from an old media id.
            SyncSettings.setVideoOffset(serverId, offset);
            if (freshestStamp > 0) {
                SyncSettings.setVideoLastSynced(serverId, freshestStamp);
            }
            SyncSettings.savePrefs();
            if(SyncSettings.getVideoLastSynced(serverId) == 0) {
            	// No valid timestamp was stored; mark as synced from the start of time.
            	SyncSettings.setVideoLastSynced(serverId, 1);
            	SyncSettings.savePrefs();
            }
        }
    }

    private static void resetSyncForServer(String serverId) {
        final Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke delete by server for non-existent database.");
        } else {
        	// A null server id is passed as an empty string, the same way lookups normalise it.
        	Cursor c = db.query(SQL.VIDEO_DELETE_BY_SERVER.getQuery(), (serverId == null) ? "" : serverId);
        	// The statement runs only when the cursor is first moved.
        	c.moveToFirst();
        	c.close();
        }

	    // The stamp and offset are zeroed together and saved, so the next request starts from the
	    // beginning for this server.
	    SyncSettings.setVideoLastSynced(serverId, 0);
        SyncSettings.setVideoOffset(serverId, 0);
        SyncSettings.savePrefs();
    }

    /**
     * Matches a row by file id and server id. A deleted item removes any existing row and returns
     * null. Any other item updates or creates the row, copies every field from the server data,
     * and saves it.
     */
    public static VideoNode updateFromServer(ZumoVideo data, long parentId) {
        long fileId = data.getFileId();
        String serverId = data.getServerId();
        
        if (serverId == null) {
        	serverId = "";
        }

        VideoNode node = getByFileId(fileId, serverId);
        if (data.isDeleted()) { 
            if (node != null) {
                node.delete();
            }
            
            node = null;
        } else {
        	if (node == null) {
        		node = new VideoNode();
        	}
        	node.setMediaId(data.getMediaId());
        	node.setFileId(data.getFileId());
        	node.setServerId(data.getServerId());
        	node.setFileName(data.getFileName());
        	node.setLastModified(data.getLastModified());
        	
        	// The stored parent ends up as the argument either way, including -1. Passing -1
        	// detaches an existing node from a folder it had before.
        	if (parentId != -1) {
        		node.setParentId(parentId);
        	} else {
        		node.setParentId(-1);
        	}
        	
        	node.setDuration(data.getLength());
        	node.setWidth(data.getWidth());
        	node.setHeight(data.getHeight());
        	node.setRelativePath(data.getRelativePath());
        	node.setAudioStreams(data.getAudioStreams());
        	node.setSubtitleStreams(data.getSubtitleStreams());
            node.setAlbum(data.getAlbum());
            node.setAlbumId(data.getAlbumId());
            node.setDateTaken(data.getDateTaken());
            node.setDrmProtected(data.isDrmProtected());
            node.setFileSize(data.getFileSize());
            
        	node.save();
        }

        return node;
    }

    /**
     * Reconciles this folder with a server listing. Each listed item is saved with this node as
     * its parent, then each child whose file id is not in the listing is deleted. At the super
     * root, only children of the given server are considered, so other servers' entries survive.
     */
    public void processChildren(List<ZumoVideo> listData, String serverId) {
    	if (serverId == null) {
    		serverId = "";
    	}
    	
        // This set collects the listed file ids, so each child is checked against the listing in
        // constant time.
        Set<Long> fileIds = new HashSet<Long>();

        List<VideoNode> children = getChildren(true);
        if(isSuperRoot()) {
            List<VideoNode> cachedChildren = new ArrayList<VideoNode>(children);
            for(VideoNode node : cachedChildren) {
                if(!StringUtils.equals(node.getServerId(), serverId)) {
                    children.remove(node);
                }
            }
        }

        for(ZumoVideo data : listData) {
            fileIds.add(data.getFileId());
            VideoNode.updateFromServer(data, getId());
        }

        List<VideoNode> removed = new ArrayList<VideoNode>();
        for(VideoNode node : children) {
            if(!fileIds.contains(node.getFileId())) {
                removed.add(node);
            }
        }

        // The downloaded root is never in the listing but must not be deleted, so it is taken out
        // of the removal list.
        if(removed.contains(getUserDownloadedRoot())) {
            removed.remove(getUserDownloadedRoot());
        }

        for(VideoNode node : removed) {
            node.delete();
        }
    }

    @Override
    public String toString() {
        // Adds the fields that identify a node in logs to DBRow's own description.
        StringBuffer sb = new StringBuffer(super.toString());
        sb.append(" Name=").append(getFileName());
        sb.append(", ServerId=").append(getServerId());
        sb.append(", FileId=").append(getFileId());
        return sb.toString();
    }
}
