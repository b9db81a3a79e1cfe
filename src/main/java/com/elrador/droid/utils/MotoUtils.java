/*
 * Reads two vendor-specific device features without a compile-time dependency on them. One is an
 * alternate external storage directory, found by reflection on a vendor environment class. The
 * other is a data saver flag, read from a vendor settings content provider. Where the vendor
 * pieces are absent, callers get a neutral result: null for the directory, and the debug default
 * for data saver when the query yields no row.
 */
package com.elrador.droid.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import com.elrador.configuration.DebugSettings;

import java.io.File;
import java.lang.reflect.Method;

public class MotoUtils
{
    protected static final String TAG = MotoUtils.class.getSimpleName();

    public static final String DATA_SAVER_BROADCAST = "com.motorola.android.datamanager.DATA_SAVER_MODE_CHANGE";
    public static final String EXTRA_DATA_SAVER_STATUS_KEY = "dsm";

    private static final String MOTO_ENVIRONMENT_CLASS = "android.os.MotoEnvironment";

    private static final Uri MOTOROLA_SETTINGS_CONTENT_URI = Uri.parse("content://com.motorola.android.providers.settings/settings");

    private static final String MOTOROLA_SETTINGS_COL_ID = "_id";
    private static final String MOTOROLA_SETTINGS_COL_NAME = "name";
    private static final String MOTOROLA_SETTINGS_COL_VALUE = "value";

    private static final String DSM_SETTING_NAME = "data_saver_mode";
    private static final String WHERE_DSM_SETTING =
            MOTOROLA_SETTINGS_COL_NAME + " == '" + DSM_SETTING_NAME + "'";

    /**
     * Returns a directory only if the class exists, its state method reports mounted, and the
     * directory method returns non-null. Any reflection or invocation failure is swallowed and
     * yields null. Both methods are invoked with a null receiver, so they must be static.
     */
    public static File getExternalAltStorageDirectory() {
        try {
            Class<?> motoEnvClass = Class.forName(MOTO_ENVIRONMENT_CLASS);
            Method getExternalAltStorageStateMethod = motoEnvClass.getMethod("getExternalAltStorageState");

            if (getExternalAltStorageStateMethod == null) {
                return null;
            }

            String mediaState = (String)getExternalAltStorageStateMethod.invoke(null);
            if (!Environment.MEDIA_MOUNTED.equals(mediaState)) {
                return null;
            }

            Method getExternalAltStorageDirectoryMethod = motoEnvClass.getMethod("getExternalAltStorageDirectory");

            if (getExternalAltStorageDirectoryMethod != null) {
                Object retVal = getExternalAltStorageDirectoryMethod.invoke(null);

                if (retVal != null) {
                    return (File) retVal;
                }
            }
        }
        catch (Exception e) {
            // Ignore
            // These errors can come up on non-Moto devices
        }
        return null;
    }

    public static boolean isDataSaverOn(Context context) {
        // Example: with the debug flag false and a stored value of 1, the result is true. With no
        // row or a null cursor, the debug flag is returned unchanged. Any stored value other than
        // 1 means off.
        boolean disableVideoOverMobile = DebugSettings.forceDataSaverMode();

        // A data saver setting stored on the device overrides the debug default.
        ContentResolver resolver = context.getContentResolver();

        Cursor c = resolver.query(MOTOROLA_SETTINGS_CONTENT_URI,
                null,
                WHERE_DSM_SETTING,
                null,
                MOTOROLA_SETTINGS_COL_ID);

        if (c != null)
        {
            // Only the first row, ordered by id, is read.
            if (c.moveToFirst()) {
                int valueColumn = c.getColumnIndexOrThrow(MOTOROLA_SETTINGS_COL_VALUE);
                disableVideoOverMobile = c.getInt(valueColumn) == 1;
            }

            c.close();
        }

        return disableVideoOverMobile;
    }
}
