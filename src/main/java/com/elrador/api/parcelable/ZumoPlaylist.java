/*
 * Holds one playlist's metadata and its list of track ids, built from a key/value map or rebuilt
 * from a Parcel. The map constructor fills the fields and takes the server id from the passed
 * server info. writeToParcel and CREATOR mirror each other field by field, and equals and hashCode
 * use only the playlist id and the server id.
 */
package com.elrador.api.parcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.utils.APIHelper;
import com.elrador.utils.TypeUtils;

import java.util.List;
import java.util.Map;

public class ZumoPlaylist implements Parcelable {

	/**
	 * NO_ID (-1) marks a playlist without an id, which makes equals fall back to identity.
	 */
	private long id = NO_ID;
	private String serverId;

	private String name;
	private boolean deleted;
	private boolean truncated;
	private List<Long> tracks;
	private int trackCount;

	/**
	 * CREATOR's rebuild path; every value, the list included, is kept as given.
	 */
	public ZumoPlaylist(long playlistId, String serverId, String name, boolean deleted, boolean truncated, List<Long> tracks, int trackCount) {
		this.id = playlistId;
		this.serverId = serverId;
		this.name = name;
		this.deleted = deleted;
		this.truncated = truncated;
		this.tracks = tracks;
		this.trackCount = trackCount;
	}

	// Expected keys:
	// id
	// ---or---
	// server_id
	// name
	// deleted
	// truncated
	// tracks
	//
	public ZumoPlaylist(Map<String, Object> map, LocalServerInfo serverInfo) {
		this.serverId = null;
		if (serverInfo != null) {
			this.serverId = serverInfo.getServerId();
		}

		@SuppressWarnings("unchecked")
		Map<String, Object> playlistInfo = map;

		// A missing or -1 id falls back to the server_id key, read as a number into the playlist
		// id; the serverId field still comes only from serverInfo.
		this.id = APIHelper.getLongValue(playlistInfo, "id", NO_ID);
		if (this.id == NO_ID) {
			this.id = APIHelper.getLongValue(playlistInfo, "server_id", NO_ID);
		}
		this.name = APIHelper.getValue(playlistInfo, "name", null);
		this.deleted = APIHelper.getBooleanValue(playlistInfo, "deleted", false);
		this.truncated = APIHelper.getBooleanValue(playlistInfo, "truncated", false);

		@SuppressWarnings("unchecked")
		List<Long> tIds = (List<Long>) playlistInfo.get("tracks");
		this.tracks = tIds;

		// No count key is read here, so without a tracks list the count is 0.
		if (tIds != null) {
			this.trackCount = tIds.size();
		} else {
			this.trackCount = 0;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order must match CREATOR's reads exactly; booleans are written as 1 or 0.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeLong(this.id);
		out.writeString(this.serverId);

		out.writeString(this.name);
		out.writeInt(this.deleted ? 1 : 0);
		out.writeInt(this.truncated ? 1 : 0);
		out.writeList(this.tracks);
		out.writeInt(this.trackCount);
	}

	public static final Parcelable.Creator<ZumoPlaylist> CREATOR = new Parcelable.Creator<ZumoPlaylist>() {
		// Reads values in the order they were written and rebuilds through the full constructor.
		public ZumoPlaylist createFromParcel(Parcel in) {
			long id = in.readLong();
			String serverId = in.readString();

			String name = in.readString();
			boolean deleted = TypeUtils.getBooleanValue(in.readInt());
			boolean truncated = TypeUtils.getBooleanValue(in.readInt());
			@SuppressWarnings("unchecked")
			List<Long> tracks = in.readArrayList(null);
			int trackCount = in.readInt();

			return new ZumoPlaylist(id, serverId, name, deleted, truncated, tracks, trackCount);
		}

		public ZumoPlaylist[] newArray(int size) {
			return new ZumoPlaylist[size];
		}
	};

	public static final long NO_ID = -1L;

	public long getPlaylistId() {
		return this.id;
	}

	public String getServerId() {
		return this.serverId;
	}

	/**
	 * @return The name of the playlist
	 */
	public String getName() {
		return this.name;
	}

	public List<Long> getTracks() {
		return this.tracks;
	}

	/**
	 * @return How many tracks are in this playlist
	 */
	public int getTrackCount() {
		// A held list's size overrides the stored count.
		if (this.tracks != null) {
			return this.tracks.size();
		}
		return this.trackCount;
	}

	public boolean isDeleted() {
		return this.deleted;
	}

	public boolean isTruncated() {
		return this.truncated;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Mixes the 64-bit id, folded to an int, with serverId, matching the two fields equals
		// compares.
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
		if (!(that instanceof ZumoPlaylist))
			return false;
		ZumoPlaylist other = (ZumoPlaylist) that;
		// A negative id such as NO_ID makes equality identity-based; otherwise ids and server ids
		// must both match, with two null server ids counting as equal.
		if (this.getPlaylistId() != other.getPlaylistId())
			return false;
		if (this.getPlaylistId() < 0) {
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
		return getClass().getSimpleName() + " PlaylistID=" + getPlaylistId() + ", ServerID=" + getServerId() + ", Name=" + getName();
	}

}
