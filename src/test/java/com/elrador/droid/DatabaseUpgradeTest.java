package com.elrador.droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.app.TabActivity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elrador.db.Migration;

/**
 * A database left by an older version (schema 20, the oldest the app upgrades) is
 * upgraded when the app starts, and the app goes on to its files screen.
 */
public class DatabaseUpgradeTest extends AppJobTest {
    /** The oldest, so every step runs; any of 20..28 passes the same way. */
    private static final int OLD_VERSION = Migration.MINIMUM_DATABASE_VERSION;

    private File dbFile;

    @Override
    protected AppHarness newHarness() throws Exception {
        // What the older version left in the app's database path: its schema at that version.
        dbFile = RuntimeEnvironment.getApplication().getDatabasePath("ZumoDroidDB");
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        for (String sql : Migration.BASE_SCHEMA) {
            db.execSQL(sql);
        }
        for (int i = 0; i < OLD_VERSION - Migration.MINIMUM_DATABASE_VERSION; i++) {
            for (String sql : Migration.SCHEMA_CHANGES[i].getQueryArray()) {
                db.execSQL(sql);
            }
        }
        db.setVersion(storedVersion());
        db.close();
        return new AppHarness();
    }

    /** The version the stored database claims. */
    protected int storedVersion() {
        return OLD_VERSION;
    }

    @Test
    public void oldDatabaseIsUpgradedAndTheAppStarts() throws Exception {
        Activity files = harness.openTab((TabActivity) harness.signInToTabs(), "filesTab");
        AppHarness.row(files, "Home Media");

        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(Migration.CURRENT_DATABASE_VERSION, db.getVersion());
            // the last step's column, in the row of the signed-in user's server
            Cursor c = db.rawQuery("SELECT drive_name, deleted FROM local_servers", null);
            assertTrue(c.moveToFirst());
            assertEquals("Home Media", c.getString(0));
            c.close();
        } finally {
            db.close();
        }
    }
}
