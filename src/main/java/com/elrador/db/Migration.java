/*
 * Holds the database schema as SQL text: a base set of table and index statements, an ordered list
 * of incremental change steps, and a list of drop statements, with no code here that executes any
 * of them. Each SQLChanges step bundles one or more semicolon-separated statements, which
 * getQueryArray splits into single statements. A step can also name file categories whose sync
 * settings applySettings clears through SyncSettings. CURRENT_DATABASE_VERSION is derived from the
 * length of SCHEMA_CHANGES, so appending a step raises it by one. SCHEMA_DROP names every table
 * that BASE_SCHEMA or the change steps create.
 */
package com.elrador.db;

import com.elrador.configuration.SyncSettings;
import com.elrador.constants.FileCategory;

import java.util.EnumSet;
import java.util.Set;

/**
 * Only static schema data plus one nested value class. The order of SCHEMA_CHANGES carries
 * meaning, while BASE_SCHEMA only needs each table created before the indexes on it.
 */
public class Migration {
    /**
     * Base from which SCHEMA_CHANGES is counted: the step at index i takes a database from version
     * 20 + i to 21 + i, so index 0 moves it from 20 to 21.
     */
    public static final int MINIMUM_DATABASE_VERSION = 20;

    /**
     * Every statement uses IF NOT EXISTS, so running the array against a database that already has
     * some of these tables or indexes does not fail on them. Each CREATE TABLE must stay ahead of
     * the indexes on that table. The unique indexes on remote_files (parent_id, file_name) and
     * (server_id, file_id), cached_files (local_file_id, type), local_servers.server_id and
     * version.version make a second row with the same values violate the constraint. Columns that
     * later steps add, such as songs.size or photos.metadata_id, are absent here.
     */
    public static final String[] BASE_SCHEMA = new String[] {
        "CREATE TABLE IF NOT EXISTS remote_files (" +
             "id               INTEGER PRIMARY KEY AUTOINCREMENT, " +
             "file_id          INTEGER, " +
             "server_id        TEXT, " +
             "parent_id        INTEGER, " +
             "parent_file_id   INTEGER, " +
             "file_name        TEXT, " +
             "type             TEXT, " +
             "size             INTEGER, " +
             "category         INTEGER, " +
             "digest           TEXT, " +
             "preview_type     TEXT, " +
             "preview_url      TEXT, " +
             "last_modified    INTEGER, " +
             "file_cached      INTEGER, " +
             "preview_cached   INTEGER, " +
             "thumbnail_cached INTEGER, " +
             "last_fetched     INTEGER, " +
             "user_downloaded  INTEGER" +
        ")",

        "CREATE UNIQUE INDEX IF NOT EXISTS files_parent_and_name_index ON remote_files (parent_id,file_name)",
        "CREATE UNIQUE INDEX IF NOT EXISTS files_server_and_file_id_index ON remote_files (server_id,file_id)",
        "CREATE INDEX IF NOT EXISTS files_user_downloaded ON remote_files (user_downloaded)",

        "CREATE TABLE IF NOT EXISTS songs (" +
            "id            INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "file_id       INTEGER, " +
            "server_id     TEXT, " +
            "genre         TEXT, " +
            "album_artist  TEXT, " +
            "artist        TEXT, " +
            "album         TEXT, " +
            "title         TEXT, " +
            "disk          INTEGER, " +
            "track         INTEGER, " +
            "length        INTEGER, " +
            "year          INTEGER, " +
            "has_album_art INTEGER, " +
            "file_name     TEXT, " +
            "last_modified INTEGER, " +
            "drm           INTEGER, " +
            "checksum      TEXT, " +
            "sort_title    TEXT, " +
            "sort_artist   TEXT, " +
            "sort_album    TEXT, " +
            "title_index   TEXT, " +
            "artist_index  TEXT, " +
            "album_index   TEXT" +
        ")",

        "CREATE INDEX IF NOT EXISTS songs_album_artist_and_album_index ON songs (album_artist,album)",

        "CREATE INDEX IF NOT EXISTS songs_album_title_index ON songs (album)",

        "CREATE INDEX IF NOT EXISTS songs_artist_and_album_index ON songs (artist,album);",

        "CREATE INDEX IF NOT EXISTS songs_checksum ON songs (checksum)",

        "CREATE INDEX IF NOT EXISTS songs_server_and_file_id_index ON songs (server_id, file_id)",

        "CREATE INDEX IF NOT EXISTS songs_song_title_index ON songs (title)",

        "CREATE INDEX IF NOT EXISTS songs_sort_album_and_album_index ON songs (sort_album, album)",

        "CREATE INDEX IF NOT EXISTS songs_sort_artist_and_artist_and_sort_album_and_album_index ON songs (sort_artist, artist, sort_album, album)",

        "CREATE INDEX IF NOT EXISTS songs_title_index_and_sort_title_and_title_index ON songs (title_index, sort_title, title)",

        "CREATE INDEX IF NOT EXISTS songs_album_index_and_sort_album_and_album_index ON songs (album_index, sort_album, album)",

        "CREATE INDEX IF NOT EXISTS songs_artist_index_and_sort_artist_and_artist_index ON songs (artist_index, sort_artist, artist)",

        "CREATE TABLE IF NOT EXISTS photos (" +
            "id            INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "file_id       INTEGER, " +
            "server_id     TEXT, " +
            "file_name     TEXT, " +
            "height        INTEGER, " +
            "width         INTEGER, " +
            "date_taken    INTEGER, " +
            "orientation   INTEGER, " +
            "mime_type     TEXT, " +
            "album         TEXT, " +
            "album_id      INTEGER, " +
            "author        TEXT, " +
            "latitude      TEXT, " +
            "longitude     TEXT, " +
            "altitude      TEXT, " +
            "last_modified INTEGER" +
        ")",

        "CREATE INDEX IF NOT EXISTS photos_server_and_file_id_index ON photos (server_id, file_id)",

        "CREATE INDEX IF NOT EXISTS photos_album_id ON photos (album_id)",

        "CREATE TABLE IF NOT EXISTS photo_albums (" +
            "id             INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "file_id        INTEGER, " +
            "server_id      TEXT, " +
            "name           TEXT, " +
            "cover_image_id INTEGER, " +
            "creation_time  INTEGER, " +
            "num_photos     INTEGER" +
        ")",

        "CREATE INDEX IF NOT EXISTS photo_albums_creation_date_index ON photo_albums (creation_time)",

        "CREATE INDEX IF NOT EXISTS photo_albums_server_and_file_id_index ON photo_albums (server_id, file_id)",

        "CREATE TABLE IF NOT EXISTS cached_files (" +
            "id              INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "local_file_id   INTEGER, " +
            "type            INTEGER, " +
            "category        INTEGER, " +
            "digest          TEXT, " +
            "size            INTEGER, " +
            "is_complete     INTEGER, " +
            "is_original     INTEGER, " +
            "last_accessed   INTEGER, " +
            "user_info       TEXT, " +
            "user_downloaded INTEGER, " +
            "path            TEXT" +
        ")",

        "CREATE UNIQUE INDEX IF NOT EXISTS cached_local_file_id_and_type_index ON cached_files (local_file_id,type)",

        "CREATE INDEX IF NOT EXISTS cached_user_downloaded_and_last_accessed_index ON cached_files (user_downloaded, last_accessed)",

        "CREATE TABLE IF NOT EXISTS playlists (" +
            "id          INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "playlist_id INTEGER, " +
            "server_id   TEXT, " +
            "name        TEXT, " +
            "tracks      TEXT, " +
            "hidden      INTEGER, " +
            "truncated   INTEGER" +
        ")",

        "CREATE INDEX IF NOT EXISTS playlists_playlist_id_and_server_id ON playlists(playlist_id, server_id)",

        "CREATE TABLE IF NOT EXISTS video_nodes (" +
            "id               INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "parent_id        INTEGER, " +
            "metadata_id      INTEGER, " +
            "file_id          INTEGER, " +
            "server_id        TEXT, " +
            "file_name        TEXT, " +
            "last_modified    INTEGER, " +
            "length           FLOAT, " +
            "width            INTEGER, " +
            "height           INTEGER, " +
            "can_open         INTEGER, " +
            "user_defined     INTEGER, " +
            "bookmarked       INTEGER, " +
            "relative_path    TEXT, " +
            "audio_streams    TEXT, " +
            "subtitle_streams TEXT, " +
            "last_fetched     INTEGER, " +
            "album            TEXT, " +
            "album_id         INTEGER, " +
            "date_taken       INTEGER, " +
            "drm              INTEGER" +
        ")",

        "CREATE INDEX IF NOT EXISTS videos_bookmarked_index ON video_nodes (bookmarked)",

        "CREATE INDEX IF NOT EXISTS videos_parent_id ON video_nodes (parent_id)",

        "CREATE INDEX IF NOT EXISTS videos_server_and_file_id_index ON video_nodes (server_id, file_id)",

        "CREATE INDEX IF NOT EXISTS videos_server_and_node_id_index ON video_nodes (server_id, metadata_id)",

        "CREATE TABLE IF NOT EXISTS local_servers (" +
            "id          INTEGER PRIMARY KEY AUTOINCREMENT, " +
            "server_id   TEXT UNIQUE, " +
            "drive_name  TEXT, " +
            "platform    TEXT, " +
            "lan_info    TEXT, " +
            "wan_info    TEXT, " +
            "relay_info  TEXT, " +
            "visible     INTEGER, " +
            "api_version TEXT DEFAULT '1.0'" +
        ")",

        "CREATE TABLE IF NOT EXISTS version (version INTEGER)",
        "CREATE UNIQUE INDEX IF NOT EXISTS version_index ON version (version)",
    };

