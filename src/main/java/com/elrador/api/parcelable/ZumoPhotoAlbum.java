/*
 * Holds one photo album's metadata, built either from a key/value map with fallback keys or from a
 * Parcel, and carries it between Android components. The map constructor fills each field from one
 * key, with a second key tried for the id, the cover and the earliest time. The server id comes
 * from the passed server info. writeToParcel and CREATOR must write and read the same fields in
 * the same order, and CREATOR rebuilds through the full field constructor. equals and hashCode
 * rest on the album id plus the server id only.
 */
package com.elrador.api.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.utils.APIHelper;
import com.elrador.utils.TypeUtils;

import java.util.List;
import java.util.Map;

public class ZumoPhotoAlbum implements Parcelable {

	/**
	 * NO_ID (-1) marks an album without an id, and equals then falls back to identity.
	 */
	private long id = NO_ID;
	private long fileId;
	private String serverId;

	private String name;
	private boolean deleted;
	private boolean truncated;
	private List<Long> photos;
	private List<Long> videos;
	private int photoCount;
	private int videoCount;
	private long coverFileId;
	private long earliestTimestamp;
	private long latestTimestamp;

	/**
	 * Stores every value as given, lists included; CREATOR rebuilds albums through this
	 * constructor, so its parameter order mirrors the parcel order.
	 */
	public ZumoPhotoAlbum(long albumId, long fileId, String serverId, String name, boolean deleted, boolean truncated, List<Long> photos, List<Long> videos,
			int photoCount, int videoCount, long corverFileId, long earliestTimestamp, long latestTimestamp) {
		this.id = albumId;
		this.fileId = fileId;
		this.serverId = serverId;
		this.name = name;
		this.deleted = deleted;
		this.truncated = truncated;
		this.photos = photos;
		this.photoCount = photoCount;
		this.videos = videos;
		this.videoCount = videoCount;
		this.coverFileId = corverFileId;
		this.earliestTimestamp = earliestTimestamp;
		this.latestTimestamp = latestTimestamp;
	}

