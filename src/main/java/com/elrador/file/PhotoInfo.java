/*
 * Keeps one photo's metadata as a row of the "photos" table and pulls photo changes from a remote
 * server into that table. getLatestFromServer asks for pages of changed photos using a stored
 * last-sync time and media-id offset, and hands each photo to updateFromServer. updateFromServer
 * finds the row by file id and server id, then either deletes it or copies every field and saves.
 * Sync progress is kept per server id in SyncSettings. Rows are read back by column position in
 * initFromCursor and written by column name in getValues.
 */
package com.elrador.file;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.elrador.api.ZumoFileBase;
import com.elrador.api.ZumoIdentifiable;
import com.elrador.api.ZumoServer;
import com.elrador.api.parcelable.PhotoSyncResults;
import com.elrador.api.parcelable.ZumoPhoto;
import com.elrador.configuration.SyncSettings;
import com.elrador.constants.FileCategory;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.utils.TypeUtils;

import org.apache.commons.lang.StringUtils;

public class PhotoInfo extends DBRow implements ZumoFileBase {

	private static final String TABLE_NAME = "photos";
	private static final String TAG = PhotoInfo.class.getSimpleName();

	/**
	 * Most photos asked for in one request; each page carries at most this many.
	 */
	private static final int PHOTO_PAGE_SIZE = 200;
	
	/**
	 * When there is no database, callers get a new, empty instance instead of a query result.
	 */
	public static PhotoInfo getById(long id) {
		Database db = Database.getInstance();
		if (db == null) {
			Log.w(TAG, "Cannot invoke getById() for non-existent database.");
			return new PhotoInfo();
		} else {
			return db.getRecord(PhotoInfo.class, SQL.PHOTO_GET_BY_ID, id);
		}
	}

	/**
	 * A null file gives null; otherwise the lookup uses the file's own file id and server id.
	 */
	public static PhotoInfo getByFile(ZumoIdentifiable file) {
		if (file == null) {
			return null;
		}
		return PhotoInfo.getByFileId(file.getFileId(), file.getServerId());
	}

	/**
	 * A null server id is turned into "", which is the value updateFromServer stores and
	 * resetSyncForServer matches, so rows without a server are still found.
	 */
	public static PhotoInfo getByFileId(long fileId, String serverId) {
		Database db = Database.getInstance();
		if (db == null) {
			Log.w(TAG, "Cannot invoke getByFileId() for non-existent database.");
			return new PhotoInfo();
		} else {
			if (serverId == null) {
				serverId = "";
			}
			return db.getRecord(PhotoInfo.class, SQL.PHOTO_GET_BY_FILE_ID, fileId, serverId);
		}
	}

