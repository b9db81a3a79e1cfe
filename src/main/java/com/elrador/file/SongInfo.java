package com.elrador.file;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.elrador.api.ZumoIdentifiable;
import com.elrador.api.ZumoServer;
import com.elrador.api.ZumoSongBase;
import com.elrador.api.parcelable.MusicSyncResults;
import com.elrador.api.parcelable.ZumoSong;
import com.elrador.configuration.SyncSettings;
import com.elrador.constants.ConnectionType;
import com.elrador.constants.FileCategory;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.utils.TypeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Local database model of a song's metadata, linked to the remote file it
 * belongs to.
 */
public class SongInfo extends DBRow implements ZumoSongBase {

    private static final String TAG = SongInfo.class.getSimpleName();

    private static final String TABLE_NAME = "songs";

    /**
     * Keeps only songs whose remote_files row is both user-downloaded and cached. It starts with
     * AND, so it must follow a WHERE such as " WHERE 1=1 ". It uses alias f, so the query must
     * already join remote_files as f, through SELECT_DOWNLOAD_APPEND or SELECT_START. It also
     * carries the join condition, because SELECT_DOWNLOAD_APPEND has no ON clause.
     */
    private static final String DOWNLOAD_COND =
        " AND songs.file_id = f.file_id AND songs.server_id = f.server_id" +
        " AND f.user_downloaded = 1 AND f.file_cached = 1 ";

    /**
     * Standard base query that joins the songs and remote_files tables.
     */
    private static final String SELECT_START =
        "SELECT songs.*, f.file_cached, f.user_downloaded FROM songs " +
        "LEFT JOIN remote_files AS f ON songs.file_id = f.file_id AND songs.server_id = f.server_id ";

    /**
     * A join with no ON clause. On its own it pairs every song with every remote file; only
     * DOWNLOAD_COND narrows it to matching rows, so the two are always appended together.
     */
    private static final String SELECT_DOWNLOAD_APPEND =
        " JOIN remote_files AS f ";

    /**
     * Number of songs requested per call in getLatestFromServer.
     */
    private static final int SONG_PAGE_SIZE = 200;

    /**
     * Long fileId, local, globally unique identified. -1 means unset.
     */
    private long fileId;

    /**
     * String serverId of the server the file lives on.
     */
    private String serverId;

    /**
     * boolean hasAlbumArt, true if we can pull the album art from the files.
     */
    private boolean hasAlbumArt;

    /**
     * long last modified timestamp of this asset. 0 means not applicable.
     */
    private long lastModified;

    /**
     * String genre
     */
    private String genre;

    /**
     * String album artist
     */
    private String albumArtist;

    /**
     * boolean drmProtected, true if this file is drm protected
     */
    private boolean drmProtected;

    /**
     * The track artist
     */
    private String artist;

    /**
     * String album
     */
    private String album;
    
    /**
     * String title
     */
    private String title;
    
    /**
     * int disk
     */
    private int disk;
    
    /**
     * int track
     */
    private int track;
    
    /**
     * int length
     */
    private int length;
    
    /**
     * int year
     */
    private int year;
    
    /**
     * String fileName
     */
    private String fileName;

    /**
     * String checksum
     */
    private String checksum;

    /**
     * long fileSize
     */
    private long fileSize;
    
    /**
     * String amgId
     */
    private String amgId;

    /**
     * long mediaId, global id of the media info
     */
    private long mediaId;

    /**
     * RemoteFile rFile, the remote_file row for this song
     */
    private RemoteFile rFile;

    /**
     * boolean fileCached, whether the file is cached or not
     */
    private boolean fileCached;

    /**
     * boolean userDownloaded, was the file explicitly downloaded by the user
     */
    private boolean userDownloaded;

    /**
     * Returns the SongInfo with the given local id.
     *
     * @param id The local id of the record to retrieve
     */
    public static SongInfo getById(long id) {
        // With no database, a blank SongInfo is returned instead of null. A null result therefore
        // only means there is no matching row.
        SongInfo song = null;
        final Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke getById() for non-existent database.");
            song = new SongInfo();
        } else {
            song = db.getRecord(SongInfo.class, SQL.SONG_GET_BY_ID, id);
        }

