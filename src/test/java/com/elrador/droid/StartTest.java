/*
 * Launches the app and waits past the splash for the first intro screen. It then checks that Next
 * reveals both the sign-in and sign-up buttons.
 */
package com.elrador.droid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.app.Activity;

import com.elrador.droid.activities.ZumoMainActivity;

/** The app starts on its launcher, shows the splash, then the intro screens. */
public class StartTest extends AppJobTest {
    @Test
    public void splashThenIntroThenSignInAndSignUp() throws Exception {
        Activity main = harness.launch();
        assertTrue(main instanceof ZumoMainActivity);
        // The intro appears after the splash, not at launch, so this polls rather than asserting
        // at once.
        AppHarness.waitFor("intro screen 1", () -> main.findViewById(R.id.intro_screen_next_button) != null);
        main.findViewById(R.id.intro_screen_next_button).performClick();
        // Lets work posted by the click run before the new buttons are looked up.
        AppHarness.idle();
        assertNotNull(main.findViewById(R.id.intro_signin_button));
        assertNotNull(main.findViewById(R.id.intro_signup_button));
    }
}
