/*
 * Pretends to be the edison_att_us product, then plays clip.mp4 twice from the Videos folder. The
 * first play is on a mobile network and must only raise a refusal dialog. The second is on Wi-Fi
 * and must reach VideoPlayerActivity. network swaps the active connection between the two clicks,
 * so the rule is checked at click time.
 */
package com.elrador.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elrador.droid.activities.videos.VideoPlayerActivity;

/**
 * The Wi-Fi rule: on a supported model without video over mobile networks (Atrix 2,
 * edison_att_us), a video is refused on a mobile network and plays once on Wi-Fi.
 */
public class VideoWifiRuleTest extends AppJobTest {
    /**
     * Replaces the active network with a connected one of the given ConnectivityManager type.
     */
    static void network(AppHarness harness, int type) {
        ConnectivityManager cm = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void videoOverMobileNeedsWifiOnThisModel() throws Exception {
        // Set before sign-in so every check the app makes sees this product name.
        ShadowBuild.setProduct("edison_att_us");
        Activity tabs = harness.signInToTabs();
        ListActivity videos = (ListActivity) harness.openTab(tabs, "videosTab");
        AppHarness.clickRow(videos, "Videos");

        network(harness, ConnectivityManager.TYPE_MOBILE);
        AppHarness.clickRow(videos, "clip.mp4");
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(refused.isShowing());
        assertEquals("[Wi-Fi required, This video can only be played over Wi-Fi., OK]",
                AppHarness.texts(refused.getWindow().getDecorView()).toString());
        // The refusal must not start any activity.
        assertNull(shadowOf(videos).getNextStartedActivity());
        // Dismisses the refusal through its single neutral button before the retry.
        refused.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // Only the network type changes; the same row is clicked again.
        network(harness, ConnectivityManager.TYPE_WIFI);
        AppHarness.clickRow(videos, "clip.mp4");
        assertTrue(harness.follow(videos) instanceof VideoPlayerActivity);
    }
}
