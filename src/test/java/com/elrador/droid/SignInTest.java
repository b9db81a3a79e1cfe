/*
 * Walks from the launcher through the intro to the sign-in form, recreating the activity in
 * between. It then checks that confirming leads to the tabs.
 */
package com.elrador.droid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;

import org.junit.Test;

import android.app.Activity;

import com.elrador.droid.activities.ZumoTabActivity;

/** Signing in with the stand-in's user leads to the tabs, also when the phone turns meanwhile. */
public class SignInTest extends AppJobTest {
    @Test
    public void signInReachesTheTabs() throws Exception {
        Activity main = harness.launch();
        AppHarness.click(main, "Next");
        main.findViewById(R.id.intro_signin_button).performClick();
        AppHarness.idle();
        // Recreation stands in for a rotation; the fields are typed into the new instance, not the
        // old one.
        final Activity turned = harness.recreate(main);
        AppHarness.type(turned, R.id.signin_email_edit, AppHarness.EMAIL);
        AppHarness.type(turned, R.id.signin_password_edit, AppHarness.PASSWORD);
        turned.findViewById(R.id.signin_confirm_button).performClick();
        // Polls until the recreated activity has started something, and only then follows it.
        AppHarness.waitFor("the tabs", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(turned).peekNextStartedActivity() != null;
            }
        });
        assertTrue(harness.follow(turned) instanceof ZumoTabActivity);
    }
}