	/**
	 * Static synchronized locks the class, so only one photo sync runs at a time, across all
	 * servers. ZumoDrive servers return at once, so zSID is always taken from the server info
	 * below.
	 */
	public static synchronized void getLatestFromServer(ZumoServer server) {
		if (server.isZumoDrive()) {
			return;
		}
		String zSID = null;

		if (!server.isZumoDrive()) {
			zSID = server.getServerInfo().getServerId();
		}

		// Both values come from earlier runs, so a sync that ran out of retries resumes from the
		// last saved page offset.
		long lastSyncedTimestamp = SyncSettings.getPhotoLastSynced(zSID);
		long lastMediaId = SyncSettings.getPhotoOffset(zSID);

		Log.d(TAG, "Getting latest photos from server: " + server + ", last sync: " + lastSyncedTimestamp +
			", last id: " + lastMediaId);

		// Retries are set back to 3 after every good page, so the loop stops only after three
		// failures in a row.
		int retries = 3;
		boolean needMoreIncrements = true;
		// Server sync time of the first page received; stored once the sync completes
		long firstSyncTime = 0;

		// A continue jumps to the while test, so a failed page is retried while retries remain.
		// The loop ends when the server returns an empty page or retries
		// reach zero.
		do {
			try {
				PhotoSyncResults data = null;
				try {
					data = ZumoManager.getInstance().getChangedPhotos(zSID, lastSyncedTimestamp,
						lastMediaId, PHOTO_PAGE_SIZE);
				} catch (RemoteServerException e) {
					Log.i(TAG, "RemoteServerException getting photos", e);
				} catch (NullPointerException e) {
					Log.e(TAG, "NPE getting photos from server " + server, e);
					retries--;
					continue;
				}
				if (data == null) {
					Log.e(TAG, "Could not get photo data from server " + server);
					retries--;
					continue;
				}
				if (data.getMedia() == null) {
					Log.e(TAG, "Could not get photos from server " + server);
					retries--;
					continue;
				}

				// A 205 status, as the log says, asks for a reset: this server's rows and settings
				// are wiped and the sync starts again from zero with fresh retries.
				if (data.getStatus() == 205) {
					Log.i(TAG, "Need to reset photo data for server " + server);
					resetSyncForServer(zSID);
					firstSyncTime = 0;
					lastSyncedTimestamp = 0;
					lastMediaId = 0;
					retries = 3;
					continue;
				}
				// Only the first page's server time is kept; later pages don't overwrite it, and
				// it is stored only when the whole pass ends.
				if (firstSyncTime == 0) {
					firstSyncTime = data.getLastSynced();
				}

				for (ZumoPhoto photo : data.getMedia()) {
					updateFromServer(photo);
				}
				retries = 3; // If we get here, reset retries

				// An empty page ends the loop. Otherwise the offset becomes the last photo's media
				// id: a page ending with id 4812 makes the next request start after 4812. The
				// offset is saved after each page.
				needMoreIncrements = (data.getMedia().size() > 0);
				if (needMoreIncrements) {
					lastMediaId = data.getMedia().get(data.getMedia().size() - 1).getMediaId();
					SyncSettings.setPhotoOffset(zSID, lastMediaId);
				}
				// The broadcast is sent after every handled page, including the final empty one.
				ZumoDroid.getAppContext().sendBroadcast(
					new Intent("com.elrador.droid.action.ACTION_SYNC_PHOTOS"));
			} catch (RuntimeException e) {
				Log.e(TAG, "Exception caught in photo sync", e);
				retries--;
			}
		} while (needMoreIncrements && retries > 0);
		// Retries left means the loop ended on an empty page, so the pass is complete: the offset
		// is cleared and the first page's time becomes the new last-synced time. With retries used
		// up, the saved offset stays for the next call.
		if (retries > 0) {
			SyncSettings.setPhotoOffset(zSID, 0);
			if (firstSyncTime > 0) {
				SyncSettings.setPhotoLastSynced(zSID, firstSyncTime);
			}
			SyncSettings.savePrefs();
		}
		// A completed sync never leaves the stored time at 0, the value resetSyncForServer writes;
		// 1 is stored instead.
		if (retries > 0 && SyncSettings.getPhotoLastSynced(zSID) == 0) {
			SyncSettings.setPhotoLastSynced(zSID, 1);
			SyncSettings.savePrefs();
		}
	}

	/**
	 * The database rows are removed only when a database exists, but the stored sync time and
	 * offset are cleared either way.
	 */
	private static void resetSyncForServer(String zSID) {
		Database db = Database.getInstance();
		if (db == null) {
			Log.w(TAG, "Cannot invoke delete by server for non-existent database.");
		} else {
			Cursor c = db.query(SQL.PHOTO_DELETE_BY_SERVER.getQuery(), (zSID == null) ? "" : zSID);
			// The statement runs only when the cursor is first moved.
			c.moveToFirst();
			c.close();
		}
		SyncSettings.setPhotoLastSynced(zSID, 0);
		SyncSettings.setPhotoOffset(zSID, 0);
		SyncSettings.savePrefs();
	}

