/*
 * Checks the Files tab's download-selection mode in two passes over Documents. The first pass
 * checks one row and cancels, so the footer and the row's checkbox hide. The second pass re-enters
 * the mode, checks two rows and downloads them. The test then expects both names under Downloaded.
 * checkBox and find locate a row's checkbox by walking its view tree.
 */
package com.elrador.droid.activities;

import static com.elrador.droid.AppHarness.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.elrador.droid.AppHarness;
import com.elrador.droid.AppJobTest;
import com.elrador.droid.R;

/** Download-selection mode: rows checked, Download starts them all, Cancel leaves the mode. */
public class DownloadSelectionJobTest extends AppJobTest {
    @Test
    public void checkSeveralThenDownloadThemAllAndCancelLeavesTheMode() throws Exception {
        Activity files = harness.filesTab();
        View footer = files.findViewById(R.id.list_download_list_footer);
        open(files, "Home Media", "Documents");

        // The Download menu item enters the mode, which shows the footer with Cancel and Download.
        menu(files, "Download");
        assertEquals(View.VISIBLE, footer.getVisibility());
        // In this mode a row click toggles its checkbox instead of opening the file.
        clickRow(files, "notes.txt");
        assertTrue(checkBox(files, "notes.txt").isChecked());
        click(files, "Cancel");
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals(View.GONE, checkBox(files, "notes.txt").getVisibility());

        menu(files, "Download");
        // Re-entering the mode after Cancel must start with nothing checked.
        assertFalse(checkBox(files, "notes.txt").isChecked());
        clickRow(files, "notes.txt");
        clickRow(files, "report.pdf");
        assertTrue(checkBox(files, "report.pdf").isChecked());
        click(files, "Download");
        // Starting the downloads also leaves the mode.
        assertEquals(View.GONE, footer.getVisibility());
        back(files);
        back(files);
        open(files, "Downloaded");
        waitFor("both downloads", () -> names(files).equals(Arrays.asList("notes.txt", "report.pdf")));
    }

    /**
     * The 100 ms idle lets pending UI work settle before the row's views are read.
     */
    private static CheckBox checkBox(Activity a, String row) throws Exception {
        idleFor(100);
        return find((ViewGroup) AppHarness.row(a, row));
    }

    /**
     * Depth-first search for the first CheckBox in g; returns null if none.
     */
    private static CheckBox find(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            View c = g.getChildAt(i);
            CheckBox found = c instanceof CheckBox ? (CheckBox) c : c instanceof ViewGroup ? find((ViewGroup) c) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
