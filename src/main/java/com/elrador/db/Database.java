package com.elrador.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elrador.configuration.DebugSettings;
import com.elrador.configuration.SyncSettings;
import com.elrador.droid.utils.Storage;
import com.elrador.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Database abstraction class, allowing for easy SQL interraction.
 *
 */
public class Database {
    private static final String TAG = Database.class.getSimpleName();
    private static final String DB_NAME = "ZumoDroidDB";
    private SQLiteDatabase mDb;
    private DatabaseHelper mDbHelper;
    private static Database mInstance = null;

    private Context context;

    /**
     * Only the first call creates the instance and later calls are ignored, so the context passed
     * first is kept until closedownDatabase. Creating the instance does not open the file; the
     * first getSQLite call does.
     */
    public static void setupDatabase(Context context) throws SQLException {
        //Ensure that the database has not been setup already
        if (mInstance != null) {
            Log.w(TAG,"The database has already been setup; ignoring repeat setup attempt...");
        } else {
            mInstance = new Database(context);
        }
    }

    /**
     * Clearing the instance lets a later setupDatabase build a fresh one. Until then getInstance
     * returns null, which DBRow's insert, update and delete check for.
     */
    public static void closedownDatabase() {
        if (mInstance != null) {
            mInstance.close();
            mInstance = null;
        }
    }

    public static Database getInstance() throws SQLException {
        return mInstance;
    }

    /**
     * Constructor - takes the context to allow the database to be
     * opened/created
     *
     * @param ctx The Context within which to work
     */
    protected Database(Context ctx) {
        this.context = ctx;
    }

    /**
     * Performs a raw sql query.  Converts objects in arguments to their string representation, since raw queries don't allow you to use more
     * complex types like booleans.
     *
     * @param sql  The sql query string.
     * @param args the query parameters; null entries are skipped
     *
     * @return The cursor from the query.
     */
    public Cursor query(String sql, Object... args) {
        // Tell the SDK to make the "args" a null array if not filled in.
        String[] selectionArgs = (String[])null;

        // Null arguments are dropped and the rest are packed to the front, binding to the ?
        // placeholders in order. For ("a", null, 5) the bound array is {"a", "5"}, so 5 fills the
        // second placeholder.
        if (null != args) {
            selectionArgs = new String[args.length];

            int index = 0;

            for (Object arg : args) {
                if (null != arg) {
                    selectionArgs[index++] = arg.toString();
                }
            }

            // If we had a null in there, we should
            // definitely copy the array and get rid of trailing nulls.
            if (index != args.length) {

                // Trim to the count actually filled, dropping the unused trailing slots.
                String[] temporary = new String[index];

                // Since we always fill at the 0-index, we know that
                // we can copy cleanly.
                for (int i = 0; i < index; ++i) {
                    temporary[i] = selectionArgs[i];
                }

                selectionArgs = temporary;
            }
        }

        // A null array means the query binds no arguments.
        return getSQLite().rawQuery(sql, selectionArgs);
    }


    /**
     * Performs a raw sql query and returns an object of type <T>.
     * The caller is responsible for casting the result to an object of the right type.
     *
     * See {@link #query(String, Object...)} for more information about this API.
     *
     * @param <T>    the class of the return type (used for casting)
     * @param klass  the class of the object to create with the result of this query
     * @param sql    the sql query string
     * @param args   the variadic args used for query parameters
     *
     * @return The object represented by the result of the query, described by a column,
     *         or null if no results exist
     */
    public <T> T getRecord(Class<T> klass, SQL sql, final Object... args) {
        SQL sqlObject = sql;
        return getRecord(klass, sqlObject.getQuery(), args);
    }

