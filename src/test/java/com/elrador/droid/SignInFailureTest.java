package com.elrador.droid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

import android.app.Activity;
import android.content.Intent;

import com.elrador.configuration.BrandSettings;

/**
 * Sign-in failures: with the account domain on a closed port the offline alert, with a wrong
 * password the sign-in failed alert; "forgot password" opens the configured domain's page.
 */
public class SignInFailureTest extends AppJobTest {
    @Test
    public void offlineAndWrongPasswordAlertsThenForgotPasswordPage() throws Exception {
        String domain = "127.0.0.1:" + harness.standIns.accountPort();
        // Binding port 0 and closing at once yields a local port where connections get refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        BrandSettings.setCurrentDomain("127.0.0.1:" + closed.getLocalPort());
        harness.signIn(AppHarness.EMAIL, AppHarness.PASSWORD);
        assertEquals(Arrays.asList("No connection",
                "Home Media cannot reach the network. Check your connection and try again.", "OK"),
                AppHarness.texts(AppHarness.waitForDialog("No connection")));

        BrandSettings.setCurrentDomain(domain);
        Activity main = harness.signIn(AppHarness.EMAIL, "wrong-password");
        assertEquals(Arrays.asList("Sign-in failed", "The email or password is not correct.", "OK"),
                AppHarness.texts(AppHarness.waitForDialog("Sign-in failed")));

        main.findViewById(R.id.signin_forgot_button).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page URL is built from whichever domain is current at click time.
        assertEquals("https://" + domain + "/user/forgot_password", page.getDataString());
    }
}
