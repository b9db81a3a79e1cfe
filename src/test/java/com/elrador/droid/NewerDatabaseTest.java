package com.elrador.droid;

import com.elrador.db.Migration;

/** A database left by a newer version is reset when the app starts, and the app goes on. */
public class NewerDatabaseTest extends DatabaseUpgradeTest {
    @Override
    protected int storedVersion() {
        return Migration.CURRENT_DATABASE_VERSION + 1;
    }
}