    /**
     * One change step: query text plus two optional category sets. It has no setters, so its
     * fields stay as constructed. The two sets are independent, so a step can clear media settings
     * only, collection settings only, both, or neither. For example, the photo_albums step passes
     * null for media and clears only the Photo collection settings.
     */
    public static class SQLChanges {
        /**
         * The structure that describes a schema change.
         * Optionally names the FileCategories whose media and collection sync
         * settings are cleared when the change is applied; pass null to leave them alone.
         * @param query
         * @param mediaResync
         * @param collectionsResync
         */
        public SQLChanges(String query,
                          Set<FileCategory> mediaResync,
                          Set<FileCategory> collectionsResync)
        {
            // The statements stay joined in one string until getQueryArray splits them.
            this.query = query;
            // The sets are kept by reference, not copied; null on either side means applySettings
            // leaves that side alone.
            this.mediaResync = mediaResync;
            this.collectionsResync = collectionsResync;
        }

        /**
         * Clears only the media sync settings of the provided categories.
         * @param mediaResync
         */
        public SQLChanges(String query, Set<FileCategory> mediaResync) {
            // The collections side becomes null. The first step uses this form, clearing only the
            // Video media settings alongside its DELETE FROM video_nodes.
            this(query, mediaResync, null);
        }

        public SQLChanges(String query) {
            // Both sets are null, so applySettings skips the SyncSettings call entirely. Steps
            // that only add columns or tables use this form.
            this(query, null, null);
        }

