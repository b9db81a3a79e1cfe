package com.elrador.droid.activities;

import static com.elrador.droid.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import android.app.Activity;
import android.app.TabActivity;
import android.widget.TabHost;

import com.elrador.droid.AppJobTest;

/** The tabs and the Home menu item. */
public class TabsJobTest extends AppJobTest {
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

        // And from the videos & photos screen, on its own tab.
        Activity combined = harness.openTab(home, "combinedAggrTab");
        menu(combined, "Home");
        assertEquals("combinedAggrTab", ((TabActivity) harness.follow(combined)).getTabHost().getCurrentTabTag());
    }
}
