package com.elrador.droid.activities;

import static com.elrador.droid.AppHarness.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import android.app.Activity;

import com.elrador.droid.AppJobTest;

import stubs.StandIns;

/** The transfers list shows progress; cancel, retry, clear and clear completed. */
public class TransfersJobTest extends AppJobTest {
    @Test
    public void progressCancelRetryClearAndClearCompleted() throws Exception {
        // 2 × 1024 × 1024 zero bytes, shown by the app as 2.0 MB.
        Files.write(new File(harness.folder, "Documents/big.bin").toPath(), new byte[2 * 1024 * 1024]);
        Activity files = harness.filesTab();
        open(files, "Home Media", "Documents");
        // 2097152 bytes at 262144 per second take 8 s, long enough to see progress and cancel
        // mid-download.
        StandIns.sendRate = 256 * 1024; // a slow link: the 2 MB file takes 8 s
        contextMenu(files, "big.bin", "Download");
        contextMenu(files, "notes.txt", "Download");
        menu(files, "Transfers");
        final Activity transfers = harness.follow(files);
        // Requires non-zero KB and a 1–99 % figure, so the download is under way but not finished.
        waitFor("big.bin's progress", () -> rows(transfers).get(0).matches("big.bin \\| [1-9].* KB of 2.0 MB \\([1-9][0-9]?%\\)"));
        assertEquals("notes.txt", names(transfers).get(1));

        // Cancel drops big.bin; notes.txt then downloads.
        contextMenu(transfers, "big.bin", "Cancel");
        // After the cancel only notes.txt remains, and it must have completed.
        waitFor("notes.txt downloaded", () -> rows(transfers).equals(Arrays.asList("notes.txt | Downloaded")));

        // The home computer goes off during a download: it fails; Retry, and it downloads once it is back.
        contextMenu(files, "big.bin", "Download");
        // Wait until bytes are flowing so the server stops mid-download rather than before it.
        waitFor("big.bin running", () -> rows(transfers).get(0).contains("KB of 2.0 MB"));
        harness.stopStandIns();
        waitFor("big.bin failed", () -> rows(transfers).get(0).equals("big.bin | Failed"));
        contextMenu(transfers, "big.bin", "Retry");
        // With the server still down, Retry queues the download instead of failing again.
        waitFor("big.bin queued", () -> rows(transfers).get(0).equals("big.bin | Waiting for Home Media to come online"));
        // Resets the throttle set earlier before the server restarts.
        StandIns.sendRate = 0;
        harness.startStandInsAgain();
        // Refresh lets the app see the server is back, which releases the queued retry.
        menu(files, "Refresh");
        waitFor("big.bin downloaded", () -> rows(transfers).equals(
                Arrays.asList("big.bin | Downloaded", "notes.txt | Downloaded")));

        contextMenu(transfers, "notes.txt", "Clear");
        waitFor("notes.txt cleared", () -> rows(transfers).equals(Arrays.asList("big.bin | Downloaded")));
        // Clear completed removes every finished row, here the last one.
        menu(transfers, "Clear completed");
        waitFor("all cleared", () -> rows(transfers).isEmpty());
    }
}
