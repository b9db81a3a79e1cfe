/*
 * Describes one queued upload or download: either a ZumoFile or a music group named by artist,
 * album or a server's playlist id. It also carries a status and progress counters that the setters
 * update over time. equals and hashCode cover only what is transferred and in which direction, not
 * the status, names or progress, so an item stays equal while its progress changes. writeToParcel
 * and CREATOR copy every field in one fixed order.
 */
package com.elrador.api.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.constants.TaskStatus;

public class ZumoTransferItem implements Parcelable {

	private ZumoFile file;
	private String artist;
	private String album;
	private String serverId;
	private long playlistId;
	private boolean isDownload;

	/**
	 * Starts as QUEUED and must stay non-null, since writeToParcel writes its ordinal.
	 */
	private TaskStatus status = TaskStatus.QUEUED;
	private String friendlyName;
	private String statusString;

	/**
	 * Stored as given; nothing here checks that completed stays within total.
	 */
	private long completed;
	private long total;

	public ZumoTransferItem() {

	}

	/**
	 * The flag fixes the direction: true is a download and false an upload, as isUpload simply
	 * negates it.
	 */
	public ZumoTransferItem(ZumoFile file, boolean isDownload) {
		this();
		this.file = file;
		this.isDownload = isDownload;
	}

	public boolean isMusicGroup() {
		return isPlaylist() || isArtistOrAlbum();
	}

	/**
	 * A playlist needs both a positive id and a server id, so the default id of 0 leaves this
	 * false.
	 */
	public boolean isPlaylist() {
		return (playlistId > 0L) && (serverId != null);
	}

	/**
	 * Any non-null artist or album counts, even an empty string.
	 */
	public boolean isArtistOrAlbum() {
		return (artist != null) || (album != null);
	}

	public ZumoFile getFile() {
		return this.file;
	}

	public void setFile(ZumoFile file) {
		this.file = file;
	}

	public String getArtist() {
		return this.artist;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public String getAlbum() {
		return this.album;
	}

	public void setAlbum(String album) {
		this.album = album;
	}

	public String getServerId() {
		return this.serverId;
	}

	public void setServerId(String serverId) {
		this.serverId = serverId;
	}

	public long getPlaylistId() {
		return this.playlistId;
	}

	public void setPlaylistId(long playlistId) {
		this.playlistId = playlistId;
	}

	public boolean isDownload() {
		return this.isDownload;
	}

	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}

	public boolean isUpload() {
		return !this.isDownload;
	}

	public TaskStatus getStatus() {
		return this.status;
	}

	public void setStatus(TaskStatus status) {
		this.status = status;
	}

	public String getFriendlyName() {
		return this.friendlyName;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public String getStatusString() {
		return statusString;
	}

	public void setStatusString(String statusString) {
		this.statusString = statusString;
	}

	public long getCompleted() {
		return this.completed;
	}

	public void setCompleted(long completed) {
		this.completed = completed;
	}

	public long getTotal() {
		return this.total;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.album == null) ? 0 : this.album.hashCode());
		result = prime * result + ((this.artist == null) ? 0 : this.artist.hashCode());
		result = prime * result + ((this.file == null) ? 0 : this.file.hashCode());
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + (this.isDownload ? 1231 : 1237);
		result = prime * result + (int) (this.playlistId ^ (this.playlistId >>> 32));
		result = prime * result + ((this.serverId == null) ? 0 : this.serverId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object that) {
		if (this == that)
			return true;
		if (that == null)
			return false;
		// Uses getClass rather than instanceof, so a subclass instance never equals a plain
		// ZumoTransferItem.
		if (getClass() != that.getClass())
			return false;
		ZumoTransferItem other = (ZumoTransferItem) that;
		if (this.album == null) {
			if (other.album != null)
				return false;
		} else if (!this.album.equals(other.album))
			return false;
		if (this.artist == null) {
			if (other.artist != null)
				return false;
		} else if (!this.artist.equals(other.artist))
			return false;
		if (this.file == null) {
			if (other.file != null)
				return false;
		} else if (!this.file.equals(other.file))
			return false;
		if (this.isDownload != other.isDownload)
			return false;
		if (this.playlistId != other.playlistId)
			return false;
		if (this.serverId == null) {
			if (other.serverId != null)
				return false;
		} else if (!this.serverId.equals(other.serverId))
			return false;
		return true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// These writes define the parcel layout and must match CREATOR; status goes out as its
		// ordinal, so both ends need the TaskStatus constants in the same order.
		out.writeParcelable(file, flags);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(serverId);
		out.writeLong(playlistId);
		out.writeInt(isDownload() ? 1 : 0);
		out.writeInt(status.ordinal());
		out.writeString(friendlyName);
		out.writeString(statusString);
		out.writeLong(completed);
		out.writeLong(total);
	}

	public static final Parcelable.Creator<ZumoTransferItem> CREATOR = new Parcelable.Creator<ZumoTransferItem>() {
		@Override
		public ZumoTransferItem createFromParcel(Parcel in) {
			// Starts from the no-arg item and applies each value through its setter in write
			// order; the ZumoFile class loader is passed so the nested parcelable can be resolved.
			final ZumoTransferItem item = new ZumoTransferItem();
			item.setFile((ZumoFile) in.readParcelable(ZumoFile.class.getClassLoader()));
			item.setArtist(in.readString());
			item.setAlbum(in.readString());
			item.setServerId(in.readString());
			item.setPlaylistId(in.readLong());
			// Any positive int reads as a download, matching the 1 written for true.
			item.setDownload((in.readInt() > 0));
			// The ordinal indexes TaskStatus.values(), so an ordinal past the last constant
			// throws.
			item.setStatus(TaskStatus.values()[in.readInt()]);
			item.setFriendlyName(in.readString());
			item.setStatusString(in.readString());
			item.setCompleted(in.readLong());
			item.setTotal(in.readLong());
			return item;
		}

		@Override
		public ZumoTransferItem[] newArray(int size) {
			return new ZumoTransferItem[size];
		}
	};
}
