/*
 * Stores the SQL text for the app's local database as enum constants. Each constant holds one
 * fixed string, and getQuery returns it. Callers bind the "?" placeholders by position, in the
 * order they appear in the text. Song, photo, video_nodes and combined_aggr queries LEFT JOIN
 * remote_files to add the file_cached and user_downloaded columns. Some thumbnail and album art
 * constants build their text from an earlier constant.
 */
package com.elrador.db;

import com.elrador.constants.FileCategory;

/**
 * Each constant's string is fixed when the enum class initializes, so every call to getQuery on a
 * constant returns the same text.
 */
public enum SQL {
  FILE_GET_BY_FILE_ID        ("SELECT * FROM remote_files WHERE file_id=? AND server_id=?"),
  FILE_GET_CHILDREN          ("SELECT * FROM remote_files WHERE parent_id=?"),
  /**
   * Binds parent_id then category. Rows sort by type descending, then by file_name ignoring case,
   * so "apple" and "Banana" come out in that order.
   */
  FILE_GET_CHILDREN_OF_TYPE  ("SELECT * FROM remote_files WHERE parent_id=? AND category=? " +
                              "ORDER BY type DESC, LOWER(file_name)"),
  FILE_GET_NUM_CHILDREN      ("SELECT count(*) FROM remote_files WHERE parent_id=?"),
  FILE_GET_CHILD_BY_NAME     ("SELECT * FROM remote_files WHERE parent_id=? AND file_name=?"),
  FILE_GET_BY_ID             ("SELECT * FROM remote_files WHERE id=?"),
  /**
   * The Photo category number comes from FileCategory.Photo.ordinal() when the class loads, so
   * matching needs the category column to hold enum ordinals. A photo counts as downloaded when
   * only its preview is cached, while any other category needs file_cached=1.
   */
  FILE_ALL_USER_DOWNLOADS    ("SELECT * FROM remote_files WHERE user_downloaded=1 " +
                              "AND (file_cached=1 OR (category=" + FileCategory.Photo.ordinal() + " AND preview_cached=1)) " +
                              "ORDER BY type DESC, LOWER(file_name)"),
  /**
   * This one needs file_cached=1 for every category, so a photo with only a cached preview is left
   * out. The category is bound as a parameter here rather than built into the text.
   */
  FILE_USER_DOWNLOADS_OF_TYPE("SELECT * FROM remote_files " + 
                              "WHERE user_downloaded=1 AND file_cached=1 AND category=? " + 
                              "ORDER BY type DESC, LOWER(file_name)"),

