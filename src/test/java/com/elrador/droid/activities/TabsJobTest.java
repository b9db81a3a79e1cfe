package com.elrador.droid.activities;

import static com.elrador.droid.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.TabHost;

import com.elrador.droid.AppHarness;

/** Job 9: the tabs and the Home menu item. */
@RunWith(RobolectricTestRunner.class)
public class TabsJobTest {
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
    public void tabsThenHomeFromAnotherScreen() throws Exception {
        TabActivity tabs = (TabActivity) harness.signInToTabs();
        TabHost host = tabs.getTabHost();
        assertEquals("filesTab", host.getCurrentTabTag());
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < 4; i++) {
            host.setCurrentTab(i);
            labels.add(shadowOf(shadowOf(host).getCurrentTabSpec()).getIndicatorLabel());
        }
        assertEquals(Arrays.asList("Files", "Music", "Videos", "Videos & Photos"), labels);

        // Home from the videos screen brings the tabs back, on the Videos tab.
        Activity videos = harness.openTab(tabs, "videosTab");
        menu(videos, "Home");
        TabActivity home = (TabActivity) harness.follow(videos);
        assertEquals("videosTab", home.getTabHost().getCurrentTabTag());
    }
}
