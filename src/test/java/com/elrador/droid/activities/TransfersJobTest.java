package com.elrador.droid.activities;

import static com.elrador.droid.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TabHost;

import com.elrador.api.parcelable.ZumoFile;
import com.elrador.droid.AppHarness;
import stubs.StandIns;

/** Job 11: the transfers list shows progress; cancel, retry, clear and clear completed. */
@RunWith(RobolectricTestRunner.class)
public class TransfersJobTest {
    private AppHarness harness;

    @Before
    public void setUp() throws Exception {
        harness = new AppHarness();
    }

    @After
    public void tearDown() {
        harness.stop();
    }

    @Test
    public void progressCancelRetryClearAndClearCompleted() throws Exception {
        Files.write(new File(harness.folder, "Documents/big.bin").toPath(), new byte[2 * 1024 * 1024]);
        Activity files = harness.filesTab();
        open(files, "Home Media", "Documents");
        StandIns.sendRate = 256 * 1024; // a slow link: the 2 MB file takes 8 s
        contextMenu(files, "big.bin", "Download");
        contextMenu(files, "notes.txt", "Download");
        menu(files, "Transfers");
        final Activity transfers = harness.follow(files);
        waitFor("big.bin's progress", () -> rows(transfers).get(0).matches("big.bin \\| [1-9].* KB of 2.0 MB \\([1-9][0-9]?%\\)"));
        assertEquals("notes.txt", names(transfers).get(1));

        // Cancel drops big.bin; notes.txt then downloads.
        contextMenu(transfers, "big.bin", "Cancel");
        waitFor("notes.txt downloaded", () -> rows(transfers).equals(Arrays.asList("notes.txt | Downloaded")));

        // A file gone from the home computer fails; once it is back, Retry downloads it.
        File pdf = new File(harness.folder, "Documents/report.pdf");
        byte[] data = Files.readAllBytes(pdf.toPath());
        pdf.delete();
        contextMenu(files, "report.pdf", "Download");
        waitFor("report.pdf failed", () -> rows(transfers).get(0).equals("report.pdf | Failed"));
        Files.write(pdf.toPath(), data);
        contextMenu(transfers, "report.pdf", "Retry");
        waitFor("report.pdf downloaded", () -> rows(transfers).equals(
                Arrays.asList("report.pdf | Downloaded", "notes.txt | Downloaded")));

        contextMenu(transfers, "notes.txt", "Clear");
        waitFor("notes.txt cleared", () -> rows(transfers).equals(Arrays.asList("report.pdf | Downloaded")));
        menu(transfers, "Clear completed");
        waitFor("all cleared", () -> rows(transfers).isEmpty());
    }
}