  /**
   * The LEFT JOIN keeps a song that has no matching remote_files row, and then file_cached and
   * user_downloaded come back NULL. The join matches file_id and server_id together, so the same
   * file_id from two servers does not pair up.
   */
  SONG_GET_BY_ID ("SELECT songs.*, f.file_cached, f.user_downloaded FROM songs " +
                  "LEFT JOIN remote_files AS f ON songs.file_id = f.file_id " +
                  "AND songs.server_id = f.server_id WHERE songs.id=?"),
  /**
   * Binds file_id then server_id, in the same order as FILE_GET_BY_FILE_ID.
   */
  SONG_GET_BY_FILE_ID ("SELECT songs.*, f.file_cached, f.user_downloaded FROM songs " +
                       "LEFT JOIN remote_files AS f ON songs.file_id = f.file_id " +
                       "AND songs.server_id = f.server_id " +
                       "WHERE songs.file_id=? AND songs.server_id=?"),
  SONG_GET_ALL_ARTISTS           ("SELECT DISTINCT artist FROM songs" +
                                  " ORDER BY sort_artist"),
  SONG_GET_ALL_ALBUMS            ("SELECT DISTINCT album FROM songs" +
                                  " ORDER BY sort_album"),
  /**
   * LIMIT is bound before OFFSET. For the third page of 50 songs, bind 50 and then 100.
   */
  SONG_GET_ALL_SONGS             ("SELECT songs.*, f.file_cached, f.user_downloaded FROM songs " +
                                  "LEFT JOIN remote_files AS f ON songs.file_id = f.file_id " +
                                  "AND songs.server_id = f.server_id" +
                                  " ORDER by songs.sort_title LIMIT ? OFFSET ?"),
  /**
   * DISTINCT with ORDER BY sort_album returns each album name once for the bound artist.
   */
  SONG_GET_ALBUMS_BY_ARTIST      ("SELECT DISTINCT album FROM songs WHERE artist=?" +
                                  " ORDER BY sort_album"),
  /**
   * Binds artist, limit and offset in that order. The artist and sort_title columns are
   * unqualified, so they resolve against songs as long as remote_files has no columns with those
   * names.
   */
  SONG_GET_SONGS_BY_ARTIST       ("SELECT songs.*, f.file_cached, f.user_downloaded FROM songs " +
                                  "LEFT JOIN remote_files AS f ON songs.file_id = f.file_id " +
                                  "AND songs.server_id = f.server_id" +
                                  " WHERE artist=?" +
                                  " ORDER BY sort_title" +
                                  " LIMIT ? OFFSET ?"),
  /**
   * Sorting by track first and then sort_title keeps album order. Songs with the same track value
   * fall back to title order.
   */
  SONG_GET_SONGS_BY_ALBUM        ("SELECT songs.*, f.file_cached, f.user_downloaded FROM songs " +
                                  "LEFT JOIN remote_files AS f ON songs.file_id = f.file_id " +
                                  "AND songs.server_id = f.server_id" +
                                  " WHERE album=?" +
                                  " ORDER BY track,sort_title" +
                                  " LIMIT ? OFFSET ?"),
  /**
   * Takes four parameters, in this order: artist, album, limit, offset.
   */
  SONG_GET_SONGS_BY_ARTIST_AND_ALBUM ("SELECT songs.*, f.file_cached, f.user_downloaded FROM songs " +
                                      "LEFT JOIN remote_files AS f ON songs.file_id = f.file_id " +
                                      "AND songs.server_id = f.server_id" +
                                      " WHERE artist=? AND album=?" +
                                      " ORDER BY track,sort_title" +
                                      " LIMIT ? OFFSET ?"),
  /**
   * Removes every song row for one server. It does not touch remote_files.
   */
  SONG_DELETE_BY_SERVER          ("DELETE FROM songs WHERE server_id=?"),

  PLAYLIST_GET_ALL       ("SELECT * FROM playlists ORDER BY name"),
  PLAYLIST_GET_BY_ID     ("SELECT * FROM playlists WHERE id=?"),
  PLAYLIST_GET_BY_SERVER_ID ("SELECT * FROM playlists WHERE playlist_id=? AND server_id=?"),
  PLAYLIST_DELETE_BY_SERVER("DELETE FROM playlists WHERE server_id=?"),

  /**
   * LIMIT 1 returns at most one row, even when several cached_files rows share a local_file_id and
   * type.
   */
  CACHE_GET_BY_CLIENT_ID_AND_TYPE ("SELECT * FROM cached_files " +
                                   "WHERE local_file_id=? AND type=? LIMIT 1"),
  CACHE_GET_ALL_BY_CLIENT_ID      ("SELECT * FROM cached_files WHERE local_file_id=?"),
  /**
   * Skips rows with user_downloaded=1 and returns the rows with the oldest last_accessed first.
   * With a bound limit of 10, you get the ten least recently accessed rows that were not
   * downloaded.
   */
  CACHE_GET_ALL_ORDER_ACCESS      ("SELECT * FROM cached_files WHERE user_downloaded=0 ORDER BY last_accessed LIMIT ?"),
  /**
   * In SQL, SUM over zero rows gives NULL, not 0, so an empty table gives a NULL result.
   */
  CACHE_GET_TOTAL_SIZE            ("SELECT SUM(size) FROM cached_files"),
  /**
   * Counts only rows that were not user downloads. Subtracting it from CACHE_GET_TOTAL_SIZE gives
   * the size of the downloaded rows.
   */
  CACHE_GET_TOTAL_SIZE_WITHOUT_DOWNLOADS ("SELECT SUM(size) FROM cached_files WHERE user_downloaded=0"),

