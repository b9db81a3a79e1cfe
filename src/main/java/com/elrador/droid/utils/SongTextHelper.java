/*
 * Turns a song's metadata into display text, replacing a null or empty album, artist or title with
 * a localized unknown label. Album artist falls back to the artist text, which itself falls back
 * to the unknown artist label.
 */
package com.elrador.droid.utils;

import android.content.Context;

import com.elrador.api.parcelable.ZumoSong;
import com.elrador.droid.services.R;

import org.apache.commons.lang.StringUtils;

public class SongTextHelper {

    public static String getAlbumText(final Context context, ZumoSong zumoSong) {
        String albumName = zumoSong.getAlbum();
        // isEmpty treats null and the empty string alike, but a string of spaces counts as a name
        // and is returned as is.
        if (StringUtils.isEmpty(albumName)) {
            albumName = context.getResources().getString(R.string.unknown_album);
        }
        return albumName;
    }

    /**
     * Example: an empty album artist with a set artist returns the artist; if both are empty, it
     * returns the unknown artist string.
     */
    public static String getAlbumArtistText(final Context context, ZumoSong zumoSong) {
        String albumArtist = zumoSong.getAlbumArtist();
        if (StringUtils.isEmpty(albumArtist)) {
            albumArtist = getArtistText(context, zumoSong);
        }
        return albumArtist;
    }

    public static String getArtistText(final Context context, ZumoSong zumoSong) {
        String artist = zumoSong.getArtist();
        if (StringUtils.isEmpty(artist)) {
            artist = context.getResources().getString(R.string.unknown_artist);
        }
        return artist;
    }

    public static String getTitleText(final Context context, ZumoSong zumoSong) {
        String title = zumoSong.getTitle();
        if (StringUtils.isEmpty(title)) {
            title = context.getResources().getString(R.string.unknown_song);
        }
        return title;
    }
}
