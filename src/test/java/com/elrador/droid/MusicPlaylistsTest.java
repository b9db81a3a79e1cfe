/*
 * Runs the Favorites playlist through its rows and menu. It opens the playlist to see its songs in
 * list order, then uses Play all and Shuffle with the 5 s player, then Download, the Downloaded
 * filter and Delete download. Favorites holds Night and Morning, so Evening is the song that must
 * get no copy.
 */
package com.elrador.droid;

import static com.elrador.droid.AppHarness.contextMenu;
import static com.elrador.droid.MusicScreens.play;
import static com.elrador.droid.MusicScreens.playing;
import static com.elrador.droid.MusicScreens.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import android.app.Activity;
import android.app.ListActivity;
import android.widget.CompoundButton;
import android.widget.ListView;

/** Playlists from the served .m3u: open, play, shuffle, download, delete download. */
public class MusicPlaylistsTest extends AppJobTest {
    @Before
    public void setUp() throws Exception {
        MusicScreens.mediaPlayer(5000);
    }

    @Test
    public void favoritesPlaylist() throws Exception {
        File morning = MusicScreens.song(harness, 0);
        File evening = MusicScreens.song(harness, 1);
        File night = MusicScreens.song(harness, 2);
        Activity playlists = MusicScreens.openList(harness, harness.signInToTabs(), "Playlists");
        // The playlist row shows its name, then its server with the track count.
        waitForRows(playlists, Arrays.asList("Favorites", "Home Media - 2 tracks"));
        // A long press on the download filter header above the playlists offers no menu.
        ListView list = ((ListActivity) playlists).getListView();
        // Nothing is asserted after the long press; the step passes as long as the header's long
        // press throws nothing.
        list.showContextMenuForChild(list.getChildAt(0));

        // Open: the songs in the list's order.
        AppHarness.clickRow(playlists, "Favorites");
        Activity songs = harness.follow(playlists);
        // Each song row gives its title, then artist and album joined by a dash.
        waitForRows(songs, Arrays.asList("Night", "Artist Two - Second Album", "Morning", "Artist One - First Album"));

        Activity player = play(harness, playlists, "Favorites", "Play all");
        // Play all starts on Night, the playlist's first entry, though Morning comes first among
        // the artists.
        assertEquals(Arrays.asList("Night", "Artist Two", "Second Album"), playing(player));
        player = play(harness, playlists, "Favorites", "Shuffle");
        assertTrue(((CompoundButton) player.findViewById(R.id.song_player_shuffle_button)).isChecked());

        MusicScreens.download(playlists, "Favorites", night, morning);
        // Evening is not in the playlist, so the playlist's download gives it no copy.
        assertTrue(MusicScreens.copies(evening).isEmpty());
        MusicScreens.downloaded(playlists, true);
        waitForRows(playlists, Arrays.asList("Favorites", "Home Media - 2 tracks"));
        contextMenu(playlists, "Favorites", "Delete download");
        MusicScreens.waitForCopies(false, night, morning);
        // With the filter still on Downloaded, removing the copies leaves no rows.
        waitForRows(playlists, Arrays.asList());
    }
}