  PHOTO_GET_BY_ID        ("SELECT photos.*, f.file_cached, f.user_downloaded FROM photos " +
                          "LEFT JOIN remote_files AS f ON photos.file_id = f.file_id and photos.server_id = f.server_id " +
                          "WHERE photos.id=?"),
  PHOTO_GET_BY_FILE_ID    ("SELECT photos.*, f.file_cached, f.user_downloaded FROM photos " +
                          "LEFT JOIN remote_files AS f ON photos.file_id = f.file_id and photos.server_id = f.server_id " +
                          "WHERE photos.file_id=? AND photos.server_id=?"),
  PHOTO_DELETE_BY_SERVER ("DELETE FROM photos WHERE photos.server_id=?"),

  PHOTO_ALBUM_GET_ALL        ("SELECT * FROM photo_albums ORDER BY name"),
  PHOTO_ALBUM_GET_BY_FILE_ID ("SELECT * FROM photo_albums WHERE file_id=? AND server_id=?"),
  PHOTO_ALBUM_GET_BY_ID      ("SELECT * FROM photo_albums WHERE id=?"),
  PHOTO_ALBUM_DELETE_BY_SERVER ("DELETE FROM photo_albums WHERE server_id=?"),

  /**
   * Video queries use the aliases v and r but follow the same two-column join as the song queries.
   */
  VIDEO_GET_BY_ID              ("SELECT v.*, r.file_cached, r.user_downloaded " +
                                "FROM video_nodes AS v " +
                                "LEFT JOIN remote_files AS r ON v.file_id = r.file_id " +
                                "AND v.server_id = r.server_id " +
                                "WHERE v.id=?"),
  /**
   * Matches on metadata_id paired with server_id and binds them in that order.
   */
  VIDEO_GET_BY_NODE_ID         ("SELECT v.*, r.file_cached, r.user_downloaded " +
                                "FROM video_nodes AS v " +
                                "LEFT JOIN remote_files AS r ON v.file_id = r.file_id " +
                                "AND v.server_id = r.server_id " +
                                "WHERE v.metadata_id=? AND v.server_id=?"),
  VIDEO_GET_BY_FILE_ID         ("SELECT v.*, r.file_cached, r.user_downloaded " +
                                "FROM video_nodes AS v " +
                                "LEFT JOIN remote_files AS r ON v.file_id = r.file_id " +
                                "AND v.server_id = r.server_id " +
                                "WHERE v.file_id=? AND v.server_id=?"),
  VIDEO_GET_CHILD_BY_NAME      ("SELECT v.*, r.file_cached, r.user_downloaded " +
                                "FROM video_nodes AS v " +
                                "LEFT JOIN remote_files AS r ON v.file_id = r.file_id " +
                                "AND v.server_id = r.server_id " +
                                "WHERE v.parent_id=? AND v.file_name=?"),
  /**
   * Counts straight from video_nodes without the join, so a child is counted whether or not it has
   * a remote_files row.
   */
  VIDEO_GET_NUM_CHILDREN       ("SELECT count(*) FROM video_nodes WHERE parent_id=?"),
  VIDEO_GET_CHILDREN           ("SELECT v.*, r.file_cached, r.user_downloaded " +
                                "FROM video_nodes AS v " +
                                "LEFT JOIN remote_files AS r ON v.file_id = r.file_id " +
                                "AND v.server_id = r.server_id " +
                                "WHERE v.parent_id=?"),
  VIDEO_DELETE_BY_SERVER       ("DELETE FROM video_nodes WHERE server_id=?"),

