package com.elrador.droid;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

import com.elrador.droid.activities.ZumoTabActivity;

/** Job 2: signing in with the stand-in's user leads to the tabs. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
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
    public void signInReachesTheTabs() throws Exception {
        Activity tabs = harness.signInToTabs();
        assertTrue(tabs instanceof ZumoTabActivity);
        System.out.println(AppHarness.texts(tabs.getWindow().getDecorView()));
    }
}
