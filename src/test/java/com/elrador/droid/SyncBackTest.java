package com.elrador.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * A document opened from the files screen in an outside viewer is offered for upload when
 * the viewer changed it, and the changes reach the server; an unchanged one is not offered.
 */
public class SyncBackTest extends AppJobTest {
    @Test
    public void changedFileIsOfferedAndUploadedUnchangedIsNot() throws Exception {
        Activity files = harness.openTab((TabActivity) harness.signInToTabs(), "filesTab");
        AppHarness.clickRow(files, "Home Media");
        AppHarness.clickRow(files, "Documents");
        File served = new File(harness.folder, "Documents/notes.txt");

        // Viewed, not changed: no question.
        IntentForResult view = openInViewer(files, "notes.txt");
        ShadowAlertDialog.reset();
        shadowOf(files).receiveResult(view.intent, Activity.RESULT_CANCELED, null);
        AppHarness.idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The viewer saves an edit to the opened copy.
        view = openInViewer(files, "notes.txt");
        File opened = new File(view.intent.getData().getPath());
        Files.write(opened.toPath(), "Shopping list: bread, milk, eggs\n".getBytes("UTF-8"));
        opened.setLastModified(opened.lastModified() + 5000);
        shadowOf(files).receiveResult(view.intent, Activity.RESULT_CANCELED, null);
        AppHarness.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals("Upload changes", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHarness.waitFor("the edit on the server", () ->
                new String(Files.readAllBytes(served.toPath()), "UTF-8").contains("eggs"));
        assertEquals("Shopping list: bread, milk, eggs\n", new String(Files.readAllBytes(served.toPath()), "UTF-8"));
    }

    /** Taps the file's row and waits for the app to hand the downloaded copy to a viewer. */
    private static IntentForResult openInViewer(final Activity files, String name) throws Exception {
        AppHarness.clickRow(files, name);
        final IntentForResult[] started = new IntentForResult[1];
        AppHarness.waitFor("the viewer for " + name, () -> {
            IntentForResult next = shadowOf(files).getNextStartedActivityForResult();
            if (next != null && Intent.ACTION_VIEW.equals(next.intent.getAction())) {
                started[0] = next;
            }
            return started[0] != null;
        });
        return started[0];
    }
}
