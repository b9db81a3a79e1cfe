/*
 * Keeps per-server sync bookmarks for music, playlists, photos, photo albums and videos in the
 * inherited prefs store. Each kind has a last-synced value and an offset value, and each is stored
 * under its own prefix plus a server id. The private key builders map a null or empty server id to
 * one fixed default key per prefix, so the getters, setters and the prefix-based clear all use the
 * same key layout. Every method is static, and each one does nothing, or returns -1 from a getter,
 * when prefs is null.
 */
package com.elrador.configuration;

import com.elrador.constants.FileCategory;

import java.util.EnumSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class SyncSettings extends Settings
{
	/**
	 * Every prefix ends in a dot and none is the start of another, so a startsWith test for one
	 * kind never matches a key of a different kind; for example sync.photoLastSynced. does not
	 * match sync.photoAlbumLastSynced.s1.
	 */
	private static final String MUSIC_LAST_SYNCED_PREFIX = "sync.musicLastSynced.";
	/**
	 * Default key for a missing server id; because it starts with its prefix, the clear methods
	 * remove it along with the per-server keys.
	 */
	private static final String MUSIC_LAST_SYNCED_ZUMODRIVE = MUSIC_LAST_SYNCED_PREFIX + "ZumoDrive";
	
	private static final String MUSIC_OFFSET_PREFIX = "sync.musicOffset.";
	private static final String MUSIC_OFFSET_ZUMODRIVE = MUSIC_OFFSET_PREFIX + "ZumoDrive";
	
	private static final String PLAYLIST_LAST_SYNCED_PREFIX = "sync.playlistLastSynced.";
	private static final String PLAYLIST_LAST_SYNCED_ZUMODRIVE = PLAYLIST_LAST_SYNCED_PREFIX + "ZumoDrive";

	private static final String PLAYLIST_OFFSET_PREFIX = "sync.playlistOffset.";
	private static final String PLAYLIST_OFFSET_ZUMODRIVE = PLAYLIST_OFFSET_PREFIX + "ZumoDrive";
	
	private static final String PHOTO_LAST_SYNCED_PREFIX = "sync.photoLastSynced.";
	private static final String PHOTO_LAST_SYNCED_ZUMODRIVE = PHOTO_LAST_SYNCED_PREFIX + "ZumoDrive";
	
	private static final String PHOTO_OFFSET_PREFIX = "sync.photoOffset.";
	private static final String PHOTO_OFFSET_ZUMODRIVE = PHOTO_OFFSET_PREFIX + "ZumoDrive";
	
	private static final String PHOTO_ALBUM_LAST_SYNCED_PREFIX = "sync.photoAlbumLastSynced.";
	private static final String PHOTO_ALBUM_LAST_SYNCED_ZUMODRIVE = PHOTO_ALBUM_LAST_SYNCED_PREFIX + "ZumoDrive";
	
	private static final String PHOTO_ALBUM_OFFSET_PREFIX = "sync.photoAlbumOffset.";
	private static final String PHOTO_ALBUM_OFFSET_ZUMODRIVE = PHOTO_ALBUM_OFFSET_PREFIX + "ZumoDrive";
	
	private static final String VIDEO_LAST_SYNCED_PREFIX = "sync.videoLastSynced.";
	private static final String VIDEO_LAST_SYNCED_ZUMODRIVE = VIDEO_LAST_SYNCED_PREFIX + "ZumoDrive";

	private static final String VIDEO_OFFSET_PREFIX = "sync.videoOffset.";
	private static final String VIDEO_OFFSET_ZUMODRIVE = VIDEO_OFFSET_PREFIX + "ZumoDrive";

	public static void clearSyncSettings()
	{
		// Passes every FileCategory as both media and collection set; only Music, Photo and Video
		// have matching blocks in the clear loop.
		clearSyncSettings( EnumSet.allOf( FileCategory.class ) );
	}

	public static void clearSyncSettings(Set<FileCategory> cats)
	{
		// The same set serves as both media and collection set, so Music clears song and playlist
		// keys, and Photo clears photo and photo album keys.
		clearSyncSettings( cats, cats );
	}

	/**
	 * Either set may be null (nothing of that kind is cleared). The media set clears song, photo
	 * and video keys; the collection set clears playlist keys for Music and photo album keys for
	 * Photo.
	 */
	public static void clearSyncSettings(Set<FileCategory> media, Set<FileCategory> collections)
	{
		// Null sets become empty ones so the contains checks below need no null tests.
		if ( null == media )
			media = EnumSet.noneOf( FileCategory.class );
		if ( null == collections )
			collections = EnumSet.noneOf( FileCategory.class );
		// Without a store there is nothing to clear.
		if ( null == prefs )
			return;
		// Each stored key is tested against every selected kind, and because no prefix overlaps
		// another, a key is removed at most once. Example: with media {Photo} and no collections,
		// sync.photoOffset.s1 is removed while sync.photoAlbumOffset.s1 and sync.musicOffset.s1
		// stay.
		for ( String key : prefs.keys() )
		{
			if ( media.contains( FileCategory.Music ) )
			{
				if ( StringUtils.startsWith( key, MUSIC_LAST_SYNCED_PREFIX ) )
					prefs.remove( key );
				else if ( StringUtils.startsWith( key, MUSIC_OFFSET_PREFIX ) )
					prefs.remove( key );
			}
			if ( collections.contains( FileCategory.Music ) )
			{
				if ( StringUtils.startsWith( key, PLAYLIST_LAST_SYNCED_PREFIX ) )
					prefs.remove( key );
				else if ( StringUtils.startsWith( key, PLAYLIST_OFFSET_PREFIX ) )
					prefs.remove( key );
			}

			if ( media.contains( FileCategory.Photo ) )
			{
				if ( StringUtils.startsWith( key, PHOTO_LAST_SYNCED_PREFIX ) )
					prefs.remove( key );
				else if ( StringUtils.startsWith( key, PHOTO_OFFSET_PREFIX ) )
					prefs.remove( key );
			}
			// Album keys are cleared only through the collection set, never by Photo in the media
			// set.
			if ( collections.contains( FileCategory.Photo ) )
			{
				if ( StringUtils.startsWith( key, PHOTO_ALBUM_LAST_SYNCED_PREFIX ) )
					prefs.remove( key );
				else if ( StringUtils.startsWith( key, PHOTO_ALBUM_OFFSET_PREFIX ) ) 
					prefs.remove( key );
			}

			if ( media.contains( FileCategory.Video ) )
			{
				if ( StringUtils.startsWith( key, VIDEO_LAST_SYNCED_PREFIX ) )
					prefs.remove( key );
				else if ( StringUtils.startsWith( key, VIDEO_OFFSET_PREFIX ) )
					prefs.remove( key );
			}
		}
	}
	
	/**
	 * musicSyncKey("s1") gives sync.musicLastSynced.s1, while null or "" gives the prefix's
	 * default key; the nine builders below follow the same rule with their own prefix.
	 */
	private static String musicSyncKey(String serverId)
	{
		return StringUtils.isEmpty(serverId) ? MUSIC_LAST_SYNCED_ZUMODRIVE : MUSIC_LAST_SYNCED_PREFIX + serverId;
	}
	
	private static String musicOffsetKey(String serverId)
	{
		return StringUtils.isEmpty(serverId) ? MUSIC_OFFSET_ZUMODRIVE : MUSIC_OFFSET_PREFIX + serverId;
	}
	
	private static String playlistSyncKey(String serverId)
	{
		return StringUtils.isEmpty(serverId) ? PLAYLIST_LAST_SYNCED_ZUMODRIVE : PLAYLIST_LAST_SYNCED_PREFIX + serverId;
	}
	
	private static String playlistOffsetKey(String serverId)
	{
		return StringUtils.isEmpty(serverId) ? PLAYLIST_OFFSET_ZUMODRIVE : PLAYLIST_OFFSET_PREFIX + serverId;
	}
	
	private static String photoSyncKey(String serverId)
	{
		return StringUtils.isEmpty(serverId) ? PHOTO_LAST_SYNCED_ZUMODRIVE : PHOTO_LAST_SYNCED_PREFIX + serverId;
	}
	
	private static String photoOffsetKey(String serverId)
	{
		return StringUtils.isEmpty(serverId) ? PHOTO_OFFSET_ZUMODRIVE : PHOTO_OFFSET_PREFIX + serverId;
	}
	
	private static String photoAlbumSyncKey(String serverId)
	{
		return StringUtils.isEmpty(serverId) ? PHOTO_ALBUM_LAST_SYNCED_ZUMODRIVE : PHOTO_ALBUM_LAST_SYNCED_PREFIX + serverId;
	}
	
	private static String photoAlbumOffsetKey(String serverId)
	{
		return StringUtils.isEmpty(serverId) ? PHOTO_ALBUM_OFFSET_ZUMODRIVE : PHOTO_ALBUM_OFFSET_PREFIX + serverId;
	}
	
	private static String videoSyncKey(String serverId)
	{
		return StringUtils.isEmpty(serverId) ? VIDEO_LAST_SYNCED_ZUMODRIVE : VIDEO_LAST_SYNCED_PREFIX + serverId;
	}
	
	private static String videoOffsetKey(String serverId)
	{
		return StringUtils.isEmpty(serverId) ? VIDEO_OFFSET_ZUMODRIVE : VIDEO_OFFSET_PREFIX + serverId;
	}

	/**
	 * Writes under the server's key, or does nothing if prefs is null.
	 */
	public static void setMusicLastSynced(String serverId, long time)
	{
		if ( null != prefs )
			prefs.putLong( musicSyncKey(serverId), time );
	}

	/**
	 * -1 means there is no store; 0 means nothing was stored for this server. The getters below
	 * follow the same convention.
	 */
	public static long getMusicLastSynced(String serverId)
	{
		return ( null == prefs ) ? -1 : prefs.getLong( musicSyncKey(serverId), 0L );
	}

	public static void setMusicOffset(String serverId, long offset)
	{
		if ( null != prefs )
			prefs.putLong( musicOffsetKey(serverId), offset );
	}

	public static long getMusicOffset(String serverId)
	{
		return ( null == prefs ) ? -1 : prefs.getLong( musicOffsetKey(serverId), 0 );
	}

	public static void setPlaylistLastSynced(String serverId, long time)
	{
		if ( null != prefs )
			prefs.putLong( playlistSyncKey(serverId), time );
	}
	
	public static long getPlaylistLastSynced(String serverId)
	{
		return ( null == prefs ) ? -1 : prefs.getLong( playlistSyncKey(serverId), 0 );
	}
	
	public static void setPlaylistOffset(String serverId, long offset)
	{
		if ( null != prefs )
			prefs.putLong( playlistOffsetKey(serverId), offset );
	}
	
	public static long getPlaylistOffset(String serverId)
	{
		return ( null == prefs ) ? -1 : prefs.getLong( playlistOffsetKey(serverId), 0 );
	}

	public static void setPhotoLastSynced(String serverId, long time)
	{
		if ( null != prefs )
			prefs.putLong( photoSyncKey(serverId), time );
	}

	public static long getPhotoLastSynced(String serverId)
	{
		return ( null == prefs ) ? -1 : prefs.getLong( photoSyncKey(serverId), 0 );
	}

	/**
	 * The parameter is named time but is stored as the photo offset.
	 */
	public static void setPhotoOffset(String serverId, long time)
	{
		if ( null != prefs )
			prefs.putLong( photoOffsetKey(serverId), time );
	}

	public static long getPhotoOffset(String serverId)
	{
		return ( null == prefs ) ? -1 : prefs.getLong( photoOffsetKey(serverId), 0 );
	}

	public static void setPhotoAlbumLastSynced(String serverId, long time)
	{
		if ( null != prefs )
			prefs.putLong( photoAlbumSyncKey(serverId), time );
	}
	
	public static long getPhotoAlbumLastSynced(String serverId)
	{
		return ( null == prefs ) ? -1 : prefs.getLong( photoAlbumSyncKey(serverId), 0 );
	}

	/**
	 * As above, time is stored as the album offset.
	 */
	public static void setPhotoAlbumOffset(String serverId, long time)
	{
		if ( null != prefs )
			prefs.putLong( photoAlbumOffsetKey(serverId), time );
	}

	public static long getPhotoAlbumOffset(String serverId)
	{
		return ( null == prefs ) ? -1 : prefs.getLong( photoAlbumOffsetKey(serverId), 0 );
	}

	public static void setVideoLastSynced(String serverId, long time)
	{
		if ( null != prefs )
			prefs.putLong( videoSyncKey(serverId), time );
	}

	public static long getVideoLastSynced(String serverId)
	{
		return ( null == prefs ) ? -1 : prefs.getLong( videoSyncKey(serverId), 0 );
	}

	/**
	 * As above, time is stored as the video offset.
	 */
	public static void setVideoOffset(String serverId, long time)
	{
		if ( null != prefs )
			prefs.putLong( videoOffsetKey(serverId), time );
	}

	public static long getVideoOffset(String serverId)
	{
		return ( null == prefs ) ? -1 : prefs.getLong( videoOffsetKey(serverId), 0 );
	}
}
