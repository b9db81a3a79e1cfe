package com.elrador.droid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Environment;
import android.view.KeyEvent;

import com.elrador.droid.activities.videos.VideoPlayerActivity;

/** The Videos tab browses the server's video nodes, downloads and deletes a video, plays one. */
public class VideoLibraryTest extends AppJobTest {
    /** The downloaded copies of a file under external storage. */
    static File find(File dir, String name) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File found = files[i].isDirectory() ? find(files[i], name) : files[i].getName().equals(name) ? files[i] : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void browseDownloadDeleteAndPlay() throws Exception {
        AppHarness.mountStorage();
        Activity tabs = harness.signInToTabs();
        final ListActivity videos = (ListActivity) harness.openTab(tabs, "videosTab");
        // The top level: the Downloaded folder, then the server's folder that holds videos.
        AppHarness.row(videos, "Videos");
        List<String> top = AppHarness.texts(videos.getListView());
        assertEquals("Downloaded", top.get(0));
        assertEquals("Videos", top.get(2));
        assertEquals("Home Media", top.get(3));

        AppHarness.clickRow(videos, "Videos");
        AppHarness.row(videos, "clip.mp4");
        assertEquals("Videos", videos.getTitle().toString());

        AlertDialog menu = AppHarness.longPressRow(videos, "clip.mp4");
        AppHarness.choose(menu, "Download");
        // Back to the top, into Downloaded: the video shows there once downloaded.
        videos.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHarness.clickRow(videos, "Downloaded");
        AppHarness.row(videos, "clip.mp4");
        File served = new File(harness.folder, "Videos/clip.mp4");
        File copy = find(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "clip.mp4");
        assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(copy.toPath()));

        // Its menu deletes the download.
        menu = AppHarness.longPressRow(videos, "clip.mp4");
        assertEquals("[clip.mp4, Delete download]", AppHarness.texts(menu.getWindow().getDecorView()).toString());
        AppHarness.choose(menu, "Delete download");
        AppHarness.waitFor("the list without the download", () -> videos.getListView().getCount() == 0);
        assertFalse(copy.exists());

        // Back in the server's folder, a click on the video opens the player.
        videos.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHarness.clickRow(videos, "Videos");
        AppHarness.clickRow(videos, "clip.mp4");
        Activity player = harness.follow(videos);
        assertTrue(player instanceof VideoPlayerActivity);
    }
}