        return song;
    }

    /**
     * Returns the song object for the given file, if one exists in the local
     * database, or null if the file is null.
     *
     * @param file the file to get the song for
     */
    public static SongInfo getByFile(ZumoIdentifiable file) {
        return (file == null) ? null : getByFileId(file.getFileId(), file.getServerId());
    }

    /**
     * Returns an song object by the given file id on the given server.
     *
     * @param fileId the file id of the remote file
     * @param serverId the server id of the server that the file lives on
     */
    public static SongInfo getByFileId(long fileId, String serverId) {
        SongInfo song = null;
        final Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke getByFileId() for non-existent database.");
            song = new SongInfo();
        } else {
            // Null is looked up as "", the form updateFromServer stores.
            String tmpServerId = (serverId == null) ? "" : serverId;
            song = db.getRecord(SongInfo.class, SQL.SONG_GET_BY_FILE_ID, fileId, tmpServerId);
        }

        return song;
    }

    /**
     * Returns songs in the order of fileIds. Ids with no stored song are skipped, an id listed
     * twice yields the same song twice, and a null list gives an empty immutable list. Matching is
     * a nested scan, ids times results.
     */
    public static List<SongInfo> getSongsByFileIds(final String serverId, final List<Long> fileIds) {
        if (fileIds != null) {
            List<SongInfo> unorderedSongs = getSongsByFileIds( serverId, TypeUtils.joinStrings( fileIds ) );
            List<SongInfo> orderedSongs = new ArrayList<SongInfo>( unorderedSongs.size() );

            for ( Long fileId : fileIds ) {
                for ( SongInfo song : unorderedSongs ) {
                    // getFileId() returns a long, so the Long is unboxed and compared by value.
                    if ( song.getFileId() == fileId ) {
                        orderedSongs.add( song );

                        break;
                    }
                }
            }

            return orderedSongs;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Retrieves a list of songs matching fileIds in the order of the fileIds
     */
    public static List<SongInfo> getSongsByFileIds(final String serverId, final long[] fileIds) {
        // Same ordering rules as the List overload, but fileIds must not be null.
        List<SongInfo> unorderedSongs = getSongsByFileIds( serverId, TypeUtils.joinStrings( fileIds ) );
        List<SongInfo> orderedSongs = new ArrayList<SongInfo>( unorderedSongs.size() );

        for ( long fileId : fileIds ) {
            for ( SongInfo song : unorderedSongs ) {
                if ( song.getFileId() == fileId ) {
                    orderedSongs.add( song );
                    break;
                }
            }
        }

        return orderedSongs;
    }

    /**
     * The ids are joined into the SQL text; only serverId is a bind argument. A null serverId
     * becomes "", which matches rows saved by updateFromServer, since it also maps null to "".
     */
    private static List<SongInfo> getSongsByFileIds(
        String serverId, String fileIdString ) {

        if (serverId == null)
            serverId = "";

        Database database = Database.getInstance();
        List<SongInfo> songs = null;

        if (database == null) {
            Log.w(TAG, "Cannot invoke getSongs() for non-existent database.");
            songs = Collections.emptyList();
        } else {
            songs =
                database.getList(
                    SongInfo.class,
                    SELECT_START + " WHERE songs.server_id=? " +
                    "AND songs.file_id IN (" + fileIdString + ")",
                    serverId );
        }

        return songs;
    }

    /**
     * Returns an song object that mirrors the given remote file, if one exists
     * in the local database. Otherwise it creates a song with the file name, and
     * given size.
     *
     * @param file the remote file to get the file for
     */
    public static SongInfo getByFile(RemoteFile file) {
        // file must not be null. A file with no stored song gets an unsaved placeholder that uses
        // the file name as its title and has empty artist, album and server id. Its fileId keeps
        // the field default.
        SongInfo info = getByFileId(file.getFileId(), file.getServerId());

        if (info == null) {
            info = new SongInfo();
            info.setFileName(file.getFileName());
            info.setFileSize(file.getFileSize());
            info.setTitle(file.getFileName());
            info.setArtist("");
            info.setAlbum("");
            info.setServerId("");
        }

        return info;
    }

    /**
     * Returns the total number of artists in the music library.
     * @param downloadedOnly boolean downloadedOnly, if only local music should be selected
     */
    public static long getTotalArtists(boolean downloadedOnly) {
        // Returns 0 when there is no database.
        long total = 0;
        Database db = Database.getInstance();
        
        if (db == null) {
            Log.w(TAG, "Cannot invoke getTotalArtists() for non-existent database.");
        }
        else {
            String sqlBase = "SELECT COUNT(DISTINCT artist) FROM songs";
            String sqlCondition = " WHERE 1=1 ";
            
            // If necessary, append the joins / conditionals to filter only the downloaded
            if (downloadedOnly) {
                sqlBase += SELECT_DOWNLOAD_APPEND;
                sqlCondition += DOWNLOAD_COND;
            }
            
            // Do the actual query and return the value
            total = db.getRecord(Long.class, sqlBase + sqlCondition);
        }
        
        return total;
    }
    
    /**
     * Returns an array list of all of the artists in the music collection.
     */
    public static List<String> getArtists() {
        return getArtists(false);
    }
    
    /**
     * Returns an array list of all of the artists in the music collection.
     * @param downloadedOnly boolean downloadedOnly, if only local music should be selected
     */
    public static List<String> getArtists(boolean downloadedOnly) {
        List<String> artists = null;
        final Database db = Database.getInstance();
    
        if (db == null) {
            Log.w(TAG, "Cannot invoke getArtists() for non-existent database.");
            artists = new ArrayList<String>();
        } else {
           
            if (!downloadedOnly) {
                artists = db.getList(String.class, SQL.SONG_GET_ALL_ARTISTS);
            } else {
                String sqlBase = 
                    "SELECT DISTINCT artist FROM songs" + 
                    SELECT_DOWNLOAD_APPEND +
                    " WHERE 1=1 " + 
                    DOWNLOAD_COND +
                    " ORDER BY songs.sort_artist";
                
                artists = db.getList(String.class, sqlBase);
            }
        }

        return artists;
    }
    
    /**
     * Returns an array list of all of the artists in the music collection. Limits the
     * number of results and performs that query in pages.
     * @param downloadedOnly Whether only artist for downloaded music should be selected
     * @param limit Maximum number of records to query.
     * @param offset Number of records to skip
     */
    public static List<SongInfo> getArtistInfos(boolean downloadedOnly, int limit, int offset) {
        // GROUP BY artist yields one row per artist, taken from any of that artist's songs, so the
        // fields other than artist belong to an arbitrary song. SELECT_START already joins
        // remote_files as f, so only DOWNLOAD_COND is appended; its conditions drop songs with no
        // matching downloaded file from the LEFT JOIN.
        List<SongInfo> artists = null;
        Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke getArtists() for non-existent database.");
            artists = new ArrayList<SongInfo>();
        } else {
            String sqlBase = SELECT_START;
            String sqlCondition = " WHERE 1=1 ";
            String suffix = " GROUP BY artist ORDER BY sort_artist LIMIT ? OFFSET ?";
            
            if (downloadedOnly) {
                sqlCondition += DOWNLOAD_COND;
            }
            
            String sql = sqlBase + sqlCondition + suffix;
            artists = db.getList(SongInfo.class, sql, limit, offset); 
        }
        
        return artists;
    }
    
    /**
     * Returns a 27 element array of counts for the number of artists that start with each
     * character A-Z. The 27th element contains counts for artists which begin with symbols.
     * @param downloadedOnly boolean downloadedOnly, if only local music should be selected
     */
    public static long[] getArtistCountsByTitleIndex(boolean downloadedOnly) {
        // Returns null, not an empty array, when there is no database.
        long result[] = null;
        final Database db = Database.getInstance();
        
        if (db == null) {
            Log.w(TAG, "Cannot invoke getArtistCountsByTitleIndex() for non-existent database.");
        } else {
            String sqlBase = "SELECT artist_index, COUNT(DISTINCT artist) FROM songs ";
            String sqlCondition = " WHERE 1=1 ";
            
            // If necessary, append the joins / conditionals to filter only the downloaded
            if (downloadedOnly) {
                sqlBase += SELECT_DOWNLOAD_APPEND;
                sqlCondition += DOWNLOAD_COND;
            }
            
            sqlCondition += " GROUP BY artist_index";
            
            // Get the results performed as a group by title index
            result = getIndexCounts(db, sqlBase + sqlCondition);
        }

        return result;
    }
    
    /**
     * Returns the total number of albums by the given artist in the music library.
     * @param artist The artist to filter on, null to ignore the artist
     * @param downloadedOnly boolean downloadedOnly, if only local music should be selected
     */
    public static long getTotalAlbums(String artist, boolean downloadedOnly) {
        long total = 0;
        Database db = Database.getInstance();
        
        if (db == null) {
            Log.w(TAG, "Cannot invoke getTotalAlbums() for non-existent database.");
        }
        else {
            String sqlBase = "SELECT COUNT(DISTINCT album) FROM songs";
            String sqlCondition = " WHERE 1=1 ";
            
            // If necessary, append the joins / conditionals to filter only the downloaded
            if (downloadedOnly) {
                sqlBase += SELECT_DOWNLOAD_APPEND;
                sqlCondition += DOWNLOAD_COND;
            }
            
            if (artist != null) {
                sqlCondition += " AND artist=? ";
            }
            
            // Do the actual query and return the value
            total = db.getRecord(Long.class, sqlBase + sqlCondition, artist);
        }
        
        return total;
    }
    
    /**
     * Returns an array list of all of the albums for this artist in the
     * music collection.
     * 
     * @param artist The artist to filter on, null to ignore the artist
     */
    public static List<String> getAlbums(String artist) {
        return getAlbums(artist, false);
    }
    
    /**
     * Returns an array list of all of the albums for this artist in the
     * music collection.
     * @param artist The artist to filter on, null to ignore the artist
     * @param downloadedOnly boolean downloadedOnly, if only local music should be selected
     */
    public static List<String> getAlbums(String artist, boolean downloadedOnly) {
        List<String> albums = null;
        final Database db = Database.getInstance();
    
        if (db == null) {
            Log.w(TAG, "Cannot invoke getAlbums() for non-existent database.");
            albums = new ArrayList<String>();
        } else {
            String sqlBase = "SELECT DISTINCT album FROM songs";
            String sqlCondition = " WHERE 1=1 ";
            String suffix = " ORDER BY sort_album, album";
            
            if (downloadedOnly) {
                sqlBase += SELECT_DOWNLOAD_APPEND;
                sqlCondition += DOWNLOAD_COND;
            }
            
            if (artist != null) {
                sqlCondition += " AND artist=? ";
            }
            
            String sql = sqlBase + sqlCondition + suffix;
            albums = db.getList(String.class, sql, artist);
        }
        
        return albums;
    }
    
    /**
     * Returns an array list of all of the albums for this artist in the
     * music collection.
     * 
     * @param artist The artist to filter on, null to ignore the artist
     * @param downloadedOnly Whether only artist for downloaded music should be selected
     * @param limit Maximum number of records to query.
     * @param offset Number of records to skip
     */
    public static List<SongInfo> getAlbumInfos(
        String artist, boolean downloadedOnly, int limit, int offset
    ) {
        
        // Grouping is by album title alone, so when artist is null, albums with the same name by
        // different artists share one row. Arguments bind in the order artist, limit, offset.
        List<SongInfo> albums = null;
        Database db = Database.getInstance();

        if (db == null) {
            Log.w(TAG, "Cannot invoke getAlbums() for non-existent database.");
            albums = new ArrayList<SongInfo>();
        } else {
            String sqlBase = SELECT_START;
            String sqlCondition = " WHERE 1=1 ";
            String suffix = " GROUP BY album ORDER BY sort_album, album LIMIT ? OFFSET ?";
            
            if (downloadedOnly) {
                sqlCondition += DOWNLOAD_COND;
            }
            
            if (artist != null) {
                sqlCondition += " AND artist=? ";
            }
            
            String sql = sqlBase + sqlCondition + suffix;
            albums = db.getList(SongInfo.class, sql, artist, limit, offset);
        }
        
        return albums;
    }

    /**
     * Returns a 27 element array of counts for the number of albums that start with each
     * character A-Z. The 27th element contains counts for albums which begin with symbols.
     * @param artist The artist to filter on, null  to ignore the artist
     * @param downloadedOnly boolean downloadedOnly, if only local music should be selected
     */
    public static long[] getAlbumCountsByTitleIndex(String artist, boolean downloadedOnly) {
        long result[] = null;
        final Database db = Database.getInstance();
    
        if (db == null) {
            Log.w(TAG, "Cannot invoke getAlbumCountsByTitleIndex() for non-existent database.");
        } else {
            String sqlBase = "SELECT album_index, COUNT(DISTINCT album) FROM songs ";
            String sqlCondition = " WHERE 1=1 ";
            
            // If necessary, append the joins / conditionals to filter only the downloaded
            if (downloadedOnly) {
                sqlBase += SELECT_DOWNLOAD_APPEND;
                sqlCondition += DOWNLOAD_COND;
            }
            
            if (artist != null) {
                sqlCondition += " AND artist=? ";
            }
            
            sqlCondition += " GROUP BY album_index";
            
            // Get the results performed as a group by title index
            result = getIndexCounts(db, sqlBase + sqlCondition, artist);
        }
    
        return result;
    }

    /**
     * Returns a list of all of the songs for the given artist and album.
     */
    public static List<SongInfo> getSongs(String artist, String album) {
        return getSongs(artist, album, false, -1, -1);
    }
    
    /**
     * Returns a list of all of the songs for the given artist and album.
     * @param artist The artist to filter on, null to ignore the artist
     * @param album The album to filter on, null to ignore the album
     * @param downloadedOnly boolean downloadedOnly, if only local music should be selected
     */
    public static List<SongInfo> getSongs(
        String artist, String album, boolean downloadedOnly) {
        return getSongs(artist, album, downloadedOnly, -1, -1);
    }

    /**
     * Returns a list of all of the songs for the given artist and album.
     * @param artist The artist to filter on, null to ignore the artist
     * @param album The album to filter on, null to ignore the album
     * @param limit Maximum number of records to query.
     * @param offset Number of records to skip
     */
    public static List<SongInfo> getSongs(
        String artist, String album, int limit, int offset) {
        return getSongs(artist, album, false, limit, offset);
    }
    
    /**
     * Returns a list of all of the songs for the given artist and album.
     * @param artist The artist to filter on, null to ignore the artist
     * @param album The album to filter on, null to ignore the album
     * @param downloadedOnly boolean downloadedOnly, if only local music should be selected
     */
    public static List<SongInfo> getSongs(
        String artist, String album, boolean downloadedOnly, int limit, int offset) {
        // Pages over distinct checksums, not over rows. The inner query picks limit checksums
        // after skipping offset, the outer query returns every stored copy of them, and the loop
        // below keeps one song per checksum. The short overloads pass -1, and a negative LIMIT
        // means no limit in SQLite.
        List<SongInfo> songs = null;
        final Database db = Database.getInstance();
    
        if (db != null) {
            String subQuery = "SELECT DISTINCT checksum FROM songs ";
            String subCond = " WHERE 1=1 ";
            
            if (artist != null) {
                subCond += " AND artist=? ";
            }
            
            if (album != null) {
                subCond += " AND album=? ";
            }
            
            if (downloadedOnly) {
                subQuery += SELECT_DOWNLOAD_APPEND;
                subCond += DOWNLOAD_COND;
            }
            
            String subSuffix = " LIMIT ? OFFSET ? ";
            // The same ordering is used inside and outside the subquery, so the page chosen and
            // the rows returned follow one order. Without an artist or album filter, songs sort by
            // title; with either filter, they follow album, disk and track.
            String suffix =
                " ORDER BY " + 
                (artist == null && album == null ? "" : "sort_album," + 
                " disk, track," ) + 
                " sort_title, title, checksum";
            String sql = SELECT_START + 
                " WHERE checksum IN (" + subQuery + subCond + suffix + subSuffix + ") " + suffix;
            songs = db.getList(SongInfo.class, sql, artist, album, limit, offset);
            
            // Dedupe songs by checksum
            Map<String, Integer> prefs = ZumoManager.getInstance().getServerPreferences();
            List<SongInfo> newSongs = new ArrayList<SongInfo>(songs.size());
            SongInfo lastSong = null;
            int lastPref = ConnectionType.WORST.ordinal();
            int currentPref;
            
            // Only adjacent rows with equal checksums are merged. Checksum is the last sort key,
            // so copies that differ in an earlier key, such as disk or track, stay separate. A
            // lower preference wins, and on a tie the earlier row is kept. A row from the same
            // server as the kept copy is dropped without comparison. Every server id in the result
            // needs an entry in prefs, since a missing one unboxes null.
            for (SongInfo currentSong : songs) {
                
                // If this song file is already in the list, lets see if we should store this one
                // over the previous
                if (lastSong != null
                        && StringUtils.equals(
                                lastSong.getChecksum(), currentSong.getChecksum())) {
                    
                    // If the servers match, we can just ignore duplicate server id song info
                    if (!StringUtils.equals(
                            lastSong.getServerId(), currentSong.getServerId())) {
                        
                        // Servers don't match.  Look at the preferences and mark.
                        currentPref = prefs.get(currentSong.getServerId());
                        // BEST.ordinal() - 1 is one below BEST, so a cached copy beats a copy on a
                        // server ranked BEST.
                        if (currentSong.isCached()) {
                            currentPref = ConnectionType.BEST.ordinal() - 1;
                        }
                        
                        // If the current preference is lower than the last preference, we should
                        // save the current song as a better song
                        if (currentPref < lastPref) {
                            lastSong = currentSong;
                            lastPref = currentPref;
                        }
                    }
                } else {
                    
                    // Get the current preference base on servers.
                    currentPref = prefs.get(currentSong.getServerId());
                    if (currentSong.isCached()) {
                        currentPref = ConnectionType.BEST.ordinal() - 1;
                    }
                    // Comparison restarts from this row's preference. The WORST value set above
                    // only holds the place until the first row.
                    lastPref = currentPref;
                    
                    // If there was a previous song which was not added, add it here
                    if (lastSong != null) {
                        newSongs.add(lastSong);
                    }
                    
                    lastSong = currentSong;
                }
            }
            
            // Add the last song 
            if (lastSong != null) {
                newSongs.add(lastSong);
            }
            
            songs = newSongs;

        } else {
            Log.w(TAG, "Cannot invoke getSongs() for non-existent database.");
            songs = new ArrayList<SongInfo>();
        }
        
        return songs;
    }
    
    /**
     * Returns a list of SongInfo objects, given a remote file folder that
     * contains them.
     * 
     * @param folder The remote folder
     * @return songs all of the songs as SongInfo
     */
    public static List<SongInfo> getSongsForFolder(RemoteFile folder) {
        // Get all of the children that we can directly convert to songInfo
        List<RemoteFile> children = folder.getChildrenOfType(FileCategory.Music);
        // Each child needs its own database lookup. Children with no stored song get unsaved
        // placeholders.
        List<SongInfo> songs = new ArrayList<SongInfo>(children.size());
        
        // Simply convert the remote files to songInfo
        for (RemoteFile child : children) {
            songs.add(getByFile(child));
        }
        
        return songs;
    }

    /**
     * Returns a 27 element array of counts for the number of songs that start with each
     * character A-Z. The 27th element contains counts for songs which begin with symbols.
     * @param artist The artist to filter on, null to ignore the artist
     * @param album The album to filter on, null to ignore the album
     * @param downloadedOnly boolean downloadedOnly, if only local music should be selected
     */
    public static long[] getSongCountsByTitleIndex(String artist, String album,
        boolean downloadedOnly) {
        long result[] = null;
        final Database db = Database.getInstance();
    
        if (db == null) {
            Log.w(TAG, "Cannot invoke getSongCountsByTitleIndex() for non-existent database.");
        } else {
            // Songs are counted by distinct checksum, so copies of one file on several servers
            // count once.
            String sqlBase = "SELECT title_index, COUNT(DISTINCT checksum) FROM songs ";
            String sqlCondition = " WHERE 1=1 ";
            
            if (artist != null) {
                sqlCondition += " AND artist=? ";
            }
            
            if (album != null) {
                sqlCondition += " AND album=? ";
            }
            
            // If necessary, append the joins / conditionals to filter only the downloaded
            if (downloadedOnly) {
                sqlBase += SELECT_DOWNLOAD_APPEND;
                sqlCondition += DOWNLOAD_COND;
            }
            
            sqlCondition += " GROUP BY title_index";
            
            // Get the results performed as a group by title index
            result = getIndexCounts(db, sqlBase + sqlCondition, artist, album);
        }
    
        return result;
    }
    
    /**
     * Returns true if any song matching the filters is downloaded to the phone. 
     * @param artist The artist to filter on, null to ignore the artist
     * @param album The album to filter on, null to ignore the album
     */
    public static boolean hasAnySongsDownloaded(String artist, String album) {
        boolean result = false;
        final Database db = Database.getInstance();
        
        if (db == null) {
            Log.w(TAG, "Cannot invoke isSongsDownloaded for non-existent database.");
        } else {
            // A song counts only when its remote file is both user-downloaded and cached.
            String sqlBase = "SELECT COUNT(*) FROM songs" +
                " LEFT JOIN remote_files AS f ON songs.file_id = f.file_id AND songs.server_id = f.server_id";
            String sqlCondition =
                " WHERE f.user_downloaded = 1 AND f.file_cached = 1 ";
            
            if (artist != null) sqlCondition += " AND artist=? ";
            if (album != null) sqlCondition += " AND album=? ";

            result = (db.getRecord(Long.class, sqlBase + sqlCondition, artist, album) > 0);
        }
        
        return result;
    }
    
    /**
     * Returns true if no song matching the filters is left that is neither
     * downloaded nor cached. 
     * @param artist The artist to filter on, null to ignore the artist
     * @param album The album to filter on, null to ignore the album
     */
    public static boolean hasAllSongsDownloaded(String artist, String album) {
        boolean result = false;
        final Database db = Database.getInstance();
        
        if (db == null) {
            Log.w(TAG, "Cannot invoke isSongsDownloaded for non-existent database.");
        } else {
            // The LEFT JOIN gives NULL flags to songs with no remote_files row, and these count as
            // not downloaded. The result is true when no song matches the filters, and false when
            // there is no database.
            String sqlBase = "SELECT COUNT(*) FROM songs" +
                " LEFT JOIN remote_files AS f ON songs.file_id = f.file_id AND songs.server_id = f.server_id";
            String sqlCondition =
                " WHERE ((f.user_downloaded = 0 OR f.user_downloaded IS NULL) AND " +
                "(f.file_cached = 0 OR f.file_cached IS NULL)) ";
            
            if (artist != null) sqlCondition += " AND artist=? ";
            if (album != null) sqlCondition += " AND album=? ";

            result = (db.getRecord(Long.class, sqlBase + sqlCondition, artist, album) == 0);
        }
        
        return result;
    }

    /**
     * Creates and initializes the 27 elements of the return array from the given
     * SQL query, which should return the first character of the title and the
     * item count for this collection (artist, album, song).
     */
    private static long[] getIndexCounts(Database db, String sql, Object... args) {
        // Buckets the rows of a GROUP BY on an index column into 27 slots: A to Z at 0 to 25, and
        // everything else at 26. The cursor must return the index string in column 0 and the count
        // in column 1. Counts are added rather than assigned, because several groups can land in
        // one slot, such as 'a' and 'A', or '#' and '1'.
        Cursor c = db.query(sql, args);
        long[] retCounts = new long[27];
        
        // Temporary variables for SQL retrieval
        String idxString;
        long count;
        char index;
        
        // Iterate over the cursor results
        while(c.moveToNext()) { 
            
            // Read the index string and count
            idxString = c.getString(0);
            count = c.getLong(1);
            
            // Default non-letters to the last (symbol) bucket
            index = '[';
            // toTitleCase folds a lowercase first letter into its A-Z slot. Letters outside A-Z,
            // such as accented ones, fall into the symbol slot.
            if (idxString.length() > 0) index = Character.toTitleCase(idxString.charAt(0));
            if (index < 'A' || index > 'Z') {
                index = '[';
            }

            // Store the count in the corresponding return index
            retCounts[index - 'A'] += count; 
        }
        c.close();
        
        return retCounts;
    }
    
    /**
     * Returns the total number of songs in the library
     */
    public static long getTotalSongs() {
        return getTotalSongs(false);
    }
    
    /**
     * Returns the total number of songs for the given criteria or -1 if an error.
     */
    public static long getTotalSongs(boolean downloadedOnly) {
        return getTotalSongs(null, null, downloadedOnly);
    }
    
    /**
     * Returns the total number of songs for the given criteria or -1 if an error.
     * @param artist The artist to filter on, null to ignore the artist
     * @param album The album to filter on, null to ignore the album
     * @param downloadedOnly to only select downloaded songs
     */
    public static long getTotalSongs(String artist, String album, boolean downloadedOnly) {
        // Counts distinct checksums, so the same file on two servers counts once. -1 means there
        // is no database.
        long total = -1;

        Database database = Database.getInstance();
        if (database == null) {
            Log.w(TAG, "Cannot invoke getTotalSongs() for non-existent database.");
        } else {
            String sqlBase = "SELECT COUNT(DISTINCT checksum) FROM songs ";
            String sqlCondition = " WHERE 1=1 ";

            // If necessary, append the joins / conditionals to filter only the downloaded
            if (downloadedOnly) {
                sqlBase += SELECT_DOWNLOAD_APPEND;
                sqlCondition += DOWNLOAD_COND;
            }
            
            if (artist != null) sqlCondition += " AND artist=? ";
            if (album != null) sqlCondition += " AND album=? ";
            
            // Do the actual query and return the value
            total = database.getRecord(Long.class, sqlBase + sqlCondition, artist, album);
        }

        return total;
    }
    
    /**
     * Returns the total duration of the library or -1 if an error.
     * @param downloadedOnly true to only look at downloaded songs
     */
    public static long getTotalDuration(boolean downloadedOnly) {
        long total = -1;

        Database database = Database.getInstance();
        if (database == null) {
            Log.w(TAG, "Cannot invoke getTotalDuration() for non-existent database.");
        } else {
            // Sums length over distinct checksum and length pairs, so copies of a file count once.
            // A checksum stored with two different lengths counts twice.
            String sqlBase = "SELECT SUM(length) FROM (SELECT DISTINCT checksum, length FROM songs ";
            String sqlCondition = " WHERE 1=1 ";

            // If necessary, append the joins / conditionals to filter only the downloaded
            if (downloadedOnly) {
                sqlBase += SELECT_DOWNLOAD_APPEND;
                sqlCondition += DOWNLOAD_COND;
            }
            
            // Do the actual query and return the value
            total = database.getRecord(Long.class, sqlBase + sqlCondition + ")");
        }

        return total;
    }

    /**
     * Fetches the changed songs from the given server page by page, stores
     * them locally and updates the music sync settings.
     */
    public synchronized static void getLatestFromServer(final ZumoServer server) {

        // Only one sync runs at a time across all servers, because the method is synchronized on
        // the class. ZumoDrive servers use a null id, both for the request and for the
        // SyncSettings keys.
        String serverId = server.isZumoDrive() ? null : server.getServerInfo().getServerId();

        // The pass resumes from the stored timestamp and the last stored media id. An interrupted
        // pass continues after the last page it saved.
        long syncTime = SyncSettings.getMusicLastSynced(serverId);
        long mediaId = SyncSettings.getMusicOffset(serverId);

        Log.d(TAG, "Getting latest songs from server: " + server + ", last sync: "
            + syncTime + ", last id: " + mediaId);

        boolean more = true;
        long lastSynced = 0;
        // Three failures in a row end the pass. Each successful page and each reset sets the count
        // back to 3.
        int attempts = 3;

        // In a do-while, continue jumps straight to the while test, so a failed page, including
        // the first, is retried while attempts remain.
        do {
            MusicSyncResults data = null;
            try {
                try {
                    data = ZumoManager.getInstance()
                        .getChangedSongs(serverId, syncTime, mediaId, SONG_PAGE_SIZE);
                } catch (RemoteServerException zse) {
                    Log.i(TAG, "RemoteServerException getting songs", zse);
                } catch (NullPointerException npe) {
                    Log.e(TAG, "NPE getting songs from server " + server, npe);
                    --attempts;
                    continue;
                }

                if (data == null) {
                    Log.e(TAG, "Could not get song data from server " +
                        server);
                    --attempts;
                    continue;
                }

                if (data.getMedia() == null) {
                    Log.e(TAG, "Could not get songs from server " +
                        server);
                    --attempts;
                    continue;
                }

                // Status 205 means a full resync. Local songs for this server are deleted along
                // with the stored time and offset, and the next request starts from zero.
                if (data.getStatus() == 205) {
                    Log.i(TAG, "Need to reset music data for server " +
                        server);
                    resetSyncForServer(serverId);
                    mediaId = 0;
                    syncTime = 0;
                    lastSynced = 0;
                    attempts = 3;
                    continue;
                }

                // Only the first page's time is kept, so the whole pass is stamped with the server
                // time from when it began.
                if (lastSynced == 0) {
                    lastSynced = data.getLastSynced();
                }
                
                // These songs will be DELETED or ACTIVE, so create, update
                // or delete them as needed
                for (ZumoSong song : data.getMedia()) {
                    updateFromServer(song);
                }

                attempts = 3;

                // An empty page means the server has nothing after mediaId. This is the normal end
                // of paging.
                more = data.getMedia().size() > 0;
                if (more) {
                    ZumoSong lastSong = data.getMedia().get(
                            data.getMedia().size() - 1);
                    // The offset is stored after each page, so a pass stopped part way resumes
                    // after this song.
                    mediaId = lastSong.getMediaId();
                    SyncSettings.setMusicOffset(serverId, mediaId);
                }

                if (more) {
                    // Notify the update
                    Intent intent = new Intent("com.elrador.droid.action.ACTION_SYNC_MUSIC");
                    ZumoDroid.getAppContext().sendBroadcast(intent);
                }

            } catch (RuntimeException rux) {
                Log.e(TAG, "Exception caught in song sync", rux);
                --attempts;
            }
        } while (more && attempts > 0);


            // This runs only if the loop did not end through repeated failures. Clearing the
            // offset makes the next pass start from the first change after lastSynced. The stored
            // time keeps its old value when no page returned one.
            if (attempts > 0) {
                mediaId = 0;
                SyncSettings.setMusicOffset(serverId, mediaId);
                if (lastSynced > 0) {
                    SyncSettings.setMusicLastSynced(serverId, lastSynced);
                }
                SyncSettings.savePrefs();
            
                // If the stored time is still 0 after a finished pass, 1 is stored, so it no
                // longer reads 0.
                if (SyncSettings.getMusicLastSynced(serverId) == 0) {
                    SyncSettings.setMusicLastSynced(serverId, 1);
                    SyncSettings.savePrefs();
                }
            }
    }

    /**
     * Deletes every local song for the server and clears its sync time and offset. The settings
     * are cleared even when there is no database.
     */
    private static void resetSyncForServer(String serverId) {
        Database database = Database.getInstance();
    
        if (database == null) {
            Log.w(TAG, "Cannot invoke delete by server for non-existent database.");
        } else {
            Cursor c = database.query(SQL.SONG_DELETE_BY_SERVER.getQuery(),
                (serverId == null) ? "" : serverId);
            // The statement runs only when the cursor is first moved.
            c.moveToFirst();
            c.close();
        }

        SyncSettings.setMusicLastSynced(serverId, 0);
        SyncSettings.setMusicOffset(serverId, 0);
        SyncSettings.savePrefs();
    }
    
    /**
     * Creates the SongInfo for files that have a file id and service id.
     * If the file is DELETED, then we remove the entry from our storage.
     * Otherwise, we update the metadata stored on the user's phone as
     * the returned data here may have changed.
     *
     * @param data The data as received from the server
     * @return SongInfo The newly created (or null if deleted) SongInfo
     */
    public static SongInfo updateFromServer(ZumoSong data) {
        SongInfo info = null;
        long fileId = data.getFileId();
        String serverId = data.getServerId();

        // Null server ids are stored as "", so getByFileId, which maps null the same way, finds
        // the row again.
        if (serverId == null) serverId = "";
        info = getByFileId(fileId, serverId);

        // A deleted song that is not stored locally is a no-op. Null is returned in both cases.
        if (data.isDeleted()) {
            if (info != null) {
                info.delete();
                info = null;
            }
        } else {
            if (info == null) {
                info = new SongInfo();
            }

            // Every field is overwritten from the server copy except year, which keeps its stored
            // value, or 0 on a new row. hasAlbumArt is always set to true.
            info.setFileId(fileId);
            info.setServerId(serverId);
            info.setMediaId(data.getMediaId());
            info.setAlbumArtist(data.getAlbumArtist());
            info.setArtist(data.getArtist());
            info.setAlbum(data.getAlbum());
            info.setTitle(data.getTitle());
            info.setFileName(data.getFileName());
            info.setGenre(data.getGenre());
            info.setDisk(data.getDisk());
            info.setTrack(data.getTrack());
            info.setLength(data.getLength());
            info.setDrmProtected(data.isDrmProtected());
            info.setAmgId(data.getAmgId());
            info.setLastModified(data.getLastModified());
            info.setChecksum(data.getChecksum());
            info.setFileSize(data.getFileSize());
            info.setHasAlbumArt(true);

            info.save();
        }

        return info;
    }

    /**
     * Returns the long fileId, local, globally unique identifier.
     */
    @Override
    public long getFileId() {
        return fileId;
    }
    /**
     * Sets the long fileId, local, globally unique identifier.
     */
    public void setFileId(final long fileId) {
        this.fileId = fileId;
    }

    /**
     * @return the serverId
     */
    @Override
    public String getServerId() {
        return serverId;
    }

    /**
     * @param serverId the serverId to set
     */
    public void setServerId(final String serverId) {
        this.serverId = serverId;
    }

    /**
     * Returns true if the file has album art available.
     */
    public boolean hasAlbumArt() {
        return hasAlbumArt;
    }
    /**
     * Indicates whether the file has album art available.
     */
    public void setHasAlbumArt(final boolean hasAlbumArt) {
        this.hasAlbumArt = hasAlbumArt;
    }

    /**
     * @return the long lastModified timestamp of this asset. 0 means not applicable.
     */
    @Override
    public long getLastModified() {
        return lastModified;
    }
    /**
     * @param lastModified the long lastModified timestamp of this asset. 0 means not applicable.
     */
    public void setLastModified(final long lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * Returns whether this file is DRM protected.
     */
    @Override
    public boolean isDrmProtected() {
        return drmProtected;
    }
    /**
     * Indicates whether this file is DRM protected.
     */
    public void setDrmProtected(final boolean drmProtected) {
        this.drmProtected = drmProtected;
    }

    /**
     * @return the genre
     */
    @Override
    public String getGenre() {
        return genre;
    }

    /**
     * @param genre the genre to set
     */
    public void setGenre(final String genre) {
        this.genre = genre;
    }

    /**
     * @return the albumArtist
     */
    @Override
    public String getAlbumArtist() {
        return albumArtist;
    }

    /**
     * @param albumArtist the albumArtist to set
     */
    public void setAlbumArtist(final String albumArtist) {
        this.albumArtist = albumArtist;
    }

    /**
     * Returns name of the artist.
     */
    @Override
    public String getArtist() {
        return artist;
    }

    /**
     * @param artist the artist to set
     */
    public void setArtist(final String artist) {
        this.artist = artist;
    }

    /**
     * Returns whether the artist information is a non-null, non-empty string.
     */
    public boolean hasArtist() {
        return (artist != null) && (artist.length() > 0);
    }

    /**
     * @return the album
     */
    @Override
    public String getAlbum() {
        return album;
    }

    /**
     * Returns whether the album information is a non-null, non-empty string.
     */
    public boolean hasAlbum() {
        return (album != null) && (album.length() > 0);
    }

    /**
     * @param album the album to set
     */
    public void setAlbum(final String album) {
        this.album = album;
    }

    /**
     * @return the title
     */
    @Override
    public String getTitle() {
        return title;
    }

    /**
     * @param title the title to set
     */
    public void setTitle(final String title) {
        this.title = title;
    }

    /**
     * @return the disk
     */
    @Override
    public int getDisk() {
        return disk;
    }

    /**
     * @param disk the disk to set
     */
    public void setDisk(final int disk) {
        this.disk = disk;
    }

    /**
     * @return the track
     */
    @Override
    public int getTrack() {
        return track;
    }

    /**
     * @param track the track to set
     */
    public void setTrack(final int track) {
        this.track = track;
    }

    /**
     * @return the length
     */
    @Override
    public int getLength() {
        return length;
    }

    /**
     * @param length the length to set
     */
    public void setLength(final int length) {
        this.length = length;
    }

    /**
     * @return the year
     */
    public int getYear() {
        return year;
    }

    /**
     * @param year the year to set
     */
    public void setYear(final int year) {
        this.year = year;
    }

    /**
     * @return the fileName
     */
    @Override
    public String getFileName() {
        return fileName;
    }

    /**
     * @param fileName the fileName to set
     */
    public void setFileName(final String fileName) {
        this.fileName = fileName;
    }

    /**
     * @return the checksum
     */
    @Override
    public String getChecksum() {
        return checksum;
    }

    /**
     * @param checksum the checksum to set
     */
    public void setChecksum(final String checksum) {
        this.checksum = checksum;
    }

    /**
     * @return the fileSize
     */
    @Override
    public long getFileSize() {
        return fileSize;
    }

    /**
     * @param size the fileSize to set
     */
    public void setFileSize(final long size) {
        fileSize = size;
    }

    /**
     * @return the amgId
     */
    @Override
    public String getAmgId() {
        return amgId;
    }

    /**
     * @param amgId the amgId to set
     */
    public void setAmgId(final String amgId) {
        this.amgId = amgId;
    }

    /**
     * @return the media id
     */
    public long getMediaId() {
        return mediaId;
    }

    /**
     * @param id the media id to set
     */
    public void setMediaId(final long id) {
        this.mediaId = id;
    }

    /**
     * getFile retrieves the local remote file for this songInfo
     */
    public RemoteFile getFile() {
        // Loaded once and then kept. If the lookup returns null, it is retried on the next call. A
        // fileId of -1 skips the lookup.
        if (rFile == null && getFileId() != -1) {
            rFile = RemoteFile.getByFile(this);
        }

        return rFile;
    }
    
    /**
     * isCached returns whether this songInfo has its file cached on the
     * phone or not.  This is a convenience method for getFile().isFileCached();
     */
    public boolean isCached() {
        // Looks up the current remote_files row, unlike isFileCached, which returns the flag read
        // when this song was loaded.
        RemoteFile file = getFile();
        return (file != null) ? file.isFileCached() : false;
    }

    @Override
    public boolean isFileCached() {
        return fileCached;
    }

    /**
     * A fileCached boolean to filter on the file's cached status.
     *
     * @param fileCached boolean fileCached true/false whether file is cached
     */
    private void setFileCached(boolean fileCached) {
        this.fileCached = fileCached;
    }

    @Override
    public boolean isUserDownloaded() {
        return userDownloaded;
    }

    @Override
    public FileCategory getCategory() {
        return FileCategory.Music;
    }

    /**
     * Sets whether the file was downloaded by the user.
     *
     * @param userDownloaded boolean userDownloaded true/false whether the
     *        user downloaded the file, as opposed to temporarily caching it
     */
    private void setUserDownloaded(boolean userDownloaded) {
        this.userDownloaded = userDownloaded;
    }

    /**
     * Returns the name of the database table in which
     * object of this type are stored.
     */
    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Returns a set of values to store in the database.
     */
    @Override
    public ContentValues getValues() {
        // Stored rows use "" in place of null or empty strings.
        return getValues(true);
    }
    
    /** Returns an empty string instead of null if emptyString specified */
    private String valueForString(String string, boolean emptyStrings) {
        // Null and empty are treated alike. With emptyStrings both become "", without it both
        // become null; any other string passes through unchanged.
        final boolean isEmpty = StringUtils.isEmpty(string);
        return isEmpty && emptyStrings ? "" : isEmpty ? null : string;
    }
    
    /** Returns the index character of the first character of the value. */
    private char indexChar(String string) {
        // Returns the A-Z letter a value starts with, or '#' for null, empty or any other first
        // character. Because it is given sort keys, "The Beatles" indexes under 'B' and "~2PAC"
        // under '#'.
        char indexChar = '#';

        if (string != null) {
            char c = Character.toTitleCase(
                    string.length() > 0 ? string.charAt(0) : '#');

            if (c >= 'A' && c <= 'Z') indexChar = c;
        }

        return indexChar;
    }

    /**
     * Builds the key stored in sort_album, sort_title and sort_artist. The value is uppercased in
     * the US locale, and one leading "A " or "THE " is dropped. Examples: "The Beatles" becomes
     * "BEATLES", "a tribe" becomes "TRIBE", "2 Unlimited" becomes "~2 UNLIMITED", "" becomes "~",
     * and null stays null.
     */
    private String stringForSortColumn(String string) {
        if (string == null) return null;

        StringBuffer sb = new StringBuffer(string.toUpperCase(Locale.US));
        // trimToSize changes only the buffer capacity and strips no whitespace. A value with
        // leading spaces keeps them and then gets the '~' prefix.
        sb.trimToSize();

        // The length checks leave a value that is only the article as it is: "A " and "THE " are
        // not reduced to an empty key.
        if (sb.length() > 2 && sb.substring(0, 2).equalsIgnoreCase("A ")) {
            sb.delete(0, 2);
        } else if (sb.length() > 4 && sb.substring(0, 4).equalsIgnoreCase("THE ")) {
            sb.delete(0, 4);
        }
        sb.trimToSize();
        // A key that does not start with an uppercase letter gets a leading '~', which sorts after
        // 'Z' in plain character order, so digits and symbols follow the letters.
        // Character.getType also counts non-ASCII capitals, such as 'É', as uppercase letters, so
        // those get no prefix.
        if (sb.length() == 0 ||
            Character.getType(sb.charAt(0)) != Character.UPPERCASE_LETTER) {
            sb.insert(0, '~');
        }

        return sb.toString();
    }

    public ContentValues getValues(boolean emptyStrings) {
        ContentValues values = new ContentValues();
        values.put("id", getId());
        values.put("file_id", getFileId());
        values.put("metadata_id", getMediaId());
        values.put("server_id", valueForString(getServerId(), emptyStrings));
        values.put("genre", valueForString(getGenre(), emptyStrings));
        values.put("album_artist", valueForString(getAlbumArtist(), emptyStrings));
        values.put("artist", valueForString(getArtist(), emptyStrings));
        values.put("album", valueForString(getAlbum(), emptyStrings));
        values.put("title", valueForString(getTitle(), emptyStrings));
        values.put("disk", getDisk());
        values.put("track", getTrack());
        values.put("length", getLength());
        values.put("year", getYear());
        values.put("has_album_art", hasAlbumArt());
        values.put("file_name", valueForString(getFileName(), emptyStrings));
        values.put("last_modified", getLastModified());
        values.put("drm", isDrmProtected());
        values.put("checksum", valueForString(getChecksum(), emptyStrings));

        // Values which are computed upon insertion
        String album_sort = stringForSortColumn(valueForString(getAlbum(), emptyStrings));
        String title_sort = stringForSortColumn(valueForString(getTitle(), emptyStrings));
        String artist_sort = stringForSortColumn(valueForString(getArtist(), emptyStrings));
        values.put("sort_album", album_sort);
        values.put("sort_title", title_sort);
        values.put("sort_artist", artist_sort);
        // The sort key goes through valueForString(false), so an empty key yields null and
        // indexChar returns '#'. Example: the title "The Wall" gives the sort key "WALL" and the
        // title_index "W".
        values.put("title_index", indexChar(valueForString(title_sort, false)) + "");
        values.put("album_index", indexChar(valueForString(album_sort, false)) + "");
        values.put("artist_index", indexChar(valueForString(artist_sort, false)) + "");

        values.put("size", getFileSize());
        values.put("amg_id", valueForString(getAmgId(), emptyStrings));

        return values;
    }
    
    /**
     * Returns this as a re-mapped ZumoSong.
     */
    public ZumoSong asZumoSong() {
        // getValues(false) turns empty strings into null. The two join flags are added because
        // getValues does not include them.
        final ContentValues values = getValues(false);
        values.put("file_cached", isFileCached());
        values.put("user_downloaded", isUserDownloaded());
        return new ZumoSong(values);
    }

    /**
     * Initializes the items of this object, given a Cursor of values.
     *
     * @param cursor The cursor that contains all of the values
     */
    @Override
    protected void initFromCursor(Cursor cursor) {
        int i = 0;

        // Columns are read by position. The songs table columns come first in table order, then
        // file_cached and user_downloaded as SELECT_START appends them. Adding or reordering a
        // column in the table or in the select list shifts every read after it.
        setId(cursor.getLong(i++));
        setFileId(cursor.getLong(i++));
        setServerId(cursor.getString(i++));
        setGenre(cursor.getString(i++));
        setAlbumArtist(cursor.getString(i++));
        setArtist(cursor.getString(i++));
        setAlbum(cursor.getString(i++));
        setTitle(cursor.getString(i++));
        setDisk(cursor.getInt(i++));
        setTrack(cursor.getInt(i++));
        setLength(cursor.getInt(i++));
        setYear(cursor.getInt(i++));
        setHasAlbumArt(TypeUtils.getBooleanValue(cursor.getInt(i++)));
        setFileName(cursor.getString(i++));
        setLastModified(cursor.getLong(i++));
        setDrmProtected(TypeUtils.getBooleanValue(cursor.getInt(i++)));
        setChecksum(cursor.getString(i++));
        // Skip six columns that are not read back
        i += 6;
        setFileSize(cursor.getLong(i++));
        setAmgId(cursor.getString(i++));
        setMediaId(cursor.getLong(i++));
        // With SELECT_START's LEFT JOIN, a song that has no remote_files row gets NULL here. The
        // cursor reads NULL as 0, which gives false.
        setFileCached(TypeUtils.getBooleanValue(cursor.getInt(i++)));
        setUserDownloaded(TypeUtils.getBooleanValue(cursor.getInt(i++)));
    }

    /**
     * Return the file and metadata information of this song.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(super.toString());

        builder.append(" File=(").append(getServerId()).append(", ")
            .append(getFileId()).append(")")
            .append(", Artist=").append(getArtist())
            .append(", Album=").append(getAlbum())
            .append(", Title=").append(getTitle())
            .append(", Checksum=").append(getChecksum());

        return builder.toString();
    }

    /**
     * The equals is overridden so that songs with the same database id match.
     */
    @Override
    public boolean equals(Object other) {
        // Only ids are compared, so two objects for the same row are equal even if their other
        // fields differ.
        if (this == other) return true;
        if (!(other instanceof SongInfo)) return false;
        SongInfo item = (SongInfo) other;
        return (this.getId() == item.getId());
    }

    /**
     * Returns an integer hash code for this object, derived from its database id.
     */
    @Override
    public int hashCode() {
        // Consistent with equals, which compares ids only. Example: id 2147483648 gives 1, and
        // negative ids give negative hashes.
        return (int) ((getId() % Integer.MAX_VALUE));
    }
}
