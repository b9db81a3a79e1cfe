package com.elrador.droid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.elrador.constants.ZDConstants;
import com.elrador.droid.managers.ActivityResultManager;

/**
 * From the files screen's upload menu, a photo picked from the gallery and a newly taken
 * video land in the current folder on the server and show in the list.
 */
public class UploadTest extends AppJobTest {
    @Test
    public void galleryPhotoAndNewVideoLandInTheCurrentFolder() throws Exception {
        Activity files = harness.openTab((TabActivity) harness.signInToTabs(), "filesTab");
        AppHarness.row(files, "Home Media");
        assertNull("no upload above the server's folders", uploadEntry(files));
        AppHarness.clickRow(files, "Home Media");
        AppHarness.clickRow(files, "Photos");

        IntentForResult pick = chooseUpload(files, "Photo from gallery");
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri photo = mediaStoreItem(files, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "IMG_0001.jpg", "image/jpeg");
        File picked = mediaFile(files, photo);
        SampleMedia.photo(picked, java.awt.Color.RED);
        shadowOf(files).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertServed(picked, new File(harness.folder, "Photos/" + picked.getName()));
        AppHarness.row(files, picked.getName());

        // A file picker hands back a content URI too.
        Uri document = mediaStoreItem(files, MediaStore.Files.getContentUri("external"), "notes-2.txt", "text/plain");
        File chosen = mediaFile(files, document);
        chosen.getParentFile().mkdirs();
        Files.write(chosen.toPath(), "picked".getBytes("UTF-8"));
        ActivityResultManager.activityResult(files, ZDConstants.FILE_PICK_REQUEST_CODE, Activity.RESULT_OK, new Intent().setData(document));
        assertServed(chosen, new File(harness.folder, "Photos/" + chosen.getName()));

        IntentForResult capture = chooseUpload(files, "New video");
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        Uri video = mediaStoreItem(files, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "VID_0001.mp4", "video/mp4");
        File taken = mediaFile(files, video);
        SampleMedia.mp4(taken);
        shadowOf(files).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(video));
        assertServed(taken, new File(harness.folder, "Photos/" + taken.getName()));
        AppHarness.row(files, taken.getName());
    }

    /** Opens the files screen's menu, its Upload entry and the given choice; returns what it started. */
    private static IntentForResult chooseUpload(Activity files, String choice) {
        while (shadowOf(files).getNextStartedActivityForResult() != null) {
            // what the app started before (the tabs, from the sign-in screen)
        }
        RoboMenuItem upload = uploadEntry(files);
        assertNotNull("upload entry", upload);
        files.onOptionsItemSelected(upload);
        files.onOptionsItemSelected(((RoboMenu) upload.getSubMenu()).findMenuItem(choice));
        AppHarness.idle();
        IntentForResult started = shadowOf(files).getNextStartedActivityForResult();
        assertNotNull("started for " + choice, started);
        return started;
    }

    private static void assertServed(final File local, final File served) throws Exception {
        AppHarness.waitFor(served + " on the server", () -> served.length() == local.length());
        assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(served.toPath()));
    }

    /** The Upload entry of the screen's options menu, as the system builds it; null when absent. */
    private static RoboMenuItem uploadEntry(Activity files) {
        RoboMenu menu = new RoboMenu(files);
        files.onCreateOptionsMenu(menu);
        files.onPrepareOptionsMenu(menu);
        return menu.findMenuItem("Upload");
    }

    /** A new item of the system's media store, as the gallery or the camera keeps it. */
    private static Uri mediaStoreItem(Activity a, Uri collection, String name, String mimeType) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        return a.getContentResolver().insert(collection, values);
    }

    private static File mediaFile(Activity a, Uri item) {
        Cursor c = a.getContentResolver().query(item, new String[] {MediaStore.MediaColumns.DATA}, null, null, null);
        c.moveToFirst();
        File f = new File(c.getString(0));
        c.close();
        return f;
    }
}
