/*
 * Sets a product name before each launch and checks that startup shows the unsupported-device
 * alert instead of the intro. Its button then finishes the main activity.
 */
package com.elrador.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import stubs.StandIns;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/** On a model the app does not support, a blocking alert ends the app; nothing else runs. */
public class UnsupportedDeviceTest extends AppJobTest {
    /**
     * Must run before launch, because the device check happens while the app starts.
     */
    @Before
    public void setUp() throws Exception {
        // A model the app knows (DOMINO_PLUS) but does not support.
        ShadowBuild.setProduct("XT531");
    }

    @Test
    public void unsupportedDeviceIsBlocked() throws Exception {
        Activity main = harness.launch();
        // The alert is already shown during launch, so it is read without idling.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no alert on an unsupported device", alert);
        assertTrue(alert.isShowing());
        ShadowAlertDialog shadow = shadowOf(alert);
        assertEquals("Unsupported device", shadow.getTitle().toString());
        assertEquals("This device is not supported. See " + StandIns.HOST + ":" + harness.standIns.accountPort()
                + " for the supported devices.", shadow.getMessage().toString());
        // Blocked: the intro never shows.
        assertNull(main.findViewById(R.id.intro_screen_next_button));

        // Pressing the neutral button both dismisses the alert and finishes the main activity,
        // which the two checks below verify.
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHarness.idle();
        assertFalse(alert.isShowing());
        assertTrue(main.isFinishing());
    }
}
