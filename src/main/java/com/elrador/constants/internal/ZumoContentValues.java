/*
 * Defines the string column names for the local database tables (Keys) and the strings stored in
 * the type column (Values), so code that builds ContentValues or SQL uses one spelling.
 * DBRow.insert puts null under Keys.INTERNAL_ID so SQLite assigns the row id, which it then keeps
 * through setId. Each member is a static final String set from a literal, so javac copies its
 * value into the classes that use it; after changing a value, recompile those callers too.
 */
package com.elrador.constants.internal;

/**
 * Constants used as column names and column values in the local database.
 */
public final class ZumoContentValues {

    /**
     * Values for the {@link Keys#FILETYPE} field.
     */
    public static class Values {

        /**
         * Stored under Keys.FILETYPE, whose column is named type, to mark a row as a folder; raw
         * SQL must compare against this literal.
         */
        public static final String FILETYPE_DIRECTORY = "folder";
        /**
         * Differs from FILETYPE_DIRECTORY, so one equality test on the type column tells a file
         * row from a folder row.
         */
        public static final String FILETYPE_FILE = "file";
    }

    /**
     * A collection of keys that act as SQL Interface column names
     */
    public static class Keys {

        /* Metadata names */
        public static final String INTERNAL_ID = "id";

        // Identifier for FileEntry rows, so
        // multiple types of media metadata can
        // reference this parent entry.
        public static final String METADATA_ID = "metadata_id";

        /*  FileEntry Info */
        public static final String PATH = "path";
        /**
         * From here on, several strings differ from their constant names (size, last_modified,
         * type, category, platform, has_album_art), so hand-written SQL must use the quoted column
         * name, not the Java identifier.
         */
        public static final String FILENAME = "file_name";
        public static final String TITLE = "title";
        public static final String CHECKSUM = "checksum";
        public static final String FILESIZE = "size";
        public static final String LAST_FETCHED = "last_fetched";
        /**
         * The column is last_modified, not modified_time.
         */
        public static final String MODIFIED_TIME = "last_modified";
        public static final String MIME_TYPE = "mime_type";

        public static final String LOCATION = "location";

        public static final String DELETED = "deleted";
        public static final String CAN_OPEN = "can_open";
        /**
         * The column behind FILETYPE is type; its values are the two strings in Values.
         */
        public static final String FILETYPE = "type";
        public static final String FILE_CATEGORY = "category";
        public static final String LAST_ACCESSED = "last_accessed";

        /**
         * ContentValues keeps one value per key string, so two constants sharing a string would
         * overwrite each other in one row; every string in Keys is distinct.
         */
        public static final String SERVER_ID = "server_id";
        public static final String SERVER_NAME = "server_name";
        public static final String SERVER_PLATFORM = "platform";
        public static final String FILE_ID = "file_id";
        public static final String PARENT_FILE_ID = "parent_file_id";
        public static final String FILE_CACHED = "file_cached";
        public static final String PREVIEW_URL = "preview_url";
        public static final String PREVIEW_TYPE = "preview_type";
        public static final String PREVIEW_CACHED = "preview_cached";
        public static final String THUMBNAIL_CACHED = "thumbnail_cached";
        public static final String IS_ORIGINAL = "is_original";
        public static final String IS_COMPLETE = "is_complete";
        public static final String IS_LEAF = "is_leaf";
        /**
         * PARENT_ID (parent_id) and PARENT_FILE_ID (parent_file_id) are separate columns, so using
         * one for the other reads a different field.
         */
        public static final String PARENT_ID = "parent_id";
        public static final String FIRST_DISCOVERY = "first_discovery";
        public static final String USER_DOWNLOADED = "user_downloaded";
        public static final String DIGEST = "digest";

        /* Magic Cookie/Authentication Info */
        public static final String CONNECTION_TYPE = "connection_type";

        /* Local File info */
        public static final String CACHED_FILE_LOCAL_FILE_ID = "local_file_id";

        /*  Media Metadata */

        // Music Metadata
        public static final String TITLE_INDEX = "title_index";
        /**
         * Album and artist each have plain, sort_ and _index columns, all separate, so each form
         * is written and read on its own.
         */
        public static final String ALBUM = "album";
        public static final String SORT_ALBUM = "sort_album";
        public static final String ALBUM_INDEX = "album_index";
        public static final String ARTIST = "artist";
        public static final String SORT_ARTIST = "sort_artist";
        public static final String ARTIST_INDEX = "artist_index";
        public static final String ALBUM_ARTIST = "album_artist";
        public static final String ALBUM_ID = "album_id";
        public static final String GENRE = "genre";
        public static final String YEAR = "year";
        public static final String TRACK = "track";
        public static final String DISK = "disk";
        public static final String LENGTH = "length";
        public static final String SORT_TITLE = "sort_title";
        /**
         * The column is has_album_art, unlike the constant name.
         */
        public static final String ALBUM_ART_PRESENT = "has_album_art";
        public static final String AMG_ID = "amg_id";

        // Photo Metadata
        public static final String DATE_TAKEN = "date_taken";
        /**
         * Coordinates take three separate columns; LOCATION above is a distinct column named
         * location.
         */
        public static final String LATITUDE = "latitude";
        public static final String LONGITUDE = "longitude";
        public static final String ALTITUDE = "altitude";
        public static final String ORIENTATION = "orientation";
        public static final String CAMERA_MAKE = "camera_make";
        public static final String CAMERA_MODEL = "camera_model";
        public static final String WIDTH = "width";
        public static final String HEIGHT = "height";

        // Document Metadata
        public static final String AUTHOR = "author";

        // Video Metadata
        public static final String AUDIO_STREAMS = "audio_streams";
        public static final String SUBTITLE_STREAMS = "subtitle_streams";

        // User-defined metadata
        public static final String USER_DEFINED = "user_defined";

        public static final String DRM = "drm";

        /**
         * relative_path is a column separate from path, so code must pick the one it means.
         */
        public static final String RELATIVE_PATH = "relative_path";
    }
}
