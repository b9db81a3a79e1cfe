/*
 * Gathers shared constants: ids for list, grid and gallery actions, menu group ids, activity
 * request codes, intent extra keys, server platform names, time and ratio values, sync action
 * names, notification tags and fade durations. Nothing here holds state. Two keys come from
 * ResourceType values when the class is initialized, and IconInfo matches the platform names to
 * choose server icons.
 */
package com.elrador.constants;

import com.elrador.constants.internal.ResourceType;

public class ZDConstants {

	/**
	 * Action ids are grouped by screen in non-overlapping ranges (1 to 4 files, 9 to 13 songs, 21
	 * to 22 photo grid, 31 to 32 gallery), so ids from different lists do not collide.
	 */
	public static final int FILE_LIST_SHARE_ACTION_ID = 1;
	public static final int FILE_LIST_DOWNLOAD_ACTION_ID = 2;
	public static final int FILE_LIST_DELETE_DL_ACTION_ID = 3;
	public static final int FILE_LIST_OPEN_ORIGINAL_ACTION_ID = 4;

    public static final int SONG_LIST_PLAY_ACTION_ID = 9;
    public static final int SONG_LIST_SHUFFLE_ACTION_ID = 10;
    public static final int SONG_LIST_SHARE_ACTION_ID = 11;
    public static final int SONG_LIST_DOWNLOAD_ACTION_ID = 12;
    public static final int SONG_LIST_DELETE_DL_ACTION_ID = 13;

    public static final int PHOTO_GRID_SHARE_ACTION_ID = 21;
    public static final int PHOTO_GRID_DOWNLOAD_ACTION_ID = 22;

    public static final int PHOTO_GALLERY_SHARE_ACTION_ID = 31;
    public static final int PHOTO_GALLERY_DOWNLOAD_ACTION_ID = 32;
	
	/**
	 * Menu group ids start at 100, above every action id here.
	 */
	public static final int MENU_UPLOAD_GROUP = 100;
	public static final int MENU_FILTER_GROUP = 101;

	public static final String ZUMO_TAB_HOME_CALLING_ACTIVITY_KEY = "com.elrador.droid.activities.ZumoTabActivity.GoHome";
	
	public static final String INTENT_FILE_ID_KEY = "com.elrador.file.RemoteFile.fileId";
	public static final String INTENT_FILE_SERVER_ID_KEY = "com.elrador.file.RemoteFile.serverId";
	public static final String INTENT_FILE_MOD_TIME_KEY = "com.elrador.file.RemoteFile.lastModified";
	public static final String INTENT_COMBINED_AGGR_NODE_ID_KEY = "com.elrador.file.CombinedAggregate.nodeId";
	public static final String INTENT_VIDEO_NODE_ID_KEY = "com.elrador.file.VideoNode.nodeId";
	
	public static final String FILE_EXTERNAL_ACCESS = "tmp_file_external_access";
	/**
	 * Request codes 1 to 8 are distinct from each other, so a result handler can tell which
	 * request returned.
	 */
	public static final int FILE_PICK_REQUEST_CODE = 1;
	public static final int FILE_VIEW_REQUEST_CODE = 2;
	
	public static final String IMAGE_FILE_EXTERNAL_ACCESS = "tmp_image_external_access";
	public static final String IMAGE_CAPTURE_FILE = "tmp_image_capture.jpg";
	public static final int IMAGE_VIEW_REQUEST_CODE = 3;
	public static final int IMAGE_PICK_REQUEST_CODE = 4;
	public static final int IMAGE_CAPTURE_REQUEST_CODE = 5;
	
	public static final int VIDEO_PICK_REQUEST_CODE = 6;
	public static final int VIDEO_CAPTURE_REQUEST_CODE = 7;

	public static final int MEDIA_PICK_REQUEST_CODE = 8;