	// Expected keys:
	// id
	// ---or---
	// album_id
	// folder_id
	// name
	// deleted
	// truncated
	// photos
	// videos
	// photo_count
	// video_count
	// cover_file_id
	// ---or---
	// first_image_id
	// earliest_timestamp
	// ---or---
	// creation_time
	// latest_timestamp
	//
	public ZumoPhotoAlbum(Map<String, Object> map, LocalServerInfo serverInfo) {
		// A null serverInfo leaves serverId null, which equals and hashCode treat as its own
		// value, distinct from any real server id.
		this.serverId = null;
		if (serverInfo != null) {
			this.serverId = serverInfo.getServerId();
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> albumInfo = map;

		// The id key wins; album_id is read only when id is absent or equals NO_ID, so an explicit
		// id of -1 also falls through to album_id.
		this.id = APIHelper.getLongValue(albumInfo, "id", NO_ID);
		if (this.id == NO_ID) {
			this.id = APIHelper.getLongValue(albumInfo, "album_id", NO_ID);
		}
		this.fileId = APIHelper.getLongValue(albumInfo, "folder_id", NO_ID);
		this.name = APIHelper.getValue(albumInfo, "name", null);
		this.deleted = APIHelper.getBooleanValue(albumInfo, "deleted", false);
		this.truncated = APIHelper.getBooleanValue(albumInfo, "truncated", false);

		// The casts are unchecked, so the element type of the stored lists is not verified here,
		// and the lists are kept as the map holds them.
		@SuppressWarnings("unchecked")
		List<Long> imIds = (List<Long>) albumInfo.get("photos");
		@SuppressWarnings("unchecked")
		List<Long> vIds = (List<Long>) albumInfo.get("videos");
		this.photos = imIds;
		this.videos = vIds;

		// A present list sets the count from its size and photo_count is ignored, e.g. photos [7,
		// 9] with photo_count 5 gives 2; with no list the count key is used, default 0.
		if (imIds != null) {
			this.photoCount = imIds.size();
		} else {
			this.photoCount = APIHelper.getIntValue(albumInfo, "photo_count", 0);
		}
		if (vIds != null) {
			this.videoCount = vIds.size();
		} else {
			this.videoCount = APIHelper.getIntValue(albumInfo, "video_count", 0);
		}

		// cover_file_id is preferred; first_image_id is consulted only when it is missing or -1.
		this.coverFileId = APIHelper.getLongValue(albumInfo, "cover_file_id", NO_ID);
		if (this.coverFileId == NO_ID) {
			this.coverFileId = APIHelper.getLongValue(albumInfo, "first_image_id", NO_ID);
		}

		// An earliest time of zero or below counts as missing and creation_time is tried;
		// latest_timestamp then defaults to that result, so with only creation_time 500 both times
		// become 500.
		this.earliestTimestamp = APIHelper.getLongValue(albumInfo, "earliest_timestamp", 0);
		if (this.earliestTimestamp <= 0) {
			this.earliestTimestamp = APIHelper.getLongValue(albumInfo, "creation_time", 0);
		}
		this.latestTimestamp = APIHelper.getLongValue(albumInfo, "latest_timestamp", this.earliestTimestamp);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Booleans go out as 1 or 0; the order here must match CREATOR's reads one to one, or every
	 * later field is read from the wrong slot.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(this.id);
		out.writeLong(this.fileId);
		out.writeString(this.serverId);

		out.writeString(this.name);
		out.writeInt(this.deleted ? 1 : 0);
		out.writeInt(this.truncated ? 1 : 0);
		out.writeList(this.photos);
		out.writeList(this.videos);
		out.writeInt(this.photoCount);
		out.writeInt(this.videoCount);
		out.writeLong(this.coverFileId);
		out.writeLong(this.earliestTimestamp);
		out.writeLong(this.latestTimestamp);
	}

	/**
	 * Reads the fields back in exactly the order writeToParcel wrote them, then hands them to the
	 * full constructor.
	 */
	public static final Parcelable.Creator<ZumoPhotoAlbum> CREATOR = new Parcelable.Creator<ZumoPhotoAlbum>() {
		public ZumoPhotoAlbum createFromParcel(Parcel in) {
			long id = in.readLong();
			long fileId = in.readLong();
			String serverId = in.readString();

			String name = in.readString();
			boolean deleted = TypeUtils.getBooleanValue(in.readInt());
			boolean truncated = TypeUtils.getBooleanValue(in.readInt());
			@SuppressWarnings("unchecked")
			List<Long> photos = in.readArrayList(null);
			@SuppressWarnings("unchecked")
			List<Long> videos = in.readArrayList(null);
			int photoCount = in.readInt();
			int videoCount = in.readInt();
			long corverFileId = in.readLong();
			long earliestTimestamp = in.readLong();
			long latestTimestamp = in.readLong();

			return new ZumoPhotoAlbum(id, fileId, serverId, name, deleted, truncated, photos, videos, photoCount, videoCount, corverFileId, earliestTimestamp,
					latestTimestamp);
		}

		public ZumoPhotoAlbum[] newArray(int size) {
			return new ZumoPhotoAlbum[size];
		}
	};

	public static final long NO_ID = -1L;

	public long getAlbumId() {
		return this.id;
	}

	public long getFileId() {
		return this.fileId;
	}

	public String getServerId() {
		return this.serverId;
	}

	/**
	 * @return The name of the album
	 */
	public String getName() {
		return this.name;
	}

	public List<Long> getPhotos() {
		return this.photos;
	}

	/**
	 * @return How many photos are in the album
	 */
	public int getPhotoCount() {
		// A held list's size overrides the stored count; the count serves albums parsed without a
		// photos list.
		if (this.photos != null) {
			return this.photos.size();
		}
		return this.photoCount;
	}

	public List<Long> getVideos() {
		return this.videos;
	}

	/**
	 * @return How many videos are in the album
	 */
	public int getVideoCount() {
		if (this.videos != null) {
			return this.videos.size();
		}
		return this.videoCount;
	}

	public boolean isDeleted() {
		return this.deleted;
	}

	public boolean isTruncated() {
		return this.truncated;
	}

	public long getCoverFileId() {
		return this.coverFileId;
	}

	public long getEarliestTimestamp() {
		return this.earliestTimestamp;
	}

	public long getLatestTimestamp() {
		return this.latestTimestamp;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int and mixes in serverId, the same two fields equals
		// compares, so equal albums hash alike.
		result = prime * result + ((int) (this.id ^ (this.id >>> 32)));
		result = prime * result + ((this.serverId == null) ? 0 : this.serverId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object that) {
		if (this == that)
			return true;
		if (that == null)
			return false;
		if (!(that instanceof ZumoPhotoAlbum))
			return false;
		ZumoPhotoAlbum other = (ZumoPhotoAlbum) that;
		// Ids must match first; a negative id such as NO_ID then compares by identity through
		// Object.equals, while a real id also needs an equal serverId, with two nulls counting as
		// equal.
		if (this.getAlbumId() != other.getAlbumId())
			return false;
		if (this.getAlbumId() < 0) {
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
		return getClass().getSimpleName() + " AlbumID=" + getAlbumId() + ", ServerID=" + getServerId() + ", Name=" + getName();
	}

}
