package com.elrador.droid;

import static com.elrador.droid.MusicScreens.playing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elrador.droid.activities.ZumoActivity;
import com.elrador.droid.services.IZumoService;

/**
 * The song player plays a list from the stand-in and moves on to the next
 * song; play/pause, next/previous, seek, shuffle, repeat, album art; the now-playing bar; the
 * playback notification; pause on a call or when the headset is unplugged.
 */
public class SongPlayerTest extends AppJobTest {
    @Override
    protected AppHarness newHarness() throws Exception {
        File folder = Files.createTempDirectory("media").toFile();
        SampleMedia.write(folder);
        // The first album has a cover picture beside its songs.
        SampleMedia.photo(new File(folder, "Music/Artist One/First Album/cover.jpg"), Color.RED);
        return new AppHarness(folder);
    }

    @Before
    public void setUp() throws Exception {
        MusicScreens.mediaPlayer(5000);
    }

    @Test
    public void playerPlaysAnArtistsSongs() throws Exception {
        TabActivity tabs = (TabActivity) harness.signInToTabs();
        Activity artists = MusicScreens.openList(harness, tabs, "Artists");
        Activity player = MusicScreens.play(harness, artists, "Artist One", "Play all");
        IZumoService service = ((ZumoActivity) player).getZumoService();
        assertEquals(Arrays.asList("Morning", "Artist One", "First Album"), playing(player));
        assertEquals("00:05", text(player, R.id.song_player_duration));

        // The song plays to its end and the next one starts.
        AppHarness.idleFor(5500);
        waitForSong(player, "Evening");

        AppHarness.click(player, "Prev");
        waitForSong(player, "Morning");
        AppHarness.click(player, "Next");
        waitForSong(player, "Evening");
        assertTrue(art(player));

        // Pause, seek while paused, play on from there.
        AppHarness.click(player, "Pause");
        waitForPause(player);
        assertEquals(Arrays.asList(), notifications());
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.song_player_progress_bar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        seekBar.setProgress(3000);
        drag.onProgressChanged(seekBar, 3000, true);
        drag.onStopTrackingTouch(seekBar);
        AppHarness.idleFor(1000);
        assertEquals(3000, service.getSongPosition());
        assertEquals("00:03", text(player, R.id.song_player_current_position));
        AppHarness.click(player, "Play");
        waitForSong(player, "Evening");
        assertEquals(Arrays.asList("Now playing :: Evening"), notifications());

        // Shuffle on and off; repeat on: at its end the song starts again.
        AppHarness.click(player, "Shuffle");
        assertTrue(service.isMusicRandom());
        AppHarness.click(player, "Shuffle");
        assertFalse(service.isMusicRandom());
        AppHarness.click(player, "Repeat");
        assertTrue(service.isMusicLooping());
        AppHarness.idleFor(3000);
        waitForSong(player, "Evening");
        assertTrue(service.getSongPosition() < 2000);

        // The now-playing bar on the music screens opens the player.
        Activity home = harness.openTab(tabs, "musicTab");
        AppHarness.waitForText(home, "Evening");
        // A tap on the bar's text lands on the bar, the clickable view around it.
        android.view.View bar = AppHarness.waitForText(home, "Artist One");
        while (!bar.isClickable()) {
            bar = (android.view.View) bar.getParent();
        }
        bar.performClick();
        Activity fromBar = harness.follow(home);
        assertEquals(Arrays.asList("Evening", "Artist One", "First Album"), playing(fromBar));

        // So does the playback notification.
        NotificationManager nm = (NotificationManager) harness.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        Activity fromNotification = harness.start(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(Arrays.asList("Evening", "Artist One", "First Album"), playing(fromNotification));

        // A call rings: the music pauses.
        TelephonyManager phone = (TelephonyManager) harness.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        harness.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        waitForPause(fromNotification);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);

        // Playing again, the headset is unplugged: the music pauses.
        AppHarness.click(fromNotification, "Play");
        waitForSong(fromNotification, "Evening");
        harness.app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        waitForPause(fromNotification);

        // The user leaves the player; playing on no longer drives the closed screen.
        harness.leave(fromNotification);
        service.playMusic();
        AppHarness.waitFor("playing", service::isMusicPlaying);
        AppHarness.idle();
        assertEquals("Play", text(fromNotification, R.id.song_player_play_button));
    }

    /** The album art shows the cover beside the album's songs (red). */
    static boolean art(Activity player) {
        android.graphics.drawable.Drawable d = ((android.widget.ImageView) player.findViewById(R.id.song_player_album_art)).getDrawable();
        if (!(d instanceof android.graphics.drawable.BitmapDrawable)) {
            return false;
        }
        android.graphics.Bitmap b = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        return android.graphics.Color.red(c) > 200 && android.graphics.Color.green(c) < 60;
    }

    static void waitForPause(final Activity player) throws Exception {
        final IZumoService service = ((ZumoActivity) player).getZumoService();
        AppHarness.waitFor("paused", () -> !service.isMusicPlaying()
                && text(player, R.id.song_player_play_button).equals("Play"));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Waits until the player shows the song and the host's media player plays it. */
    static void waitForSong(final Activity player, final String title) throws Exception {
        final IZumoService service = ((ZumoActivity) player).getZumoService();
        AppHarness.waitFor(title + " playing", () -> text(player, R.id.song_player_track_text).equals(title)
                && service.isMusicPlaying() && service.getCurrentSong().getTitle().equals(title)
                && text(player, R.id.song_player_play_button).equals("Pause"));
    }

    /** The tickers of the notifications shown. */
    static java.util.List<String> notifications() {
        NotificationManager nm = (NotificationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        java.util.List<String> out = new java.util.ArrayList<String>();
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            out.add(String.valueOf(n.tickerText));
        }
        return out;
    }
}