	/**
	 * data must not be null. A photo marked deleted removes the stored row and gives null; any
	 * other photo updates the found row or a new one and is saved.
	 */
	public static PhotoInfo updateFromServer(ZumoPhoto data) {
		final long fileId = data.getFileId();
		final String serverId = (data.getServerId() == null) ? "" : data.getServerId();
		PhotoInfo photo = PhotoInfo.getByFileId(fileId, serverId);

		if (data.isDeleted()) {
			if (photo != null) {
				photo.delete();
			}
			return null;
		}

		if (photo == null) {
			photo = new PhotoInfo();
		}
		photo.setFileId(fileId);
		photo.setServerId(serverId);
		photo.setMediaId(data.getMediaId());
		photo.setFileName(data.getFileName());
		photo.setAlbum(data.getAlbum());
		photo.setAlbumId(data.getAlbumId());
		photo.setAltitude(data.getAltitude());
		photo.setAuthor(data.getAuthor());
		photo.setDateTaken(data.getDateTaken());
		photo.setHeight(data.getHeight());
		photo.setWidth(data.getWidth());
		photo.setLastModified(data.getLastModified());
		photo.setLatitude(data.getLatitude());
		photo.setLongitude(data.getLongitude());
		photo.setLocation(data.getLocation());
		photo.setMimeType(data.getMimeType());
		photo.setOrientation(data.getOrientation());
		photo.setFileSize(data.getFileSize());
		photo.setCameraMake(data.getCameraMake());
		photo.setCameraModel(data.getCameraModel());
		photo.save();
		return photo;
	}

	/**
	 * Gives -1 when there is no database, so callers can tell that case from an empty table.
	 */
	public static long getTotalPhotos() {
		Database db = Database.getInstance();
		if (db == null) {
			Log.w(TAG, "Cannot invoke getTotalPhotos() for non-existent database.");
			return -1;
		} else {
			return db.getRecord(Long.class, "SELECT COUNT(*) FROM " + TABLE_NAME + ";");
		}
	}

	/*
	 * Columns from database
	 */
	private long fileId;
	/**
	 * Stored in the metadata_id column; the sync uses the last photo's value as its page offset.
	 */
	private long mediaId;
	/**
	 * This and userDownloaded have private setters and are set only from a cursor in
	 * initFromCursor.
	 */
	private boolean fileCached;
	private boolean userDownloaded;
	private long height;
	private long width;
	private long dateTaken;
	private long orientation;
	private String fileName;
	private String mimeType;
	private long albumId;
	private String album;
	private String author;
	private String latitude;
	private String longitude;
	private String altitude;
	private String cameraMake;
	private String cameraModel;
	/**
	 * updateFromServer stores "" rather than null here; a row read from a cursor may still give
	 * null.
	 */
	private String serverId;
	private long lastModified;
	private long fileSize;
	private String location;

	@Override
	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public long getHeight() {
		return height;
	}

	public void setHeight(long height) {
		this.height = height;
	}

	public long getWidth() {
		return width;
	}

	public void setWidth(long width) {
		this.width = width;
	}

	public long getDateTaken() {
		return dateTaken;
	}

	public void setDateTaken(long dateTaken) {
		this.dateTaken = dateTaken;
	}

	public long getOrientation() {
		return orientation;
	}

