package com.elrador.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;

import android.app.Activity;

import com.elrador.droid.activities.ZumoTabActivity;

/**
 * A sign-up the server refuses shows its message; a new user reaches the welcome (last
 * step) screen. There, Next explains that no home server is found; once the home server is
 * set up for the account, the app goes on to the tabs.
 */
public class SignUpTest extends AppJobTest {
    private static final String NEW_EMAIL = "new.user@example.com";

    /** From the launcher: intro, sign-up form filled in and confirmed. */
    private Activity signUp(String email, String password, String again) throws Exception {
        final Activity main = harness.launch();
        AppHarness.waitFor("intro", new Callable<Boolean>() {
            public Boolean call() {
                return main.findViewById(R.id.intro_screen_next_button) != null;
            }
        });
        main.findViewById(R.id.intro_screen_next_button).performClick();
        AppHarness.idle();
        main.findViewById(R.id.intro_signup_button).performClick();
        AppHarness.idle();
        AppHarness.type(main, R.id.signup_name_edit, "New User");
        AppHarness.type(main, R.id.signup_email_edit, email);
        AppHarness.type(main, R.id.signup_password_edit, password);
        AppHarness.type(main, R.id.signup_reenter_password_edit, again);
        main.findViewById(R.id.signup_confirm_button).performClick();
        AppHarness.idle();
        return main;
    }

    @Test
    public void refusedSignUpsThenWelcomeThenTabsOnceTheHomeServerIsSetUp() throws Exception {
        signUp(NEW_EMAIL, "secret12", "secret21");
        assertEquals(Arrays.asList("Sign-up failed", "Passwords do not match", "OK"),
                AppHarness.texts(AppHarness.waitForDialog("Sign-up failed")));

        signUp(AppHarness.EMAIL, "secret12", "secret12");
        assertEquals(Arrays.asList("Sign-up failed", "That email address is already taken", "OK"),
                AppHarness.texts(AppHarness.waitForDialog("Sign-up failed")));

        Activity welcome = signUp(NEW_EMAIL, "secret12", "secret12");
        AppHarness.waitForText(welcome, "To finish, install the Home Media server on your home computer from 127.0.0.1:"
                + harness.standIns.accountPort() + " and sign in there with the same account. Then tap Next.");
        AppHarness.click(welcome, "Next");
        assertEquals(Arrays.asList("Home Media server not found", "No Home Media server is running for this account yet."
                + " Install it on your home computer and sign in there, then try again.", "OK"),
                AppHarness.texts(AppHarness.waitForDialog("Home Media server not found")));
        assertEquals(null, shadowOf(welcome).peekNextStartedActivity());

        // The home server tells the waiting app on the push channel; the last step goes on.
        harness.standIns.setUpHomeServer(NEW_EMAIL);
        AppHarness.waitFor("the tabs", () -> shadowOf(welcome).peekNextStartedActivity() != null);
        Activity tabs = harness.follow(welcome);
        assertTrue(tabs instanceof ZumoTabActivity);
        AppHarness.waitForText(harness.openTab(tabs, "filesTab"), "Online");
    }
}
