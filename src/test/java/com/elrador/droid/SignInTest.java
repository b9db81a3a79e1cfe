package com.elrador.droid;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import android.app.Activity;

import com.elrador.droid.activities.ZumoTabActivity;

/** Job 2: signing in with the stand-in's user leads to the tabs. */
public class SignInTest extends AppJobTest {
    @Test
    public void signInReachesTheTabs() throws Exception {
        Activity tabs = harness.signInToTabs();
        assertTrue(tabs instanceof ZumoTabActivity);
    }
}
