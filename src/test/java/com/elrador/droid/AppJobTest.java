package com.elrador.droid;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A test of the app's jobs: each test runs on a fresh harness, stopped after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppJobTest {
    protected AppHarness harness;

    /** The harness each test runs on; a test that needs other media or settings overrides this. */
    protected AppHarness newHarness() throws Exception {
        return new AppHarness();
    }

    @Before
    public void startHarness() throws Exception {
        harness = newHarness();
    }

    @After
    public void stopHarness() {
        if (harness != null) {
            harness.stop();
        }
    }
}
