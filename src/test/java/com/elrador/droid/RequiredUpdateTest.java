/*
 * Signs in against a config whose update is required. It checks that the dialog offers only OK,
 * and that OK opens the config's update URL with a view intent and finishes the main screen
 * instead of going on to the tabs.
 */
package com.elrador.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import org.junit.Test;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

/** A required update leaves only the update button, which opens the update and leaves. */
public class RequiredUpdateTest extends AppJobTest {
    @Override
    protected AppHarness newHarness() throws Exception {
        return new AppHarness(AppHarness.sampleFolder(), AppHarness.config("update_type=required",
                "update_version=9.9", "update_url=market://details?id=com.elrador.droid"));
    }

    @Test
    public void requiredUpdateLeavesOnlyTheUpdateButton() throws Exception {
        Activity main = harness.signIn(AppHarness.EMAIL, AppHarness.PASSWORD);
        AlertDialog update = AppHarness.waitForDialog("Update available");
        assertEquals(Arrays.asList("Update available", "A new version of this app is available. Install it now?",
                "OK"), AppHarness.texts(update));
        assertEquals(null, shadowOf(main).peekNextStartedActivity());

        // With a single button, the dialog's OK is the neutral button, not the positive one.
        update.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppHarness.idle();
        Intent market = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.elrador.droid", market.getDataString());
        // No second activity is queued, so the tabs never open.
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        assertTrue(main.isFinishing());
    }
}
