/*
 * Checks under Robolectric that a sync timestamp saved through Settings is still there after
 * Settings.init runs again, and that clearing the Music category's sync keys leaves the playlist
 * keys alone.
 */
package com.elrador.configuration;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.elrador.constants.FileCategory;

import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsTest {
    @Test
    public void valuesSurviveAReinit() {
        Settings.init(RuntimeEnvironment.getApplication());
        SyncSettings.setMusicLastSynced("srv", 1234L);
        // The value is saved before the second init, so the read below has to come from the saved
        // prefs.
        Settings.savePrefs();

        Settings.init(RuntimeEnvironment.getApplication());

        assertEquals(1234L, SyncSettings.getMusicLastSynced("srv"));
    }

    /** Migration clears media and collection keys apart: clearing Music media keeps playlists. */
    @Test
    public void clearingMediaKeepsCollectionKeys() {
        Settings.init(RuntimeEnvironment.getApplication());
        SyncSettings.setMusicLastSynced("srv", 5L);
        SyncSettings.setPlaylistLastSynced("srv", 7L);

        SyncSettings.clearSyncSettings(EnumSet.of(FileCategory.Music), null);

        // Zero is what the getter returns once the Music key is cleared, and 7 shows that the
        // playlist key survived.
        assertEquals(0L, SyncSettings.getMusicLastSynced("srv"));
        assertEquals(7L, SyncSettings.getPlaylistLastSynced("srv"));
    }
}
