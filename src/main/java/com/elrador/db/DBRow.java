package com.elrador.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.elrador.constants.internal.ZumoContentValues.Keys;

/**
 * Base class for one table row. A row counts as new until insert or initFromDB marks it as
 * existing, and from then on save() updates instead of inserting.
 */
public abstract class DBRow {
    private final static String TAG = DBRow.class.getSimpleName();
    private long id = NO_ID;
    public static final long NO_ID = -1;
    protected boolean existingRecord = false;

    // Placeholder value for the id column when saving records that should have no server
    // associated with them.
    public static final String NULL_SERVER_ID = "";

    // Default ID to use for ids of columns that are allowed to be customer-specified.
    public static final String DEFAULT_SERVER_ID = "";

    protected void setId(long id) {
        this.id = id;
    }
    public long getId() {
        return id;
    }

    protected DBRow() {
    }

    /**
     * Returns SQL to determine which record this object represents in the database.
     * <p/>
     * The default implementation selects the record by its id. The subclasses can override
     * this method to check other fields.
     */
    public String getDefaultWhereClause() {
        // The column name here must stay equal to Keys.INTERNAL_ID. A row that was never inserted
        // gives "id=-1".
        return "id=" + getId();
    }

    public void insert() {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot insert table into non-existent database.");
            return;
        }

        ContentValues toInsert = getValues();

        // Leave the id empty so the database assigns one.
        toInsert.putNull(Keys.INTERNAL_ID);

        // SQLiteDatabase.insert returns -1 on failure, and then the id stays NO_ID.
        long result = db.getSQLite().insert(getTableName(), null, toInsert);
        if (getId() == NO_ID && result >= 0) {
            setId(result);
        }
        if (result >= 0) {
            existingRecord = true;
        }
    }

    public void update() {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot update table in non-existent database.");
            return;
        }
        int result = db.getSQLite().update(getTableName(), getValues(),
                getDefaultWhereClause(), null);
        // Zero affected rows is only logged, never thrown, and delete below does the same.
        if (result == 0) {
            Log.e(TAG, "Error updating row: "+this+" for table: "+getTableName());
        }
    }

    public void delete() {
        Database db = Database.getInstance();
        if (db == null) {
            Log.w(TAG, "Cannot delete table from non-existent database.");
            return;
        }
        int result = db.getSQLite().delete(getTableName(), getDefaultWhereClause(), null);
        if (result == 0) {
            Log.e(TAG, "Error deleting row: "+this+" for table: "+getTableName());
        }
    }

    public boolean isNewRecord() {
        return !existingRecord;
    }

    public void save() {
        if (!existingRecord)
            insert();
        else
            update();
    }

    public abstract ContentValues getValues();

    public abstract String getTableName();

    protected abstract void initFromCursor(Cursor c);

    public void initFromDB(Cursor c) {
        // The row is marked existing before the subclass reads the cursor.
        existingRecord = true;
        initFromCursor(c);
    }

    public String toString() {
        return getClass().getSimpleName()+" id="+getId();
    }

    /**
     * Only the id is hashed, so the hash changes when insert assigns one. A row put into a
     * hash-based collection before insert will not be found there afterwards.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    /**
     * Rows of the same class compare by id alone, so two unsaved rows are equal because both hold
     * NO_ID.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DBRow other = (DBRow) obj;
        return (id == other.id);
    }
}