    /**
     * Performs a raw sql query and returns an object of type <T>.
     * The caller is responsible for casting the result to an object of the right type.
     *
     * See {@link #query(String, Object...)} for more information about this API.
     *
     * @param <T>    the class of the return type (used for casting)
     * @param klass  the class of the object to create with the result of this query
     * @param sql    the sql query string
     * @param args   the variadic args used for query parameters
     *
     * @return The object represented by the result of the query, described by a column,
     *         or null if no results exist
     */
    @SuppressWarnings("unchecked")
    public <T> T getRecord(Class<T> klass, String sql, final Object... args) {
        // For the boxed types only the first column of the first row is read, and any further rows
        // are ignored.
        Cursor c = query(sql, args);

        if (c == null) {
            return null;
        }

        try {
            // And move to the first item in the cursor set
            if (!c.moveToFirst()) {
                return null;
            }

            //Handle common objects
            if (klass == Short.class)   return (T)Short.valueOf(c.getShort(0));
            if (klass == Integer.class) return (T)Integer.valueOf(c.getInt(0));
            if (klass == Long.class)    return (T)Long.valueOf(c.getLong(0));
            if (klass == String.class)  return (T)c.getString(0);
            // Only a stored value of exactly 1 gives true; 0, 2 or -1 all give false.
            if (klass == Boolean.class) return (T)Boolean.valueOf(c.getInt(0)==1);
            if (klass == Float.class)   return (T)Float.valueOf(c.getFloat(0));
            if (klass == Double.class)  return (T)Double.valueOf(c.getDouble(0));

            //Otherwise, try to create the object
            T obj = klass.newInstance();
            // newInstance needs an accessible no-argument constructor. Without one, the catch
            // blocks below log the failure and null is returned.
            if (obj instanceof DBRow) {
                DBRow object = (DBRow)obj;
                object.initFromDB(c);
            } else {
                // A type that is not a DBRow is still returned, freshly constructed and never
                // filled from the cursor.
                Log.e(TAG,"Not a supported type: "+klass);
            }
            return obj;
        } catch (IllegalAccessException e) {
            Log.e(TAG,"Illegal access exception!",e);
        } catch (InstantiationException e) {
            Log.e(TAG,"Instantiation exception!",e);
        } finally {
            // Closes the cursor on every path, including the early return for an empty result.
            c.close();
        }
        return null;
    }

    /**
     * Performs a raw sql query and returns a list of objects of type <T>.
     *
     * See {@link #query(String, Object...)} for more information about this API.
     *
     * @param <T>    the class of the return type (used for casting)
     * @param klass  the class of the object to create with the result of this query
     * @param sql    the sql query string
     * @param args   the variadic args used for query parameters
     *
     * @return The objects represented by the rows of the query result,
     *         or an empty list if no results exist
     */
    public <T> List<T> getList(Class<T> klass, SQL sql, final Object... args) {
        SQL sqlObject = sql;
        return getList(klass, sqlObject.getQuery(), args);
    }

    /**
     * Performs a raw sql query and returns a list of objects of type <T>.
     *
     * See {@link #query(String, Object...)} for more information about this API.
     *
     * @param <T>    the class of the return type (used for casting)
     * @param klass  the class of the object to create with the result of this query
     * @param sql    the sql query string
     * @param args   the variadic args used for query parameters
     *
     * @return The objects represented by the rows of the query result,
     *         or an empty list if no results exist
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getList(Class<T> klass, String sql, final Object... args) {
        Cursor c = query(sql, args);

        ArrayList<T> arr = new ArrayList<T>();

        try {
            // moveToNext starts from before the first row, so each row is visited once. A row that
            // fails to build is logged and skipped, and rows of an unsupported type are never
            // added, so the list can be shorter than the result set.
            while (c != null && c.moveToNext() && !c.isAfterLast()) {
                try {
                    //Handle common objects
                    if (klass == Short.class)   arr.add((T) Short.valueOf(c.getShort(0)));
                    else if (klass == Integer.class) arr.add((T) Integer.valueOf(c.getInt(0)));
                    else if (klass == Long.class)    arr.add((T) Long.valueOf(c.getLong(0)));
                    else if (klass == String.class)  arr.add((T) c.getString(0));
                    else if (klass == Boolean.class) arr.add((T) Boolean.valueOf(c.getInt(0)==1));
                    else if (klass == Float.class)   arr.add((T) Float.valueOf(c.getFloat(0)));
                    else if (klass == Double.class)  arr.add((T) Double.valueOf(c.getDouble(0)));
                    else {
                        //Otherwise, try to create the object
                        T obj = klass.newInstance();
                        if (obj instanceof DBRow) {
                            DBRow object = (DBRow)obj;
                            object.initFromDB(c);
                            arr.add(obj);
                        } else {
                            Log.e(TAG,"Not a supported type: "+klass);
                        }
                    }
                } catch (IllegalAccessException e) {
                    Log.e(TAG,"Illegal access exception!",e);
                } catch (InstantiationException e) {
                    Log.e(TAG,"Instantiation exception!",e);
                }
            }
        } finally {
            c.close();
        }
        return arr;
    }

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper() {
            super(context, DB_NAME, null, Migration.CURRENT_DATABASE_VERSION);
            if (DebugSettings.shouldExportDatabaseOnLaunch()) {
                // The copy is taken before getWritableDatabase opens the file, so it shows the
                // database as it was before any migration on this launch.
                File dbFile = context.getDatabasePath(DB_NAME);
                if (dbFile.exists()) {
                    try {
                        FileUtils.copyFile(dbFile, new File(Storage.getExternalStorageDirectory(Storage.StorageType.Downloads), DB_NAME+".sdb"));
                    } catch (IOException e) {
                        Log.e(TAG,"Failed to copy database file: "+dbFile);
                    }
                }
            }
        }

        /**
         * Drops everything, clears the sync settings and rebuilds from the base schema up to the
         * current version.
         */
        private void reset(SQLiteDatabase db) {
            for (String macro : Migration.SCHEMA_DROP) {
                db.execSQL(macro);
            }
            SyncSettings.clearSyncSettings();
            onCreate(db);
        }

