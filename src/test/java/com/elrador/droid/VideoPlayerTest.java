/*
 * Drives the Videos tab through the harness to play clip.mp4 twice, checking the first stream
 * against the served file and the resume question on the second play. videosFolder and play chain
 * the navigation. videoOf polls until the player's VideoView has a URI, so every read after a play
 * goes through it. fetch reads a whole URL into memory; VideoProxyTest reuses it. The bytes of
 * Videos/clip.mp4 in the harness folder are the reference for what the stream must deliver.
 */
package com.elrador.droid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVideoView;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.VideoView;

import com.elrador.droid.activities.videos.VideoPlayerActivity;

/**
 * A video plays from the Videos tab: an MP4 streams from the home server in the native
 * player (on a mobile network, which this model allows), and a second play asks to resume where the
 * first stopped.
 */
public class VideoPlayerTest extends AppJobTest {
    /**
     * Returns the full response body of url. An error response surfaces as the exception
     * openStream throws, which is how VideoProxyTest expects FileNotFoundException for a refused
     * file.
     */
    static byte[] fetch(String url) throws Exception {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /** Opens the Videos tab's server folder "Videos". */
    ListActivity videosFolder() throws Exception {
        // Signs in and opens the videos tab; the click on "Videos" leaves the list inside that
        // server folder.
        Activity tabs = harness.signInToTabs();
        ListActivity videos = (ListActivity) harness.openTab(tabs, "videosTab");
        AppHarness.clickRow(videos, "Videos");
        return videos;
    }

    /**
     * The cast fails with ClassCastException if the click started anything other than the video
     * player.
     */
    VideoPlayerActivity play(ListActivity videos, String name) throws Exception {
        AppHarness.clickRow(videos, name);
        return (VideoPlayerActivity) harness.follow(videos);
    }

    static ShadowVideoView videoOf(final Activity player) throws Exception {
        // Both checks are needed: the view may not exist yet, and a shadow with no URI means the
        // player has not been handed a stream, so callers never read a null address.
        AppHarness.waitFor("the video view", () -> player.findViewById(R.id.native_video_view) != null
                && shadowOf((VideoView) player.findViewById(R.id.native_video_view)).getVideoURIString() != null);
        return shadowOf((VideoView) player.findViewById(R.id.native_video_view));
    }

    @Test
    public void streamsFromTheServerAndAsksToResume() throws Exception {
        ListActivity videos = videosFolder();
        ConnectivityManager cm = (ConnectivityManager) harness.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Set before the first play so the player sees a connected TYPE_MOBILE network when it
        // decides how to stream.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        VideoPlayerActivity player = play(videos, "clip.mp4");
        ShadowVideoView video = videoOf(player);
        String stream = video.getVideoURIString();
        // The stream must come from a loopback address, on whatever port was chosen.
        assertTrue(stream, stream.startsWith("http://127.0.0.1:"));
        assertArrayEquals(Files.readAllBytes(new File(harness.folder, "Videos/clip.mp4").toPath()), fetch(stream));
        // START means start() was called on the view, not just a URI set.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // The media lasts ten minutes (the player's part); the user goes to 2:05 and leaves.
        video.setDuration(600000);
        ((VideoView) player.findViewById(R.id.native_video_view)).seekTo(125000);
        // 125000 ms is 2 min 5 s, which is why the second play must offer "Resume from 2:05".
        harness.leave(player);

        player = play(videos, "clip.mp4");
        final VideoPlayerActivity second = player;
        // Checking the owner skips any dialog left over from the first player.
        AppHarness.waitFor("the resume question", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().getOwnerActivity() == second);
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("[Resume playing?, Resume from 2:05, Start from the beginning]",
                AppHarness.texts(question.getWindow().getDecorView()).toString());
        AppHarness.choose(question, "Resume from 2:05");
        video = videoOf(player);
        // timestamp and signature parameters may change between plays, so both are stripped, with
        // a trailing &, before comparing; "a?x=1&timestamp=9&signature=ab" becomes "a?x=1&".
        assertEquals(stream.replaceAll("timestamp=\\d+&?|signature=[0-9a-f]+&?", ""),
                video.getVideoURIString().replaceAll("timestamp=\\d+&?|signature=[0-9a-f]+&?", ""));
        // The chosen resume point must have been applied as a seek on the new view.
        assertEquals(125000, ((VideoView) player.findViewById(R.id.native_video_view)).getCurrentPosition());
    }
}
