/*
 * Turns each ZumoSong from a music sync result into one row of column values for the remote audio
 * table, through overrides that the SyncMedia base class calls. convertItem builds the full row.
 * update reuses that row for songs already mapped to a stored row, leaving out the genre.
 * removeAllItems clears every audio row belonging to one server.
 */
package com.elrador.sync.rms;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.elrador.api.parcelable.ZumoSong;
import com.elrador.api.parcelable.sync.MusicSyncResults;

/**
 * Sync music data into RMS.
 */
public class SyncMusic extends SyncMedia<MusicSyncResults, ZumoSong> {
    private static final String TAG = SyncMusic.class.getSimpleName();
    private static final boolean LOCAL_LOGV = false;

    /**
     * @param context   A {link Context} instance.
     * @param results   A set of music sync results that we need to sync into RMS.
     */
    public SyncMusic(Context context, MusicSyncResults results) {
        // Passes the audio content URI, the same table removeAllItems deletes from, together with
        // the music sync type.
        super(RemoteMediaStore.Audio.Media.REMOTE_CONTENT_URI, context, results,
                 SyncType.SYNC_MUSIC_TYPE);
    }

    @Override
    protected ContentValues convertItem(ZumoSong song) {
        String filename = song.getFileName();
        // A null file name becomes an empty string, so the name fallback below and _display_name
        // never see null.
        if (filename == null) {
            filename = "";
        }

        // _data holds a media URI built from the "audio" kind, the server id and the file id, not
        // a local file path.
        final String data = SyncConstants.getMediaUri("audio",
                song.getServerId(), String.valueOf(song.getFileId()));
        String name = song.getTitle();
        if (name == null) {
            // The name falls back to the file name minus its last extension: "track01.mp3" gives
            // "track01", "readme" stays "readme", and an empty name stays empty.
            if (filename.lastIndexOf(".") == -1) {
                name = filename;
            } else {
                name = filename.substring(0, filename.lastIndexOf("."));
            }
        }

        String genre = song.getGenre();
        // The genre is trimmed as part of the test: "  Rock " is stored as "Rock", while null or "
        // " becomes "<unknown>".
        if (genre == null || (genre = genre.trim()).length() == 0) {
            genre = "<unknown>";
        }
        final ContentValues cv = new ContentValues();
        cv.put("_data", data);
        cv.put("date_modified", song.getLastModified());
        cv.put("_display_name", filename);
        cv.put("mime_type", "audio");
        cv.put("_size", song.getFileSize());
        cv.put("title", name);
        cv.put("album", song.getAlbum());
        cv.put("artist", song.getArtist());
        cv.put("bookmark", "");
        cv.put("composer", "");
        // Appending "000" turns the length in seconds into milliseconds.
        cv.put("duration", song.getLength() + "000");
        // The flags mark every synced row as music and never as an alarm, notification, podcast or
        // ringtone.
        cv.put("is_alarm", 0);
        cv.put("is_music", 1);
        cv.put("is_notification", 0);
        cv.put("is_podcast", 0);
        cv.put("is_ringtone", 0);
        cv.put("track", String.valueOf(song.getTrack()));
        cv.put("remote_server_id", song.getServerId());
        cv.put("remote_file_id", song.getFileId());
        
        // 0 = audio file is not protected
        // 1 = audio file is protected
        cv.put("protect_status",
                song.isDrmProtected() ? 1 : 0);

        cv.put("genre", genre);

        cv.put("user_downloaded", song.isUserDownloaded());
        cv.put("file_cached", song.isFileCached());
        return cv;
    }
    @Override
    protected int removeAllItems(ContentResolver resolver,
            String serverId) {
        // Deletes every audio row whose remote_server_id matches and returns the number of rows
        // removed.
        return mResolver.delete(RemoteMediaStore.Audio.Media.REMOTE_CONTENT_URI,
                "remote_server_id = ?", new String[]
                       { serverId });
    }

    @Override
    protected String getSyncColumn() {
        // Names the per-server column in the server table; SyncRmsAdapter sets it to 0 when it
        // first inserts a server row.
        return "remote_server_last_sync_audio";
    }

    /**
     * Updates the song, leaving its stored genre untouched.
     */
    @Override
    protected void update(ZumoSong item) {
        ContentValues cv = convertItem(item);
        // Dropping genre from the values means the update keeps whatever genre the stored row
        // already has.
        cv.remove("genre");
        Long row_id = mFileIdToRowIdMap.get(item.getFileId());
        // Only songs whose file id maps to a known row id are written; an unmapped song is skipped
        // without being inserted.
        if (row_id != null) {
            Uri content_uri =
                ContentUris.withAppendedId(mContentUri, row_id);
            mResolver.update(content_uri, cv, null, null);
        }
    }
}
