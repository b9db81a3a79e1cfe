/*
 * Represents one music file whose data, apart from the file id and the server id, lives in a
 * ContentValues that the getters read by key. Three constructors fill it: from a few fields, from
 * an existing ContentValues, or from a map whose layout depends on whether server info is given.
 * Parcelling writes only the ContentValues. CREATOR rebuilds through the ContentValues
 * constructor, which re-derives fileId and serverId from their keys. equals and hashCode use the
 * file id and the server id.
 */
package com.elrador.api.parcelable;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.ZumoSongBase;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.FileCategory;
import com.elrador.utils.APIHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ZumoSong implements ZumoMedia, ZumoSongBase {

	/**
	 * The store behind the getters; file_cached and user_downloaded are never put by this class,
	 * so only a passed-in ContentValues can carry them.
	 */
	private final ContentValues info;
	private long fileId = -1L;
	private String serverId;

	public ZumoSong(long fileId, String svrId, String artist, String album, String title) {
		this.info = new ContentValues();
		this.serverId = svrId;
		this.fileId = fileId;

		info.put("file_id", fileId);
		info.put("server_id", svrId);
		info.put("artist", artist);
		info.put("album", album);
		info.put("title", title);
	}

	/**
	 * cv must hold a file_id entry, since the value is unboxed into a long; cv itself is kept, so
	 * later changes to it show through the getters.
	 */
	public ZumoSong(ContentValues cv) {
		this.info = cv;
		this.fileId = this.info.getAsLong("file_id");
		this.serverId = this.info.getAsString("server_id");
	}

	public ZumoSong(Map<String, Object> map, LocalServerInfo serverInfo) {
		this.info = new ContentValues();
		@SuppressWarnings("unchecked")
		Map<String, Object> fileInfo = null;
		// fileInfo is read only when a file_info key exists; otherwise it stays null.
		if (map.containsKey("file_info")) {
			fileInfo = (Map<String, Object>) map.get("file_info");
		}
		long lastModified = 0L;
		String fileName;
		long fileSize;

		// With server info, the ids, size, name and modified time come from the nested file_info
		// map, and the time is scaled by 1000 (5 becomes 5000); without it they come from
		// top-level keys, serverId is null and last_modified stays 0.
		if (serverInfo != null) {
			this.serverId = APIHelper.getValue(fileInfo, "server_id", null);
			this.fileId = APIHelper.getLongValue(fileInfo, "local_server_file_id", -1L);
			lastModified = APIHelper.getLongValue(fileInfo, "local_modified", 0L) * 1000L;
			fileSize = APIHelper.getLongValue(fileInfo, "size", 0L);
			fileName = APIHelper.getValue(fileInfo, "name", null);
		} else {
			this.serverId = null;
			this.fileId = APIHelper.getLongValue(map, "file_id", -1L);
			fileSize = APIHelper.getLongValue(map, "file_size", 0L);
			fileName = APIHelper.getValue(map, "file_name", null);
		}

		info.put("file_id", fileId);
		info.put("server_id", serverId);
		info.put("last_modified", lastModified);
		info.put("size", fileSize);
		info.put("file_name", fileName);

		info.put("metadata_id", APIHelper.getLongValue(map, "id", -1L));
		info.put("deleted", APIHelper.getBooleanValue(map, "deleted", false));
		String title = APIHelper.getValue(map, "title", null);
		// An empty or missing title falls back to the file name.
		if (StringUtils.isEmpty(title)) {
			title = fileName;
		}
		String checksum = null;
		// checksum is read only without server info or when the API version is not 0.99; if it is
		// absent or skipped, digest is used, and failing that a built text such as ServerabcFile42
		// for server abc and file 42.
		if (serverInfo == null || !serverInfo.getApiVersion().equals("0.99")) {
			checksum = APIHelper.getValue(map, "checksum", null);
		}
		if (checksum == null) {
			String digest = APIHelper.getValue(map, "digest", "Server" + serverId + "File" + fileId);
			checksum = digest;
		}

		info.put("length", APIHelper.getLongValue(map, "length", 0L));
		info.put("drm", APIHelper.getBooleanValue(map, "drm", false));
		info.put("album_artist", APIHelper.getValue(map, "album_artist", null));
		info.put("artist", APIHelper.getValue(map, "artist", null));
		info.put("album", APIHelper.getValue(map, "album", null));
		info.put("title", title);
		info.put("genre", APIHelper.getValue(map, "genre", null));
		info.put("disk", APIHelper.getLongValue(map, "disk", 0L));
		info.put("track", APIHelper.getLongValue(map, "track", 0L));
		// has_album_art is set true regardless of the input.
		info.put("has_album_art", true);
		info.put("checksum", checksum);
		info.put("amg_id", APIHelper.getValue(map, "amg_id", null));
	}

	public int describeContents() {
		return this.info.describeContents();
	}

	/**
	 * Only the ContentValues is parcelled; on reading, fileId and serverId are rebuilt from its
	 * file_id and server_id keys.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(this.info, 0);
	}

	public static final Parcelable.Creator<ZumoSong> CREATOR = new Parcelable.Creator<ZumoSong>() {
		public ZumoSong createFromParcel(Parcel in) {
			return new ZumoSong((ContentValues) in.readParcelable(null));
		}

		public ZumoSong[] newArray(int size) {
			return new ZumoSong[size];
		}
	};

	public long getFileId() {
		return this.fileId;
	}

	public String getServerId() {
		return this.serverId;
	}

	public String getFileName() {
		return info.getAsString("file_name");
	}

	public long getMediaId() {
		return info.getAsLong("metadata_id");
	}

	public FileCategory getCategory() {
		return FileCategory.Music;
	}

	public boolean isDeleted() {
		return info.getAsBoolean("deleted");
	}

	public long getLastModified() {
		return info.getAsLong("last_modified");
	}

	public String getAlbumArtist() {
		return this.info.getAsString("album_artist");
	}

	public String getArtist() {
		return this.info.getAsString("artist");
	}

	public String getAlbum() {
		return this.info.getAsString("album");
	}

	public String getTitle() {
		return this.info.getAsString("title");
	}

	public String getGenre() {
		return this.info.getAsString("genre");
	}

	public int getDisk() {
		// disk, track and length are stored as longs and narrowed to int on reading; the entry
		// must exist, since the result is unboxed.
		return this.info.getAsInteger("disk");
	}

	public int getTrack() {
		return this.info.getAsInteger("track");
	}

	public int getLength() {
		return this.info.getAsInteger("length");
	}

	public boolean isDrmProtected() {
		// A missing drm entry reads as false rather than failing on unboxing, and the same holds
		// for file_cached and user_downloaded.
		Boolean retVal = this.info.getAsBoolean("drm");
		return retVal == null ? false : retVal;
	}

	public String getChecksum() {
		return this.info.getAsString("checksum");
	}

	public String getAmgId() {
		return this.info.getAsString("amg_id");
	}

	public boolean isFileCached() {
		Boolean retValue = this.info.getAsBoolean("file_cached");
		return retValue == null ? false : retValue;
	}

	public boolean isUserDownloaded() {
		Boolean retValue = this.info.getAsBoolean("user_downloaded");
		return retValue == null ? false : retValue;
	}

	public long getFileSize() {
		return this.info.getAsLong("size");
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((int) (this.fileId ^ (this.fileId >>> 32)));
		result = prime * result + ((this.serverId == null) ? 0 : this.serverId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object that) {
		if (this == that)
			return true;
		if (that == null)
			return false;
		if (!(that instanceof ZumoSong))
			return false;
		ZumoSong other = (ZumoSong) that;
		if (this.getFileId() != other.getFileId())
			return false;
		// A negative file id compares by identity through Object.equals; otherwise file ids and
		// server ids must match, with two null server ids counting as equal.
		if (this.getFileId() < 0) {
			return super.equals(that);
		} else {
			if (this.serverId == null) {
				if (other.serverId != null)
					return false;
			} else if (!this.serverId.equals(other.serverId))
				return false;
		}

		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " FileID=" + getFileId() + ", ServerID=" + getServerId() + ", FileName=" + getFileName();
	}

}
