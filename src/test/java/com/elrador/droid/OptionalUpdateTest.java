/*
 * Starts the app with an account service config that offers a minor update to version 9.9, then
 * signs in. It checks that the update dialog holds back the next screen until Cancel is pressed,
 * and that the tabs open after that.
 */
package com.elrador.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

import android.app.Activity;
import android.app.AlertDialog;

import com.elrador.droid.activities.ZumoTabActivity;

/** An optional update offered by the account service asks; Cancel goes on to the tabs. */
public class OptionalUpdateTest extends AppJobTest {
    @Override
    protected AppHarness newHarness() throws Exception {
        return new AppHarness(AppHarness.sampleFolder(), AppHarness.config("update_type=minor",
                "update_version=9.9", "update_url=market://details?id=com.elrador.droid"));
    }

    @Test
    public void optionalUpdateAsksThenCancelGoesToTheTabs() throws Exception {
        final Activity main = harness.signIn(AppHarness.EMAIL, AppHarness.PASSWORD);
        AlertDialog ask = AppHarness.waitForDialog("Update available");
        assertEquals(Arrays.asList("Update available", "A new version of this app is available. Install it now?",
                "OK", "Cancel"), AppHarness.texts(ask));
        // While the dialog is up, no activity has been started yet.
        assertEquals(null, shadowOf(main).peekNextStartedActivity());

        // The negative button is the Cancel listed last among the dialog's texts.
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHarness.waitFor("the tabs", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        // The activity started after Cancel is the tabs screen.
        assertTrue(harness.follow(main) instanceof ZumoTabActivity);
    }
}
