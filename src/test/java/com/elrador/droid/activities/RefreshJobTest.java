package com.elrador.droid.activities;

import static com.elrador.droid.AppHarness.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;

import com.elrador.droid.AppJobTest;

/** Refresh reconnects to the home server, reloads the list and says so. */
public class RefreshJobTest extends AppJobTest {
    @Test
    public void refreshReconnectsReloadsAndShowsItsToast() throws Exception {
        Activity files = harness.filesTab();
        harness.stopStandIns();
        menu(files, "Refresh");
        assertEquals("Refreshing Files…", ShadowToast.getTextOfLatestToast());
        waitForText(files, "Offline");

        // The home computer is back: Refresh finds it and the list shows it online again.
        harness.startStandInsAgain();
        menu(files, "Refresh");
        waitForText(files, "Online");
        assertEquals(Arrays.asList("Downloaded | »", "Home Media | Online | »"), rows(files));
    }
}
