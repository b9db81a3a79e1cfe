package com.elrador.droid;

import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

import android.app.Activity;
import android.app.TabActivity;

import com.elrador.sync.media.MusicSyncTask;

/**
 * The Music home shows the song count and duration for all songs and for the downloaded
 * ones, and the syncing row while music syncs.
 */
public class MusicHomeTest extends AppJobTest {
    private static final String SYNCING = "Updating your music\u2026";
    private File folder;

    @Override
    protected AppHarness newHarness() throws Exception {
        folder = Files.createTempDirectory("media").toFile();
        SampleMedia.write(folder);
        // With the three 5 s songs, 85 s of music in all.
        SampleMedia.song(new File(folder, "Music/Artist Three/Third Album/01 Long Song.mp3"),
                "Artist Three", "Third Album", "Long Song", "1", 70);
        return new AppHarness(folder);
    }

    @Test
    public void songCountAndDuration() throws Exception {
        // The device's clock reads the start of an hour: the span of the music, counted back from
        // now, crosses the hour.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT-00:%02d",
                Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.MINUTE))));
        TabActivity tabs = (TabActivity) harness.signInToTabs();
        Activity music = harness.openTab(tabs, "musicTab");
        AppHarness.waitForText(music, "4 songs, 1 minute");
        assertNull(AppHarness.findText(music.getWindow().getDecorView(), SYNCING));
        MusicScreens.downloaded(music, true);
        AppHarness.waitForText(music, "0 songs, less than a minute");
        MusicScreens.downloaded(music, false);

        // One song downloaded from the songs list.
        AppHarness.clickRow(music, "Songs");
        Activity songs = harness.follow(music);
        MusicScreens.download(songs, "Long Song", new File(folder, "Music/Artist Three/Third Album/01 Long Song.mp3"));
        MusicScreens.downloaded(music, true);
        AppHarness.waitForText(music, "1 songs, 1 minute");
        MusicScreens.downloaded(music, false);
        AppHarness.waitForText(music, "4 songs, 1 minute");

        // A song is added at home (41 minutes of music in all) and the user refreshes; the home
        // server is slow to read the new song's tags, so the app's music sync is under way when the
        // user opens the Music tab.
        Map<?, ?> tags = tagCache();
        final Activity home;
        synchronized (tags) {
            SampleMedia.song(new File(folder, "Music/Artist Three/Third Album/02 Another Song.mp3"),
                    "Artist Three", "Third Album", "Another Song", "2", 2375);
            // The home server looks at its folder every 2 s.
            Thread.sleep(2500);
            AppHarness.menu(music, "Refresh");
            AppHarness.waitFor("the music sync", () -> MusicSyncTask.isDoingWork());
            home = harness.openTab(tabs, "musicTab");
            AppHarness.waitForText(home, SYNCING);
        }
        AppHarness.waitForText(home, "5 songs, 41 minutes");
        AppHarness.waitFor("the syncing row to go",
                () -> AppHarness.findText(home.getWindow().getDecorView(), SYNCING) == null);
    }

    /** The stand-in home server's cache of song tags, which each song it lists passes through. */
    private Map<?, ?> tagCache() throws Exception {
        java.lang.reflect.Field home = harness.standIns.getClass().getDeclaredField("home");
        home.setAccessible(true);
        Object server = home.get(harness.standIns);
        java.lang.reflect.Field cache = server.getClass().getDeclaredField("tagCache");
        cache.setAccessible(true);
        return (Map<?, ?>) cache.get(server);
    }
}
