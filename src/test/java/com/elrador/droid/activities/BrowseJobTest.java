package com.elrador.droid.activities;

import static com.elrador.droid.AppHarness.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

import android.app.Activity;

import com.elrador.droid.AppJobTest;

/** Browsing the home server's folders and back; the server's online/offline badge. */
public class BrowseJobTest extends AppJobTest {
    @Test
    public void browseFoldersAndBackWithTheServerBadge() throws Exception {
        Activity files = harness.filesTab();
        // rows joins a row's texts with " | "; names keeps only the first text of each row.
        assertEquals(Arrays.asList("Downloaded | »", "Home Media | Online | »"), rows(files));
        open(files, "Home Media");
        waitForText(files, "Documents");
        assertEquals(Arrays.asList("Documents", "Music", "Photos", "Videos"), names(files));
        open(files, "Documents");
        waitForText(files, "notes.txt");
        assertEquals(Arrays.asList("notes.txt", "report.pdf"), names(files));
        back(files);
        waitForText(files, "Music");
        assertEquals(Arrays.asList("Documents", "Music", "Photos", "Videos"), names(files));
        back(files);
        waitForText(files, "Downloaded");
        assertEquals(Arrays.asList("Downloaded", "Home Media"), names(files));

        // The home computer goes off: the badge says so.
        harness.stopStandIns();
        // Refresh is needed for the app to notice the server stopped; the badge does not change by
        // itself.
        menu(files, "Refresh");
        waitForText(files, "Offline");
        assertEquals("Home Media | Offline | »", rows(files).get(1));
    }
}