	public static final String MUSIC_PLAYER_ACTIVITY = "com.elrador.droid.activities.PlaySongs";
	public static final String TRANSFER_LIST_ACTIVITY = "com.elrador.droid.activities.ListTransfers";
	public static final String SONG_PLAYER_SONG_FILE_ID_KEY = "com.elrador.droid.activities.SongPlayerActivity.SongFileId";
	public static final String SONG_PLAYER_SONG_PARENT_FILE_ID_KEY = "com.elrador.droid.activities.SongPlayerActivity.SongParentId";
    public static final String SONG_PLAYER_SONG_NAME_FILE_KEY = "com.elrador.droid.activities.SongPlayerActivity.SongNameFile";
	public static final String SONG_PLAYER_SERVER_ID_KEY = "com.elrador.droid.activities.SongPlayerActivity.ServerId";
	public static final String SONG_PLAYER_PLAYLIST_ID_KEY = "com.elrador.droid.activities.SongPlayerActivity.PlaylistId";
	public static final String SONG_PLAYER_ARTIST_NAME_KEY = "com.elrador.droid.activities.SongPlayerActivity.ArtistName";
	public static final String SONG_PLAYER_ALBUM_NAME_KEY = "com.elrador.droid.activities.SongPlayerActivity.AlbumName";
	public static final String SONG_PLAYER_SONG_OFFSET_KEY = "com.elrador.droid.activities.SongPlayerActivity.SongOffset";
    /**
     * Kept as the string "-1", so it must be compared with equals, not ==, against another
     * playlist id string.
     */
    public static final String SONG_PLAYER_PLAYLIST_ALL_ID_VALUE = "-1";
	public static final String SONG_PLAYER_SHUFFLE_KEY = "com.elrador.droid.activities.music.SongPlayerActivity.Shuffle";
	public static final String SONG_PLAYER_DOWNLOAD_FILTER = "com.elrador.droid.activities.music.DownloadFilter";
	
	public static final String PHOTO_GALLERY_PHOTO_ID_KEY = "com.elrador.droid.activities.PhotoGalleryActivity.PhotoId";
	public static final String PHOTO_GALLERY_START_FILE_ID_KEY = "com.elrador.droid.activities.PhotoGalleryActivity.StartFileId";
	public static final String PHOTO_GALLERY_PHOTO_ALBUM_ID_KEY = "com.elrador.droid.activities.PhotoGalleryActivity.PhotoAlbumId";
	public static final String PHOTO_GALLERY_FOLDER_FILE_ID_KEY = "com.elrador.droid.activities.PhotoGalleryActivity.FolderFileId";
	public static final String PHOTO_GALLERY_SERVER_ID_KEY = "com.elrador.droid.activities.PhotoGalleryActivity.ServerId";
	
	/**
	 * Taken from ResourceType.toString(), so these keys change whenever that output changes.
	 */
	public static final String PREVIEW_KEY = ResourceType.PREVIEW.toString();
	public static final String THUMBNAIL_KEY = ResourceType.THUMBNAIL.toString();
	
	/**
	 * IconInfo compares platforms against these with case-sensitive equals; it has no branch for
	 * SERVER_PLATFORM_WINDOWS, so "Windows" reaches its fallback, which is also WINDOWS.
	 */
	public static final String SERVER_PLATFORM_MAC = "Mac";
	public static final String SERVER_PLATFORM_LINUX = "Linux";
	public static final String SERVER_PLATFORM_WINDOWS = "Windows";
	public static final String SERVER_PLATFORM_ANDROID = "Android";
	public static final String SERVER_PLATFORM_DOWNLOADED = "Downloaded";
	
	/**
	 * SECONDS_IN_HOUR works out to 3600 and SECONDS_IN_DAY to 86400, well within int range.
	 */
	public static final int SECONDS_IN_MINUTE = 60;
	public static final int SECONDS_IN_HOUR = 60 * 60;
	public static final int SECONDS_IN_DAY = 60 * 60 * 24;

	/**
	 * Plain scale factors: 1.618f approximates the golden ratio and 1.5f is a 3:2 ratio.
	 */
	public static final float GOLDEN_RATIO_SCALE = 1.618f;
	public static final float ASPECT_RATIO_SCALE = 1.5f;
	
	public static final String ACTION_SYNC_FILES = "com.elrador.droid.action.ACTION_SYNC_FILES";
	public static final String ACTION_SYNC_MUSIC = "com.elrador.droid.action.ACTION_SYNC_MUSIC";
	public static final String ACTION_SYNC_MUSIC_ENDING = "com.elrador.droid.action.ACTION_SYNC_MUSIC_ENDING";
	public static final String ACTION_SYNC_PHOTOS = "com.elrador.droid.action.ACTION_SYNC_PHOTOS";
	public static final String ACTION_SYNC_VIDEOS = "com.elrador.droid.action.ACTION_SYNC_VIDEOS";
	public static final String ACTION_SYNC_COMBINED_AGGR = "com.elrador.droid.action.ACTION_SYNC_COMBINED_AGGR";
	
	/**
	 * Tags 1 and 2 keep playback and transfer notifications distinct.
	 */
	public static final int NOTIFICATION_PLAYBACK_TAG = 1;
	public static final int NOTIFICATION_TRANSFER_TAG = 2;

	public static final String ACTION_SYNC_SERVER_PUSH = "com.elrador.droid.sync.PushHandler.serverPush";

	/**
	 * Fade-out at 500 lasts 2.5 times as long as fade-in at 200, in the same unit.
	 */
	public static final int FADE_IN_DURATION = 200;
	public static final int FADE_OUT_DURATION = 500;
}
