/*
 * Downloads notes.txt and waits for the completion notification. It finds the file under
 * Downloaded and deletes it there. Then it asks for beach.jpg's original and checks the started
 * VIEW intent. Both byte comparisons use the harness folder as the reference.
 */
package com.elrador.droid.activities;

import static com.elrador.droid.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.elrador.droid.AppJobTest;

/** Download a file (notification, then under Downloaded), delete the download, a photo's original. */
public class DownloadJobTest extends AppJobTest {
    @Test
    public void downloadThenDeleteTheDownloadThenOpenAPhotosOriginal() throws Exception {
        Activity files = harness.filesTab();
        open(files, "Home Media", "Documents");
        contextMenu(files, "notes.txt", "Download");
        final NotificationManager nm = (NotificationManager) files.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only the first notification with the completion title decides; its text must say one
        // file, otherwise the poll keeps going.
        waitFor("the download's notification", () -> {
            for (Notification n : shadowOf(nm).getAllNotifications()) {
                if ("Home Media :: Download complete".equals(String.valueOf(shadowOf(n).getContentTitle()))) {
                    return "1 file downloaded".equals(String.valueOf(shadowOf(n).getContentText()));
                }
            }
            return false;
        });
        // Two backs leave Documents and Home Media for the top level, where Downloaded is listed.
        back(files);
        back(files);
        open(files, "Downloaded");
        waitForText(files, "notes.txt");
        assertEquals(Arrays.asList("notes.txt"), names(files));

        contextMenu(files, "notes.txt", "Delete download");
        waitFor("the download gone", () -> names(files).isEmpty());
        back(files);

        open(files, "Home Media", "Photos", "Holiday");
        contextMenu(files, "beach.jpg", "Open original");
        // waitForStarted returns the next intent the activity launched, here the viewer for the
        // original.
        Intent view = waitForStarted(files);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        // The intent's data path must point at a local file whose bytes equal the served original.
        assertArrayEquals(Files.readAllBytes(new File(harness.folder, "Photos/Holiday/beach.jpg").toPath()),
                Files.readAllBytes(new File(view.getData().getPath()).toPath()));
    }
}
