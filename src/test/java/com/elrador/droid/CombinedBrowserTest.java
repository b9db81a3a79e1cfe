package com.elrador.droid;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import android.app.Activity;
import android.app.ListActivity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elrador.droid.views.thumbnails.FlexImageView;

/**
 * The Videos & photos tab lists the server's folders that hold photos or videos, opens
 * them, and shows each photo's thumbnail as the server scales it (160 x 120 for a 320 x 240 photo).
 */
public class CombinedBrowserTest extends AppJobTest {
    /** The picture the row showing this text shows, once loaded; null while it has none. */
    static Bitmap thumbnail(ListActivity a, String text) throws Exception {
        FlexImageView<?> image = find(AppHarness.row(a, text));
        Drawable d = image.getVisibility() == View.VISIBLE ? image.getDrawable() : null;
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    static FlexImageView<?> find(View v) {
        if (v instanceof FlexImageView) {
            return (FlexImageView<?>) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            FlexImageView<?> found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static void waitForThumbnail(final ListActivity a, final String text) throws Exception {
        AppHarness.waitFor("the thumbnail of " + text, () -> {
            Bitmap b = thumbnail(a, text);
            return b != null && b.getWidth() == 160 && b.getHeight() == 120;
        });
    }

    @Test
    public void browsesNodesWithThumbnails() throws Exception {
        Activity tabs = harness.signInToTabs();
        ListActivity browser = (ListActivity) harness.openTab(tabs, "combinedAggrTab");
        AppHarness.row(browser, "Videos");
        assertEquals("[Photos, Home Media, », Videos, Home Media, »]",
                AppHarness.texts(browser.getListView()).toString());

        AppHarness.clickRow(browser, "Photos");
        AppHarness.row(browser, "Holiday");
        assertEquals("[Holiday, Photos/Holiday, »]", AppHarness.texts(browser.getListView()).toString());
        // A folder's thumbnail is its first photo's.
        waitForThumbnail(browser, "Holiday");

        AppHarness.clickRow(browser, "Holiday");
        for (String photo : new String[] {"beach.jpg", "forest.jpg", "sea.jpg"}) {
            waitForThumbnail(browser, photo);
        }
        assertEquals(6, AppHarness.texts(browser.getListView()).size());

        // Back up twice, then the video folder lists the video.
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHarness.clickRow(browser, "Videos");
        AppHarness.row(browser, "clip.mp4");
        assertEquals("Videos", browser.getTitle().toString());
    }
}
