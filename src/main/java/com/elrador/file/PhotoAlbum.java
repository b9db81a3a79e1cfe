package com.elrador.file;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.elrador.api.ZumoIdentifiable;
import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.PhotoAlbumSyncResults;
import com.elrador.api.parcelable.ZumoPhotoAlbum;
import com.elrador.configuration.SyncSettings;
import com.elrador.constants.FileCategory;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.sync.SyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to represent an album of photos on the ZumoDrive.
 */
public class PhotoAlbum extends DBRow implements ZumoIdentifiable {

    private static final String TAG = PhotoAlbum.class.getSimpleName();
    private static final String TABLE_NAME = "photo_albums";
    /**
     * Number of albums asked for per request; a full page is no sign of the end, only an empty
     * page ends paging.
     */
    private static final int ALBUM_PAGE_SIZE = 20;

    private long fileId;
    private String serverId;
    private String name;
    private long coverImageId;
    private long creationTime;
    private int numPhotos;

    /**
     * Return a complete list of photo albums on the system
     *
     * @return            List containing all photo albums
     */
    public static List<PhotoAlbum> getAllPhotoAlbums() {
        List<PhotoAlbum> photoAlbumList;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getAllPhotoAlbums() for non-existent database.");
            photoAlbumList = new ArrayList<PhotoAlbum>();
        } else {
            photoAlbumList = db.getList(
                    PhotoAlbum.class,
                    SQL.PHOTO_ALBUM_GET_ALL);
        }
        return photoAlbumList;
    }

    /**
     * Return photos from all the album
     *
     * @return            List containing all photos
     */
    public static List<RemoteFile> getAllPhotos() {
        List<PhotoAlbum> photoAlbumList = getAllPhotoAlbums();
        List<RemoteFile> photoList = new ArrayList<RemoteFile>();
        for (PhotoAlbum photoAlbum : photoAlbumList) {
            photoList.addAll(photoAlbum.getPhotos());
        }
        return photoList;
    }

    /**
     * Get a PhotoAlbum by ID and server ID from the database.
     *
     * @param  fileId     Photo album file ID
     * @param  serverId   Server ID of the server which holds the album
     * @return            Photo album that corresponds to the given ID and server ID, or null if fileId is null
     */
    public static PhotoAlbum getByFileId(final String fileId, final String serverId) {
        // Long.valueOf throws NumberFormatException on a non-numeric id; only null is turned into
        // a null result.
        return (fileId != null) ? getByFileId(Long.valueOf(fileId), serverId) : null;
    }

    /**
     * Get a PhotoAlbum by Zumo file from the database.
     *
     * @param  file       Photo album Zumo file
     * @return            Photo album that corresponds to the given Zumo file
     */
    public static PhotoAlbum getByFile(final ZumoIdentifiable file) {
        return getByFileId(file.getFileId(), file.getServerId());
    }

    /**
     * Get a PhotoAlbum by ID and server ID from the database.
     * If there is no database, a new empty PhotoAlbum is returned.
     *
     * @param  fileId     Photo album file ID
     * @param  serverId   Server ID of the server which holds the album
     * @return            Photo album that corresponds to the given ID and server ID
     */
    public static PhotoAlbum getByFileId(final long fileId, final String serverId) {
        PhotoAlbum photoAlbum;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getByFileId() for non-existent database.");
            photoAlbum = new PhotoAlbum();
        } else {
            // A null server id is looked up as "", the same value updateFromServer stores, so both
            // paths match the same rows.
            String lookupServerId = serverId == null ? "" : serverId;
            photoAlbum = db.getRecord(
                PhotoAlbum.class,
                SQL.PHOTO_ALBUM_GET_BY_FILE_ID,
                fileId,
                lookupServerId);
        }
        return photoAlbum;
    }

    /**
     * Get a PhotoAlbum by ID from the database.
     * If there is no database, a new empty PhotoAlbum is returned.
     *
     * @param  id         Photo album ID
     * @return            Photo album that corresponds to the given ID
     */
    public static PhotoAlbum getById(final long id) {
        PhotoAlbum photoAlbum;
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke getById() for non-existent database.");
            photoAlbum = new PhotoAlbum();
        } else {
            photoAlbum = db.getRecord(
                PhotoAlbum.class,
                SQL.PHOTO_ALBUM_GET_BY_ID,
                id);
        }
        return photoAlbum;
    }

    /**
     * Return the total number of photos in all the albums
     * @return           The number of photos in all the albums
     */
    public static int getPhotoCount() {
        List<PhotoAlbum> photoAlbumList = getAllPhotoAlbums();
        int photoCount = 0;
        for (PhotoAlbum photoAlbum : photoAlbumList) {
            // Sums the stored num_photos counts from the server, not the children found locally,
            // so this can differ from getAllPhotos().size().
            photoCount += photoAlbum.getNumPhotos();
        }
        return photoCount;
    }
    /**
     * Get the most up-to-date photo albums from the server.
     */
    public static synchronized void getLatestFromServer(ZumoServer server) {
        // only ZumoDrive servers are synced
        if (!server.isZumoDrive()) {
            return;
        }
        // The class lock keeps two syncs from interleaving their reads and writes of the shared
        // offset and last-synced settings.
        String serverId = null;
        if (!server.isZumoDrive()) {
            serverId = server.getServerInfo().getServerId();
        }
        long lastPhotoAlbumSync = SyncSettings.getPhotoAlbumLastSynced(serverId);
        // The offset is saved after every page, so a sync that stops partway resumes after the
        // last stored album id instead of from the start.
        long lastPhotoAlbumOffset = SyncSettings.getPhotoAlbumOffset(serverId);

        Log.d(TAG, "Getting latest photo albums from server: " + server + ", last sync: "
            + lastPhotoAlbumSync + ", last id: " + lastPhotoAlbumOffset);

        // initial attempt counter for retry
        int retries = 3;
        boolean retry = true;
        // Zero means no timestamp captured yet; it is filled from the first page that succeeds.
        long newLastSynced = 0;
        // A continue jumps to the while test, so a failed page, including the first, is retried
        // while retries remain.
        do {
            try {
                PhotoAlbumSyncResults results = null;
                try {
                    results = ZumoManager.getInstance().getChangedPhotoAlbums(
                        serverId, lastPhotoAlbumSync, lastPhotoAlbumOffset, ALBUM_PAGE_SIZE);
                } catch (RemoteServerException e) {
                    // results stay null and are handled below
                    Log.i(TAG, "RemoteServerException getting photo albums", e);
                } catch (NullPointerException e) {
                    Log.e(TAG, "NPE getting photo albums from server " + server, e);
                    retries--;
                    continue;
                }

                // if server sent null albums list instead of empty one
                if (results == null) {
                    Log.e(TAG, "Could not get photo album data from server "  + server);
                    retries--;
                    continue;
                } else if (results.getAlbums() == null) {
                    Log.e(TAG, "Could not get photo albums from server "  + server);
                    retries--;
                    continue;
                } else if (results.getStatus() == 205L) {
                    // detect reset needed response, and clear database
                    Log.i(TAG, "Need to reset photo album data for server " + server);
                    // Deletes this server's local albums and zeroes its saved settings; the local
                    // variables below are zeroed too so the next request starts a full sync.
                    resetSyncForServer(serverId);
                    // restart from a fresh sync
                    newLastSynced = 0;
                    // Each successful page or reset restores the count, so three means three
                    // failures in a row, not three in total.
                    retries = 3;
                    lastPhotoAlbumSync = 0;
                    lastPhotoAlbumOffset = 0;
                    continue;
                }
                // set last synced on first loop, so last_synced is from before we began syncing
                if (newLastSynced == 0) {
                    // Only the first page's timestamp is kept, so the stored last-synced time is
                    // from before paging began and changes made during paging are fetched next
                    // time.
                    newLastSynced = results.getLastSynced();
                }

                // for each photo album
                for (ZumoPhotoAlbum zumoPhotoAlbum : results.getAlbums()) {
                    // create/delete database photo album record as necessary
                    updateFromServer(zumoPhotoAlbum);
                }

                // there's no need to retry if there weren't any values left in the response
                retries = 3;
                int count = results.getAlbums().size();
                if (count > 0) {
                    retry = true;
                    ZumoPhotoAlbum latestPhotoAlbum = results.getAlbums().get(
                        results.getAlbums().size() - 1);
                    // The id of the last album in the page is the paging cursor for the next
                    // request, e.g. a page ending with album 57 asks for albums after 57.
                    lastPhotoAlbumOffset = latestPhotoAlbum.getAlbumId();
                    SyncSettings.setPhotoAlbumOffset(serverId, lastPhotoAlbumOffset);
                } else {
                    retry = false;
                }

                // broadcast the photo sync
                Intent broadcastIntent = new Intent("com.elrador.droid.action.ACTION_SYNC_PHOTOS");
                // Sent once per processed page, so listeners may refresh several times during one
                // sync.
                ZumoDroid.getAppContext().sendBroadcast(broadcastIntent);

            } catch (RuntimeException e) {
                Log.e(TAG, "Exception caught in photo album sync", e);
                retries--;
            }
        } while (retry && retries > 0);

        // attempts were not exhausted
        if (retries > 0) {
            // reset the paging offset
            SyncSettings.setPhotoAlbumOffset(serverId, 0);
            // The timestamp is kept only when a page was read in this run; a run that ends right
            // after a reset leaves it at zero here.
            if (newLastSynced > 0) {
                SyncSettings.setPhotoAlbumLastSynced(serverId, newLastSynced);
            }
            SyncSettings.savePrefs();

            // Zero means never synced or reset; 1 records that a pass finished even when no server
            // timestamp was stored.
            if (SyncSettings.getPhotoAlbumLastSynced(serverId) == 0) {
                SyncSettings.setPhotoAlbumLastSynced(serverId, 1);
                SyncSettings.savePrefs();
            }
        }
    }

    private static void resetSyncForServer(String serverId) {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot invoke delete by server for non-existent database.");
        } else {
            Cursor c = db.query(SQL.PHOTO_ALBUM_DELETE_BY_SERVER.getQuery(), serverId);
            // The statement runs only when the cursor is first moved.
            c.moveToFirst();
            c.close();
        }

        // clear preferences associated with this server
        SyncSettings.setPhotoAlbumLastSynced(serverId, 0);
        SyncSettings.setPhotoAlbumOffset(serverId, 0);
        SyncSettings.savePrefs();
    }

    /**
     * Create a photo album local database record, if necessary,
     * then initialize it from the Zumo server record and save it.
     *
     * Or if the album was deleted remotely, delete it locally.
     *
     * @param zumoPhotoAlbum  { @link ZumoPhotoAlbum } instance to update from.
     * @return      the local PhotoAlbum database record saved, or null if it was deleted
     */
    public static PhotoAlbum updateFromServer(ZumoPhotoAlbum zumoPhotoAlbum) {
        PhotoAlbum photoAlbum;
        long fileId = zumoPhotoAlbum.getFileId();
        String serverIdStr = zumoPhotoAlbum.getServerId();
        // A null server id is stored as "" so rows for the same album always match in getByFileId.
        String svrId = serverIdStr != null ? serverIdStr : "";

        photoAlbum = PhotoAlbum.getByFileId(fileId, svrId);

        boolean deleted = zumoPhotoAlbum.isDeleted();
        if (deleted) {
            // A deleted album that was never stored locally needs no action.
            if (photoAlbum != null) {
                photoAlbum.delete();
            }
            photoAlbum = null;
        } else {
            // No local row yet: a new record is created, and save() inserts it.
            if (photoAlbum == null) {
                photoAlbum = new PhotoAlbum();
            }
            photoAlbum.setFileId(fileId);
            photoAlbum.setServerId(svrId);
            photoAlbum.setName(zumoPhotoAlbum.getName());
            photoAlbum.setCoverImageId(zumoPhotoAlbum.getCoverFileId());
            photoAlbum.setCreationTime(zumoPhotoAlbum.getEarliestTimestamp());
            photoAlbum.setNumPhotos(zumoPhotoAlbum.getPhotoCount());
            photoAlbum.save();
        }
        return photoAlbum;
    }

    /**
    * @return the fileId
    */
    @Override
    public long getFileId() {
        return fileId;
    }

    /**
    * @param fileId the fileId to set
    */
    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    /**
    * @return the serverId
    */
    @Override
    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCoverImageId() {
        return this.coverImageId;
    }

    public void setCoverImageId(long coverImageId) {
        this.coverImageId = coverImageId;
    }

    public long getCreationTime() {
        return this.creationTime;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    public int getNumPhotos() {
        return numPhotos;
    }

    public void setNumPhotos(int numPhotos) {
        this.numPhotos = numPhotos;
    }

    /**
     * @return List that represents all the photos (as RemoteFile) that belong to the album or empty list if there is none
     */
    public List<RemoteFile> getRemoteFilePhotos() {
        List<RemoteFile> photos = new ArrayList<RemoteFile>();
        RemoteFile folder = getRemoteFile();
        if (folder != null) {
            List<RemoteFile> children = folder.getChildren();
            // Only children in the Photo category are returned; other files in the album folder
            // are skipped.
            for (RemoteFile item : children) {
                if (item.getCategory() == FileCategory.Photo) {
                    photos.add(item);
                }
            }
        }
        return photos;
    }

    /**
     * @return List that represents all the photos (RemoteFile) that belong to the album,
     * or an empty list if there are none.
     */
    public List<RemoteFile> getPhotos() {
        return getRemoteFilePhotos();
    }

    /**
     * Get the underlying remote file (folder) that represents this photo album in the file system
     * @return The remote file (folder) that holds photos in the albums. The photos file instances
     * are the children of that file. NULL if there is no associated remote file.
     */
    public RemoteFile getRemoteFile() {
        return RemoteFile.getByFile(this);
    }

    /**
     * Get the remote file (photo file) that represents this photo album's cover image
     * @return The remote file (photo) that represents the photo album cover image. NULL if there
     * is no associated remote file.
     */
    public RemoteFile getCoverImage() {
        // The cover is looked up on the same server as the album.
        return RemoteFile.getByFileId(getCoverImageId(), getServerId());
    }

    /**
     * Update the remote file (directory) associated with this photo album, if necessary.
     * @param handler listener passed on to the remote file update
     * @return false if there is no associated remote file
     */
    public boolean updateIfNecessary(SyncTask.SyncTaskListener handler) {
        RemoteFile remoteFile = getRemoteFile();
        if (remoteFile != null) {
            return remoteFile.updateIfNecessary(handler);
        }
        return false;
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ContentValues getValues() {
        ContentValues values = new ContentValues();
        // ContentValues is keyed by column name, so the order of these puts does not matter,
        // unlike the cursor reads below.
        values.put("id", getId());
        values.put("file_id", getFileId());
        values.put("server_id", getServerId());
        values.put("name", getName());
        values.put("cover_image_id", getCoverImageId());
        values.put("num_photos", getNumPhotos());
        values.put("creation_time", getCreationTime());
        return values;
    }

    /**
     * Initialize this PhotoAlbum instance with values from the {@link Cursor}.
     *
     * @param cursor database cursor instance with this photo album's attributes.
     */
    @Override
    protected void initFromCursor(Cursor cursor) {
        // The reads follow the column order of the select query: id, file_id, server_id, name,
        // cover_image_id, creation_time, num_photos. Changing one without the other shifts every
        // field.
        int col = 0;
        setId(cursor.getLong(col++));
        setFileId(cursor.getLong(col++));
        setServerId(cursor.getString(col++));
        setName(cursor.getString(col++));
        setCoverImageId(cursor.getLong(col++));
        setCreationTime(cursor.getLong(col++));
        setNumPhotos(cursor.getInt(col++));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PhotoAlbum)) {
            return false;
        }
        PhotoAlbum other = (PhotoAlbum) o;
        // Two albums are equal when their database ids match, whatever their other fields hold.
        return (this.getId() == other.getId());
    }

    @Override
    public int hashCode() {
        // The remainder always fits in an int, e.g. id 2147483648 gives 1; equal ids give equal
        // hashes, which keeps this in step with equals.
        return (int) (getId() % Integer.MAX_VALUE);
    }
}
