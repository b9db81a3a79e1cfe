package com.elrador.droid;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.widget.ListView;

/**
 * Test helper for the music screens: the host's media player, the player screen's texts, the
 * All/Downloaded filter, the rows of a music list and the downloaded copies of served files.
 */
public class MusicScreens {
    /**
     * The host's media player: it plays what the app's local proxy (127.0.0.1:9866) streams or a
     * cached file, each for the given time; it knows no other source.
     */
    public static void mediaPlayer(final int millis) {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return streams(name(source)) ? new ShadowMediaPlayer.MediaInfo(millis, 0) : null;
            }
        });
    }

    /** An MP3 (ID3 tag first) comes from the app's proxy or from a cached file. */
    static boolean streams(String uri) {
        try {
            java.io.InputStream in = uri.startsWith("http://localhost:9866/")
                    || uri.startsWith("http://127.0.0.1:9866/")
                    ? new java.net.URL(uri).openStream() : new java.io.FileInputStream(uri);
            try {
                byte[] head = new byte[3];
                return in.read(head) == 3 && new String(head, "ISO-8859-1").equals("ID3");
            } finally {
                in.close();
            }
        } catch (java.io.IOException e) {
            return false;
        }
    }

    /** The served file of SampleMedia.SONGS[i]. */
    public static java.io.File song(AppHarness harness, int i) {
        return new java.io.File(harness.folder, "Music/" + SampleMedia.SONGS[i][0]);
    }

    /** Opens the music tab and, from its home screen, the list a row leads to. */
    public static Activity openList(AppHarness harness, Activity tabs, String row) throws Exception {
        Activity music = harness.openTab(tabs, "musicTab");
        AppHarness.clickRow(music, row);
        return harness.follow(music);
    }

    /** Title, artist and album on the song player. */
    public static List<String> playing(Activity player) {
        List<String> out = new ArrayList<String>();
        for (int id : new int[] {R.id.song_player_track_text, R.id.song_player_artist_text,
                R.id.song_player_album_text}) {
            out.add(((android.widget.TextView) player.findViewById(id)).getText().toString());
        }
        return out;
    }

    /** Picks a row's menu item that starts the player and returns the player once it plays. */
    public static Activity play(AppHarness harness, Activity list, String row, String item) throws Exception {
        AppHarness.contextMenu(list, row, item);
        return playerOf(harness, list);
    }

    public static Activity playerOf(AppHarness harness, Activity from) throws Exception {
        final Activity player = harness.follow(from);
        AppHarness.waitFor("the song player to play", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                return ((android.widget.TextView) player.findViewById(R.id.song_player_play_button))
                        .getText().toString().equals("Pause");
            }
        });
        return player;
    }

    /** Turns the list's All/Downloaded filter. */
    public static void downloaded(Activity a, boolean on) {
        ((android.widget.RadioButton) a.findViewById(on ? R.id.music_download_filter_downloaded_songs_button
                : R.id.music_download_filter_all_songs_button)).performClick();
        AppHarness.idle();
    }

    /** Waits until the list's rows (other than the filter header) are these texts. */
    public static void waitForRows(final Activity a, final List<String> expected) throws Exception {
        try {
            AppHarness.waitFor("rows " + expected, new java.util.concurrent.Callable<Boolean>() {
                public Boolean call() {
                    return rows(a).equals(expected);
                }
            });
        } catch (AssertionError e) {
            org.junit.Assert.assertEquals(expected, rows(a));
        }
    }

    static String name(DataSource source) {
        try {
            java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(source);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The app's downloaded copies of a served file (same name and size), wherever it keeps them. */
    public static List<java.io.File> copies(java.io.File served) {
        List<java.io.File> out = new ArrayList<java.io.File>();
        find(android.os.Environment.getExternalStorageDirectory().getParentFile(), served, out);
        return out;
    }

    private static void find(java.io.File dir, java.io.File served, List<java.io.File> out) {
        java.io.File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isDirectory()) {
                find(files[i], served, out);
            } else if (files[i].getName().equals(served.getName()) && files[i].length() == served.length()
                    && !files[i].equals(served)) {
                out.add(files[i]);
            }
        }
    }

    /**
     * Picks the row's Download and waits until the transfer list holds one more finished transfer
     * and each served file has its downloaded copy.
     */
    public static void download(final Activity list, String row, final java.io.File... served) throws Exception {
        final int before = finished(list);
        AppHarness.contextMenu(list, row, "Download");
        waitForCopies(true, served);
        AppHarness.waitFor("the download to finish", new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() throws Exception {
                return finished(list) > before;
            }
        });
    }

    private static int finished(Activity a) throws Exception {
        return ((com.elrador.droid.activities.ZumoListActivity) a).getZumoService().getTransferItems(true).size();
    }

    /** Waits until each served file has (or, with false, has no) downloaded copy. */
    public static void waitForCopies(final boolean present, final java.io.File... served) throws Exception {
        AppHarness.waitFor("downloads " + present, new java.util.concurrent.Callable<Boolean>() {
            public Boolean call() {
                for (java.io.File f : served) {
                    if (copies(f).isEmpty() == present) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** The visible texts of the activity's list rows, without the filter header and arrows. */
    public static List<String> rows(Activity a) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        List<String> out = new ArrayList<String>();
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            for (String t : AppHarness.texts(list.getChildAt(i))) {
                if (!t.equals("\u00bb")) {
                    out.add(t);
                }
            }
        }
        return out;
    }
}
