/*
 * Downloads one document and one photo, then opens the Downloaded folder's Filter dialog. Every
 * type must start shown. Turning photos off must leave only the document. The dialog's list rows
 * are read as "label=checked" strings so order and state are checked in one comparison.
 */
package com.elrador.droid.activities;

import static com.elrador.droid.AppHarness.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;

import com.elrador.droid.AppJobTest;

/** The Downloaded folder filtered by type. */
public class DownloadedFilterJobTest extends AppJobTest {
    @Test
    public void filterTheDownloadedFolderByType() throws Exception {
        Activity files = harness.filesTab();
        open(files, "Home Media", "Documents");
        contextMenu(files, "notes.txt", "Download");
        back(files);
        open(files, "Photos", "Holiday");
        contextMenu(files, "beach.jpg", "Download");
        back(files);
        back(files);
        back(files);
        open(files, "Downloaded");
        // Downloaded lists by name, so beach.jpg comes before notes.txt whatever order the
        // downloads finished in.
        waitFor("both downloads", () -> names(files).equals(Arrays.asList("beach.jpg", "notes.txt")));

        menu(files, "Filter");
        AlertDialog filter = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = filter.getListView();
        List<String> shown = new ArrayList<String>();
        for (int i = 0; i < options.getCount(); i++) {
            shown.add(options.getItemAtPosition(i) + "=" + options.isItemChecked(i));
        }
        assertEquals(Arrays.asList("Show documents=true", "Show music=true", "Show videos=true",
                "Show photos=true", "Show other files=true"), shown);
        // Position 3 is "Show photos" in the order asserted above; the click toggles it off.
        options.performItemClick(null, 3, 3); // Show photos: off
        filter.dismiss();
        // Running pending work after dismissing lets the list reload with the new filter.
        idle();
        waitFor("only the document", () -> names(files).equals(Arrays.asList("notes.txt")));
    }
}