	public void setOrientation(long orientation) {
		this.orientation = orientation;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public long getAlbumId() {
		return albumId;
	}

	public void setAlbumId(long albumId) {
		this.albumId = albumId;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getAltitude() {
		return altitude;
	}

	public void setAltitude(String altitude) {
		this.altitude = altitude;
	}

	@Override
	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getCameraMake() {
		return cameraMake;
	}

	public void setCameraMake(String cameraMake) {
		this.cameraMake = cameraMake;
	}

	public String getCameraModel() {
		return cameraModel;
	}

	public void setCameraModel(String cameraModel) {
		this.cameraModel = cameraModel;
	}

	public long getMediaId() {
		return mediaId;
	}

	public void setMediaId(long mediaId) {
		this.mediaId = mediaId;
	}

	@Override
	public boolean isFileCached() {
		return fileCached;
	}

	private void setFileCached(boolean fileCached) {
		this.fileCached = fileCached;
	}

	@Override
	public boolean isUserDownloaded() {
		return userDownloaded;
	}

	private void setUserDownloaded(boolean userDownloaded) {
		this.userDownloaded = userDownloaded;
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

	@Override
	public long getLastModified() {
		return lastModified;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public String getAlbum() {
		return album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	@Override
	public FileCategory getCategory() {
		return FileCategory.Photo;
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
	 * Null and "" count as empty. With keepEmpty true an empty value becomes "", with false it
	 * becomes null.
	 */
	private String valueForString(String value, boolean keepEmpty) {
		if (StringUtils.isEmpty(value) && keepEmpty) {
			return "";
		} else if (StringUtils.isEmpty(value)) {
			return null;
		} else {
			return value;
		}
	}

	/**
	 * Keys are column names, not cursor positions. Database writes use keepEmpty true, so empty
	 * strings are stored as ""; location is put as it is, without that mapping.
	 */
	public ContentValues getValues(boolean keepEmpty) {
		ContentValues values = new ContentValues();
		values.put("id", getId());
		values.put("file_id", getFileId());
		values.put("metadata_id", getMediaId());
		values.put("server_id", valueForString(getServerId(), keepEmpty));
		values.put("file_name", valueForString(getFileName(), keepEmpty));
		values.put("latitude", valueForString(getLatitude(), keepEmpty));
		values.put("longitude", valueForString(getLongitude(), keepEmpty));
		values.put("altitude", valueForString(getAltitude(), keepEmpty));
		values.put("author", valueForString(getAuthor(), keepEmpty));
		values.put("orientation", getOrientation());
		values.put("width", getWidth());
		values.put("height", getHeight());
		values.put("date_taken", getDateTaken());
		values.put("mime_type", valueForString(getMimeType(), keepEmpty));
		values.put("album_id", getAlbumId());
		values.put("album", valueForString(getAlbum(), keepEmpty));
		values.put("last_modified", getLastModified());
		values.put("size", getFileSize());
		values.put("camera_make", valueForString(getCameraMake(), keepEmpty));
		values.put("camera_model", valueForString(getCameraModel(), keepEmpty));
		values.put("location", getLocation());
		return values;
	}

	/**
	 * Empty strings become null here, and the two flags that getValues leaves out are added, so
	 * writes through getValues() never touch file_cached or user_downloaded.
	 */
	public ZumoPhoto asZumoPhoto() {
		ContentValues values = getValues(false);
		values.put("file_cached", isFileCached());
		values.put("user_downloaded", isUserDownloaded());
		return new ZumoPhoto(values);
	}

	@Override
	protected void initFromCursor(Cursor cursor) {
		int colCount = 0;
		setId(cursor.getLong(colCount++)); // id
		setFileId(cursor.getLong(colCount++)); // file_id
		setServerId(cursor.getString(colCount++)); // server_id
		setFileName(cursor.getString(colCount++)); // file_name
		setHeight(cursor.getLong(colCount++)); // height
		setWidth(cursor.getLong(colCount++)); // width
		setDateTaken(cursor.getLong(colCount++)); // date_taken
		setOrientation(cursor.getLong(colCount++)); // orientation
		setMimeType(cursor.getString(colCount++)); // mime_type
		setAlbum(cursor.getString(colCount++)); // album
		setAlbumId(cursor.getLong(colCount++)); // album_id
		setAuthor(cursor.getString(colCount++)); // author
		setLatitude(cursor.getString(colCount++)); // latitude
		setLongitude(cursor.getString(colCount++)); // longitude
		setAltitude(cursor.getString(colCount++)); // altitude
		setLastModified(cursor.getLong(colCount++)); // last_modified
		setFileSize(cursor.getLong(colCount++)); // size
		setCameraMake(cursor.getString(colCount++)); // camera_make
		setCameraModel(cursor.getString(colCount++)); // camera_model
		setLocation(cursor.getString(colCount++)); // location
		setMediaId(cursor.getLong(colCount++)); // metadata_id
		setFileCached(TypeUtils.getBooleanValue(cursor.getInt(colCount++))); // file_cached
		setUserDownloaded(TypeUtils.getBooleanValue(cursor.getInt(colCount++))); // user_downloaded
	}

	@Override
	public String toString() {
		// Includes every stored column value as built for a database write.
		return super.toString() + " " + getValues();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof PhotoInfo)) {
			return false;
		}
		PhotoInfo p = (PhotoInfo) o;
		return getId() == p.getId();
	}

	@Override
	public int hashCode() {
		return (int) (getId() % (long) Integer.MAX_VALUE);
	}
}