        /**
         * Returns a new array on each call; the stored query is unchanged.
         */
        public String[] getQueryArray() {
            // Splits on every semicolon, so no single statement may contain a semicolon inside its
            // own text. String.split drops trailing empty strings, so a query ending in ';', such
            // as the local_servers step, yields one statement, not one plus an empty one.
            return this.query.split(";");
        }

        /**
         * Touches only sync settings, never the database. Running the statements from
         * getQueryArray alongside it is left to the caller.
         */
        public void applySettings() {
            // Calls SyncSettings only when at least one set is given. When just one is non-null,
            // the other is passed on as null.
            if (mediaResync != null || collectionsResync != null) {
                SyncSettings.clearSyncSettings(mediaResync, collectionsResync);
            }
        }

        /**
         * Semicolon-joined SQL for this step, as given to the constructor.
         */
        private String query;
        /**
         * Categories whose media sync settings are cleared; null leaves them alone.
         */
        private Set<FileCategory> mediaResync;
        /**
         * Categories whose collection sync settings are cleared; null leaves them alone.
         */
        private Set<FileCategory> collectionsResync;
    }

    // Each entry raises the database version by one, starting from MINIMUM_DATABASE_VERSION.
    public static final SQLChanges[] SCHEMA_CHANGES = new SQLChanges[] {

        new SQLChanges(
            "DELETE FROM video_nodes;" +
            "ALTER TABLE songs       ADD size INTEGER;" +
            "ALTER TABLE photos      ADD size INTEGER;" +
            "ALTER TABLE video_nodes ADD size INTEGER",
            EnumSet.of(FileCategory.Video)
        ),

        new SQLChanges(
            "ALTER TABLE photos ADD camera_make  STRING;" +
            "ALTER TABLE photos ADD camera_model STRING"
        ),

        new SQLChanges(
            "CREATE TABLE IF NOT EXISTS album_art (" +
                "id            INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "width         INTEGER, " +
                "height        INTEGER, " +
                "last_accessed INTEGER, " +
                "size          INTEGER, " +
                "path          TEXT UNIQUE, " +
                "artist        TEXT, " +
                "album         TEXT" +
            ");" +

            "CREATE UNIQUE INDEX IF NOT EXISTS album_art_info ON album_art (artist, album, width, height);" +

            "CREATE INDEX IF NOT EXISTS album_art_access ON album_art (last_accessed);" +

            "CREATE INDEX IF NOT EXISTS album_art_size ON album_art (size);" +

            "CREATE TABLE IF NOT EXISTS thumbnail (" +
                "id            INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "width         INTEGER, " +
                "height        INTEGER, " +
                "last_accessed INTEGER, " +
                "size          INTEGER, " +
                "path          TEXT UNIQUE, " +
                "server_id     TEXT, " +
                "file_id       INTEGER" +
            ");" +

            "CREATE UNIQUE INDEX IF NOT EXISTS thumbnail_info ON thumbnail (server_id, file_id, width, height);" +

            "CREATE INDEX IF NOT EXISTS thumbnail_access ON thumbnail (last_accessed);" +

            "CREATE INDEX IF NOT EXISTS thumbnail_size ON thumbnail (size)"
        ),


        new SQLChanges("ALTER TABLE photos ADD location STRING"),
        new SQLChanges("ALTER TABLE songs ADD amg_id STRING"),
        new SQLChanges(
            "DELETE FROM photos;" +
            "DELETE FROM songs;" +
            "DELETE FROM playlists;" +
            "ALTER TABLE photos ADD metadata_id INTEGER;" +
            "ALTER TABLE songs  ADD metadata_id INTEGER",
            EnumSet.of(FileCategory.Music, FileCategory.Photo), EnumSet.of(FileCategory.Music)
        ),
        new SQLChanges(
            "CREATE TABLE IF NOT EXISTS combined_aggr (" +
                "id            INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "metadata_id   INTEGER, " +
                "file_id       INTEGER, " +
                "server_id     TEXT, " +
                "file_name     TEXT, " +
                "size          INTEGER, " +
                "last_modified INTEGER, " +
                "parent_id     INTEGER, " +
                "relative_path TEXT, " +
                "is_leaf       INTEGER, " +
                "category      INTEGER, " +
                "last_fetched  INTEGER" +
            ");" +

            "CREATE INDEX IF NOT EXISTS combined_aggr_parent_id ON combined_aggr (parent_id);" +

            "CREATE INDEX IF NOT EXISTS combined_aggr_server_and_file_id_index ON combined_aggr (server_id, file_id);" +

            "CREATE INDEX IF NOT EXISTS combined_aggr_server_and_node_id_index ON combined_aggr (server_id, metadata_id)"
        ),

        new SQLChanges(
            "DELETE FROM photo_albums;" +
            "ALTER TABLE photo_albums ADD album_id       INTEGER;" +
            "ALTER TABLE photo_albums ADD app_name       STRING;" +
            "ALTER TABLE photo_albums ADD album_type     STRING;" +
            "ALTER TABLE photo_albums ADD photos         STRING;" +
            "ALTER TABLE photo_albums ADD videos         STRING;" +
            "ALTER TABLE photo_albums ADD last_timestamp INTEGER;" +
            "ALTER TABLE photo_albums ADD truncated      INTEGER;" +

            "CREATE INDEX IF NOT EXISTS photo_albums_album_id_and_server_id ON photo_albums (server_id, album_id)",
            null, EnumSet.of(FileCategory.Photo)
        ),
        new SQLChanges(
            "ALTER TABLE local_servers ADD deleted INTEGER;"
        )
    };

