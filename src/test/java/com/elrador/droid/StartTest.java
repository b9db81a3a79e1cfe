package com.elrador.droid;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import com.elrador.droid.activities.ZumoMainActivity;

/** Job 1: the app starts on its launcher, shows the splash, then the intro screens. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
    public void splashThenIntroThenSignInAndSignUp() throws Exception {
        Activity main = harness.launch();
        assertTrue(main instanceof ZumoMainActivity);
        AppHarness.waitFor("intro screen 1", () -> main.findViewById(R.id.intro_screen_next_button) != null);
        main.findViewById(R.id.intro_screen_next_button).performClick();
        AppHarness.idle();
        assertNotNull(main.findViewById(R.id.intro_signin_button));
        assertNotNull(main.findViewById(R.id.intro_signup_button));
    }
}
