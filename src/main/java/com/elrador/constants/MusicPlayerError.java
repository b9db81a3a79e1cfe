/*
 * Lists music player error kinds; getError turns an int ordinal back into its constant, returning
 * null for values outside 0 to 7.
 */
package com.elrador.constants;

public enum MusicPlayerError {
	RECOVERABLE_ERROR,
	NETWORK_ERROR,
	MEDIA_ERROR,
	SINGLE_MEDIA_ERROR,
	SONG_DRM_ERROR,
	SONG_SERVER_OFFLINE_ERROR,
	SONG_SERVER_RECONNECTING_ERROR,
	UNKNOWN_ERROR;

	public static MusicPlayerError getError(int ordinal) {
		for (MusicPlayerError error : MusicPlayerError.values()) {
			if (error.ordinal() == ordinal) {
				return error;
			}
		}
		return null;
	}
}
