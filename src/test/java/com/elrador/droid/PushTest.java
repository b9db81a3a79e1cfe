package com.elrador.droid;

import java.io.File;

import org.junit.Test;

import android.app.Activity;
import android.app.TabActivity;

/**
 * A song added to the served folder reaches the music screen through the push channel
 * (metadata_updates), without a manual refresh.
 */
public class PushTest extends AppJobTest {
    @Test
    public void songAddedOnTheServerShowsInTheMusicCount() throws Exception {
        Activity music = harness.openTab((TabActivity) harness.signInToTabs(), "musicTab");
        showing(music, SampleMedia.SONGS.length + " songs");

        SampleMedia.song(new File(harness.folder, "Music/Artist Two/Second Album/02 Dawn.mp3"),
                "Artist Two", "Second Album", "Dawn", "2");
        showing(music, (SampleMedia.SONGS.length + 1) + " songs");
    }

    /** Waits for the music metrics row ("N songs, duration") while the main looper's clock runs. */
    private static void showing(final Activity a, final String songs) throws Exception {
        AppHarness.waitFor("\"" + songs + "\"", () -> {
            AppHarness.idleFor(500);
            for (String text : AppHarness.texts(a.getWindow().getDecorView())) {
                if (text.startsWith(songs + ",")) {
                    return true;
                }
            }
            return false;
        });
    }
}
