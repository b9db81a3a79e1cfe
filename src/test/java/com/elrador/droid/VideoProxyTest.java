package com.elrador.droid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import android.app.Activity;
import android.app.ListActivity;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.elrador.droid.activities.videos.VideoPlayerActivity;
import com.elrador.proxy.FileProxy;

/**
 * A downloaded video in a format the native player lacks (Flash video) plays in the web
 * player page, which the app's local proxy on 127.0.0.1:9866 serves with the file's proxy address.
 */
public class VideoProxyTest extends AppJobTest {
    @Override
    protected AppHarness newHarness() throws Exception {
        File folder = Files.createTempDirectory("media").toFile();
        SampleMedia.write(folder);
        SampleMedia.write(new File(folder, "Videos/trip.flv"), new byte[] {'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0});
        return new AppHarness(folder);
    }

    @Test
    public void downloadedFlashVideoPlaysThroughTheLocalProxy() throws Exception {
        File flv = new File(harness.folder, "Videos/trip.flv");
        AppHarness.mountStorage();
        Activity tabs = harness.signInToTabs();
        ListActivity videos = (ListActivity) harness.openTab(tabs, "videosTab");
        AppHarness.clickRow(videos, "Videos");
        AppHarness.choose(AppHarness.longPressRow(videos, "trip.flv"), "Download");
        // The downloaded video is played from the Downloaded folder, where it shows once it is in.
        videos.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AppHarness.clickRow(videos, "Downloaded");
        AppHarness.clickRow(videos, "trip.flv");
        final VideoPlayerActivity player = (VideoPlayerActivity) harness.follow(videos);
        AppHarness.waitFor("the web player", () -> player.findViewById(R.id.web_video_view) != null
                && shadowOf((WebView) player.findViewById(R.id.web_video_view)).getLastLoadedUrl() != null);
        String page = shadowOf((WebView) player.findViewById(R.id.web_video_view)).getLastLoadedUrl();
        assertTrue(page, page.startsWith("http://127.0.0.1:9866/video/player?"));
        // What the web view loads: the player page, naming the video's address on the same proxy.
        String html = new String(VideoPlayerTest.fetch(page), "UTF-8");
        Matcher m = Pattern.compile("file=([^\"]+)\"").matcher(html);
        assertTrue(html, m.find());
        String stream = URLDecoder.decode(m.group(1), "UTF-8");
        assertTrue(stream, stream.startsWith("http://localhost:9866/file/?"));
        assertArrayEquals(Files.readAllBytes(flv.toPath()), VideoPlayerTest.fetch(stream));
        // A file outside the app's download and cache folders is not served, even with its date and size.
        try {
            VideoPlayerTest.fetch(FileProxy.getProxyURI(flv).toString());
            fail("served " + flv);
        } catch (FileNotFoundException expected) {
        }
    }
}
