/*
 * Walks the music lists built from the served tags through three levels: artists, an artist's
 * albums, and an album's songs. Each level gets the same steps. A menu item starts the player, and
 * its title, artist and album are checked; then come Download, the Downloaded filter, Delete
 * download, and back to All. The asserts show Morning and Evening by Artist One on First Album and
 * Night by Artist Two on Second Album. Each download can therefore check that a song outside the
 * chosen row got no copy.
 */
package com.elrador.droid;

import static com.elrador.droid.AppHarness.contextMenu;
import static com.elrador.droid.MusicScreens.play;
import static com.elrador.droid.MusicScreens.playing;
import static com.elrador.droid.MusicScreens.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import android.app.Activity;
import android.widget.CompoundButton;

/**
 * The artists, albums and songs lists come from the served tags; play all, shuffle,
 * download and delete download for an artist, an album and a song.
 */
public class MusicListsTest extends AppJobTest {
    @Before
    public void setUp() throws Exception {
        // Gives each MP3 from the app's proxy or cache a 5000 ms length, and any other source no
        // media info, so the player can only reach Pause on a real song.
        MusicScreens.mediaPlayer(5000);
    }

    @Test
    public void artistsAlbumsSongs() throws Exception {
        File morning = MusicScreens.song(harness, 0);
        File evening = MusicScreens.song(harness, 1);
        File night = MusicScreens.song(harness, 2);
        Activity artists = MusicScreens.openList(harness, harness.signInToTabs(), "Artists");
        // The "A" text comes before the artist names, as "F" does before the album in the albums
        // list.
        waitForRows(artists, Arrays.asList("A", "Artist One", "Artist Two"));

        // An artist: play all from its first song, shuffle, download, delete the download.
        Activity player = play(harness, artists, "Artist One", "Play all");
        assertEquals(Arrays.asList("Morning", "Artist One", "First Album"), playing(player));
        player = play(harness, artists, "Artist Two", "Shuffle");
        // Artist Two has only Night, so a shuffle from that row can still only start on Night; the
        // toggle's checked state is what shows shuffle is on.
        assertEquals(Arrays.asList("Night", "Artist Two", "Second Album"), playing(player));
        assertTrue(((CompoundButton) player.findViewById(R.id.song_player_shuffle_button)).isChecked());

        MusicScreens.download(artists, "Artist One", morning, evening);
        // Night belongs to the other artist, so downloading Artist One must leave it without a
        // copy.
        assertTrue(MusicScreens.copies(night).isEmpty());
        MusicScreens.downloaded(artists, true);
        // With Downloaded on, Artist Two has no copies, so only Artist One and its letter row
        // stay.
        waitForRows(artists, Arrays.asList("A", "Artist One"));
        contextMenu(artists, "Artist One", "Delete download");
        MusicScreens.waitForCopies(false, morning, evening);
        // The filter is still on Downloaded, so once the copies are gone no row is left at all,
        // not even the letter row.
        waitForRows(artists, Arrays.asList());
        MusicScreens.downloaded(artists, false);

        // Its albums, and an album's songs in track order.
        AppHarness.clickRow(artists, "Artist One");
        Activity albums = harness.follow(artists);
        waitForRows(albums, Arrays.asList("All songs", "F", "First Album"));
        // Play all from the album starts on Morning, its first track.
        player = play(harness, albums, "First Album", "Play all");
        assertEquals(Arrays.asList("Morning", "Artist One", "First Album"), playing(player));
        player = play(harness, albums, "First Album", "Shuffle");
        assertTrue(((CompoundButton) player.findViewById(R.id.song_player_shuffle_button)).isChecked());
        MusicScreens.download(albums, "First Album", morning, evening);
        MusicScreens.downloaded(albums, true);
        waitForRows(albums, Arrays.asList("All songs", "F", "First Album"));
        contextMenu(albums, "First Album", "Delete download");
        MusicScreens.waitForCopies(false, morning, evening);
        // All songs stays under the Downloaded filter while the album row, now with no copies,
        // goes.
        waitForRows(albums, Arrays.asList("All songs"));
        MusicScreens.downloaded(albums, false);
        // "All songs": the artist's songs of every album.
        AppHarness.clickRow(albums, "All songs");
        waitForRows(harness.follow(albums),
                Arrays.asList("First Album", "Morning", "First Album", "Evening", "First Album"));

        AppHarness.clickRow(albums, "First Album");
        Activity songs = harness.follow(albums);
        // Morning comes before Evening, the album's track order.
        waitForRows(songs, Arrays.asList("Morning", "Evening"));
        AppHarness.clickRow(songs, "Evening");
        // A click on a song row starts the player directly, without a menu.
        player = MusicScreens.playerOf(harness, songs);
        assertEquals(Arrays.asList("Evening", "Artist One", "First Album"), playing(player));
        MusicScreens.download(songs, "Evening", evening);
        // Only the clicked song is copied; Morning on the same album stays without a copy.
        assertTrue(MusicScreens.copies(morning).isEmpty());
        MusicScreens.downloaded(songs, true);
        waitForRows(songs, Arrays.asList("Evening"));
        contextMenu(songs, "Evening", "Delete download");
        MusicScreens.waitForCopies(false, evening);
        // Downloaded is still on here, so removing the only copy leaves the list empty.
        waitForRows(songs, Arrays.asList());
    }
}