  /**
   * combined_aggr is queried with the same column pattern and join as video_nodes, so each query
   * here mirrors the VIDEO_ query with the same suffix.
   */
  COMBINED_AGGR_GET_BY_ID              ("SELECT v.*, r.file_cached, r.user_downloaded " +
                                        "FROM combined_aggr AS v " +
                                        "LEFT JOIN remote_files AS r ON v.file_id = r.file_id " +
                                        "AND v.server_id = r.server_id " +
                                        "WHERE v.id=?"),
  COMBINED_AGGR_GET_BY_NODE_ID         ("SELECT v.*, r.file_cached, r.user_downloaded " +
                                        "FROM combined_aggr AS v " +
                                        "LEFT JOIN remote_files AS r ON v.file_id = r.file_id " +
                                        "AND v.server_id = r.server_id " +
                                        "WHERE v.metadata_id=? AND v.server_id=?"),
  COMBINED_AGGR_GET_BY_FILE_ID         ("SELECT v.*, r.file_cached, r.user_downloaded " +
                                        "FROM combined_aggr AS v " +
                                        "LEFT JOIN remote_files AS r ON v.file_id = r.file_id " +
                                        "AND v.server_id = r.server_id " +
                                        "WHERE v.file_id=? AND v.server_id=?"),
  COMBINED_AGGR_GET_CHILD_BY_NAME      ("SELECT v.*, r.file_cached, r.user_downloaded " +
                                        "FROM combined_aggr AS v " +
                                        "LEFT JOIN remote_files AS r ON v.file_id = r.file_id " +
                                        "AND v.server_id = r.server_id " +
                                        "WHERE v.parent_id=? AND v.file_name=?"),
  COMBINED_AGGR_GET_NUM_CHILDREN       ("SELECT count(*) FROM combined_aggr WHERE parent_id=?"),
  COMBINED_AGGR_GET_CHILDREN           ("SELECT v.*, r.file_cached, r.user_downloaded " +
                                        "FROM combined_aggr AS v " +
                                        "LEFT JOIN remote_files AS r ON v.file_id = r.file_id " +
                                        "AND v.server_id = r.server_id " +
                                        "WHERE v.parent_id=?"),

  LOCAL_SERVER_GET_ALL   (
    "SELECT * FROM local_servers"
  ),

  THUMBNAIL_GET_ALL_BY_FILE_ID (
    "SELECT * FROM thumbnail WHERE file_id = ? AND server_id = ?"
  ),
  /**
   * Builds its text from THUMBNAIL_GET_ALL_BY_FILE_ID, which must already be constructed, so that
   * base constant has to stay declared above this one. It binds file_id and server_id, and "size >
   * 0" drops rows with zero size.
   */
  THUMBNAIL_GET_ALL_BY_FILE_ID_WITH_SIZE (
    THUMBNAIL_GET_ALL_BY_FILE_ID.getQuery() +
    " AND size > 0"
  ),
  /**
   * Binds file_id, server_id, width and height, in that order. LIMIT 1 gives at most one row for
   * an exact size match.
   */
  THUMBNAIL_GET_BY_FILE_ID_AND_DIM (
    THUMBNAIL_GET_ALL_BY_FILE_ID.getQuery() +
    " AND width = ? AND height = ? LIMIT 1"
  ),
  /**
   * Unlike CACHE_GET_ALL_ORDER_ACCESS, this has no user_downloaded filter, so every thumbnail row
   * can be returned, oldest access first.
   */
  THUMBNAIL_GET_ALL_ORDER_ACCESS    ("SELECT * FROM thumbnail ORDER BY last_accessed LIMIT ?"),
  THUMBNAIL_GET_TOTAL_SIZE          ("SELECT SUM(size) FROM thumbnail"),

  ALBUM_ART_GET_ALL_BY_ARTIST_ALBUM (
    "SELECT * FROM album_art WHERE artist = ? AND album = ?"
  ),
  /**
   * Reuses the artist and album filter and adds "size > 0". You bind the same two parameters as
   * the base query.
   */
  ALBUM_ART_GET_ALL_BY_ARTIST_ALBUM_WITH_SIZE (
    ALBUM_ART_GET_ALL_BY_ARTIST_ALBUM.getQuery() + " AND size > 0"
  ),
  /**
   * Binds artist, album, width and height, in that order.
   */
  ALBUM_ART_GET_BY_ARTIST_ALBUM_AND_DIM (
    ALBUM_ART_GET_ALL_BY_ARTIST_ALBUM.getQuery() +
    " AND width = ? AND height = ? LIMIT 1"
  ),
  ALBUM_ART_GET_ALL_ORDER_ACCESS    ("SELECT * FROM album_art ORDER BY last_accessed LIMIT ?"),
  ALBUM_ART_GET_TOTAL_SIZE          ("SELECT SUM(size) FROM album_art");

  /**
   * Set only in the constructor. No other line in the enum assigns it, so a constant's text never
   * changes after it is built.
   */
  private String query;

  public String getQuery() {
    return this.query;
  }

  /**
   * Enum constructors can only run through the constant declarations above, each of which passes
   * its literal or combined text.
   */
  private SQL(String query) {
    this.query = query;
  }
}
