package com.elrador.droid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.TextView;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.activities.photos.PhotoGalleryActivity;
import com.elrador.droid.widgets.ZDGallery;

/**
 * A photo in Files (Photos/Holiday, three photos) opens the gallery on it; a swipe shows
 * the next photo and the count follows; the slide show starts from the menu, moves on and ends on the last
 * photo; a long press downloads the photo.
 */
public class PhotoGalleryTest extends AppJobTest {
    /** A finger drags across the gallery from x to x and lifts. */
    static void swipe(ZDGallery g, float from, float to) {
        long t = SystemClock.uptimeMillis();
        g.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
        for (int i = 1; i <= 5; i++) {
            g.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, from + (to - from) * i / 5, 200, 0));
        }
        g.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 200, 0));
    }

    /** The options menu as the menu key shows it. */
    static MenuItem menuItem(Activity a) {
        RoboMenu menu = new RoboMenu(a);
        a.onCreateOptionsMenu(menu);
        a.onPrepareOptionsMenu(menu);
        assertEquals(1, menu.size());
        return menu.getItem(0);
    }

    @Test
    public void swipeCountSlideShowAndDownload() throws Exception {
        AppHarness.mountStorage();
        Activity tabs = harness.signInToTabs();
        ListActivity files = (ListActivity) harness.openTab(tabs, "filesTab");
        AppHarness.clickRow(files, "Home Media");
        AppHarness.clickRow(files, "Photos");
        AppHarness.clickRow(files, "Holiday");
        AppHarness.clickRow(files, "beach.jpg");
        final PhotoGalleryActivity gallery = (PhotoGalleryActivity) harness.follow(files);
        final TextView count = (TextView) gallery.findViewById(R.id.photo_gallery_count_text);
        AppHarness.waitFor("the count", () -> count.getText().length() > 0);
        final ZDGallery photos = gallery.getGallery();
        assertEquals("(1 of 3)", count.getText().toString());
        assertEquals("beach.jpg", ((ZumoFile) photos.getSelectedItem()).getFileName());

        swipe(photos, 250, 50);
        AppHarness.runClock(2000);
        assertEquals("(2 of 3)", count.getText().toString());
        assertEquals("forest.jpg", ((ZumoFile) photos.getSelectedItem()).getFileName());

        // The slide show starts from the menu, moves on every 6 s and ends on the last photo.
        MenuItem slideShow = menuItem(gallery);
        assertEquals("Start slide show", slideShow.getTitle().toString());
        gallery.onOptionsItemSelected(slideShow);
        assertEquals("Stop slide show", menuItem(gallery).getTitle().toString());
        AppHarness.runClock(7000);
        assertEquals("(3 of 3)", count.getText().toString());
        assertEquals("Stop slide show", menuItem(gallery).getTitle().toString());
        AppHarness.runClock(7000);
        assertEquals("Start slide show", menuItem(gallery).getTitle().toString());
        assertEquals("sea.jpg", ((ZumoFile) photos.getSelectedItem()).getFileName());

        // A long press offers sharing and downloading the photo shown.
        photos.showContextMenuForChild(photos.getSelectedView());
        AppHarness.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[sea.jpg, Share Photo, Download Photo]", AppHarness.texts(menu.getWindow().getDecorView()).toString());
        AppHarness.choose(menu, "Download Photo");
        final File served = new File(harness.folder, "Photos/Holiday/sea.jpg");
        final File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        AppHarness.waitFor("the downloaded photo", () -> {
            File f = VideoLibraryTest.find(downloads, "sea.jpg");
            return f != null && f.length() == served.length();
        });
        assertArrayEquals(Files.readAllBytes(served.toPath()),
                Files.readAllBytes(VideoLibraryTest.find(downloads, "sea.jpg").toPath()));
    }
}