        /**
         * Creates the base database schema
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.w(TAG, "Creating base schema");
            // The base schema is version MINIMUM_DATABASE_VERSION, so the onUpgrade call that
            // follows applies every entry of SCHEMA_CHANGES from index 0.
            for (String macro : Migration.BASE_SCHEMA) {
                db.execSQL(macro);
            }
            // The base schema corresponds to MINIMUM_DATABASE_VERSION
            onUpgrade(db, Migration.MINIMUM_DATABASE_VERSION, Migration.CURRENT_DATABASE_VERSION);
        }
        /**
         * Migrates the database to newer schema
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            //If it is too old (below MINIMUM_DATABASE_VERSION), we need to reset the local database & sync settings
            if (oldVersion < Migration.MINIMUM_DATABASE_VERSION) {
                Log.w(TAG, "Resetting our database since it is too old (" + oldVersion + ")");
                reset(db);
            }
            //If it is too new, simply reset
            else if (oldVersion > Migration.CURRENT_DATABASE_VERSION) {
                Log.w(TAG, "Resetting our database since it is too new (" + oldVersion + ")");
                reset(db);
            }
            //Apply each change one at a time
            else if (oldVersion < Migration.CURRENT_DATABASE_VERSION){
                Log.w(TAG, "Upgrading our database from "+oldVersion+" to "+newVersion);
                // SCHEMA_CHANGES[i] moves the schema from version 20 + i to 21 + i. Starting from
                // version 23, the loop begins at index 3 and its first step records version 24.
                int i = oldVersion - Migration.MINIMUM_DATABASE_VERSION;
                for ( ; i < Migration.SCHEMA_CHANGES.length; i++) {
                    Migration.SQLChanges changes = Migration.SCHEMA_CHANGES[i];

                    for (String macro : changes.getQueryArray()) {
                        // Empty statements are skipped.
                        if (macro.length() > 0) {
                            try {
                                db.execSQL(macro);
                            } catch (SQLException e) {
                                Log.e(TAG, "Failed to perform migration: " + macro, e);
                                // Rethrowing aborts the upgrade and the open, so a failed step
                                // never gets its version recorded.
                                throw e;
                            }
                        }
                    }

                    //Apply any settings..
                    changes.applySettings();

                    //Apply the actual database change
                    int tmpVersion = i + Migration.MINIMUM_DATABASE_VERSION + 1;
                    // The version row is rewritten after each step, so it names the last step that
                    // completed.
                    db.execSQL("UPDATE version SET version=" + tmpVersion);
                }
                //Complete any final migrations
                // This final write makes the stored version equal CURRENT_DATABASE_VERSION
                // whatever the length of SCHEMA_CHANGES.
                db.execSQL("UPDATE version SET version=" + Migration.CURRENT_DATABASE_VERSION);
            }
        }

        /**
         * Routes a newer stored version to onUpgrade, which resets it.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Synchronized so that concurrent first calls open only one connection. The first call may
     * also create or migrate the schema, so it can be slow.
     */
    public synchronized SQLiteDatabase getSQLite()
            throws SQLException {
        if (mDb == null) {
            mDbHelper = new DatabaseHelper();
            mDb = mDbHelper.getWritableDatabase();

            // Run some extra commands to speed up the database queries
            mDb.execSQL("PRAGMA synchronous = 0;");
        }
        return mDb;
    }

    /**
     * Closes the database
     */
    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }

    /**
     * Deletes the database (useful for development or complete purging)
     * @param context  the context from which the delete is being performed
     */
    public static void delete(Context context) {
        // The instance is closed and cleared before deleting so the file is not held open.
        // Context.deleteDatabase also removes the journal files, while deleteDatabaseFile below
        // removes only the main file.
        Database.closedownDatabase();
        if (context.deleteDatabase(DB_NAME)) {
            Log.i(TAG, DB_NAME+" database successfully deleted.");
        } else {
            Log.i(TAG, "Could not delete "+DB_NAME+" database.");
        }
    }

    public static void deleteDatabaseFile(Context context) {
        Database.closedownDatabase();
        File db = context.getDatabasePath(DB_NAME);
        if (db.delete()) {
            Log.i(TAG,"Successfully deleted database file at: "+db.getAbsolutePath());
        } else {
            Log.i(TAG, "Could not delete database file at: "+db.getAbsolutePath());
        }
    }

}