    /**
     * Lists all 12 tables: the 9 from BASE_SCHEMA plus album_art, thumbnail and combined_aggr from
     * SCHEMA_CHANGES. IF EXISTS lets it run on a database at any version, where tables from later
     * steps may not exist yet. Dropping a table in SQLite removes its indexes with it, so no index
     * is listed separately. A table created by a new change step needs its own line here.
     */
    public static final String[] SCHEMA_DROP = new String[] {
        "DROP TABLE IF EXISTS remote_files",
        "DROP TABLE IF EXISTS songs",
        "DROP TABLE IF EXISTS photos",
        "DROP TABLE IF EXISTS photo_albums",
        "DROP TABLE IF EXISTS cached_files",
        "DROP TABLE IF EXISTS playlists",
        "DROP TABLE IF EXISTS video_nodes",
        "DROP TABLE IF EXISTS local_servers",
        "DROP TABLE IF EXISTS version",
        "DROP TABLE IF EXISTS album_art",
        "DROP TABLE IF EXISTS thumbnail",
        "DROP TABLE IF EXISTS combined_aggr",
    };

    /**
     * SCHEMA_CHANGES is declared above, so it is already set when this is computed during class
     * initialization. With its 9 steps this gives 20 + 9 = 29. Appending a step makes it 30 with
     * no edit here.
     */
    public static final int CURRENT_DATABASE_VERSION = MINIMUM_DATABASE_VERSION + SCHEMA_CHANGES.length;
}
