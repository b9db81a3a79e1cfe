package com.elrador.droid;

import static com.elrador.droid.AppHarness.contextMenu;
import static com.elrador.droid.MusicScreens.play;
import static com.elrador.droid.MusicScreens.playing;
import static com.elrador.droid.MusicScreens.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.CompoundButton;

/** Job 21: playlists from the served .m3u: open, play, shuffle, download, delete download. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlaylistsTest {
    private AppHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
        MusicScreens.mediaPlayer(5000);
        
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void favoritesPlaylist() throws Exception {
        File morning = new File(harness.folder, "Music/" + SampleMedia.SONGS[0][0]);
        File evening = new File(harness.folder, "Music/" + SampleMedia.SONGS[1][0]);
        File night = new File(harness.folder, "Music/" + SampleMedia.SONGS[2][0]);
        TabActivity tabs = (TabActivity) harness.signInToTabs();
        Activity music = harness.openTab(tabs, "musicTab");
        AppHarness.clickRow(music, "Playlists");
        Activity playlists = harness.follow(music);
        waitForRows(playlists, Arrays.asList("Favorites", "Home Media - 2 tracks"));

        // Open: the songs in the list's order.
        AppHarness.clickRow(playlists, "Favorites");
        Activity songs = harness.follow(playlists);
        waitForRows(songs, Arrays.asList("Night", "Artist Two - Second Album", "Morning", "Artist One - First Album"));

        Activity player = play(harness, playlists, "Favorites", "Play all");
        assertEquals(Arrays.asList("Night", "Artist Two", "Second Album"), playing(player));
        player = play(harness, playlists, "Favorites", "Shuffle");
        assertTrue(((CompoundButton) player.findViewById(R.id.song_player_shuffle_button)).isChecked());

        MusicScreens.download(playlists, "Favorites", night, morning);
        assertTrue(MusicScreens.copies(evening).isEmpty());
        MusicScreens.downloaded(playlists, true);
        waitForRows(playlists, Arrays.asList("Favorites", "Home Media - 2 tracks"));
        contextMenu(playlists, "Favorites", "Delete download");
        MusicScreens.waitForCopies(false, night, morning);
        waitForRows(playlists, Arrays.asList());
    }
}
