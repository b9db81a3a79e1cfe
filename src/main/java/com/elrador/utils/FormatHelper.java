package com.elrador.utils;

import java.util.Locale;

/**
 * Plain (not localized) number formats; LocalizedFormatHelper extends it.
 */
public class FormatHelper {
    private static final String[] UNITS = { "B", "KB", "MB", "GB", "TB" };

    /** 1024-based, one decimal above bytes: 512 -> "512 B", 1536 -> "1.5 KB". */
    public static String formatSizeInBytes(long bytes) {
        if (bytes < 1024)
            return bytes + " " + UNITS[0];
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, UNITS[unit]);
    }

    /** Seconds as "m:ss", or "h:mm:ss" from an hour on. */
    public static String formatTimeSimple(long seconds) {
        long h = seconds / 3600;
        long m = (seconds / 60) % 60;
        long s = seconds % 60;
        return h > 0 ? String.format(Locale.US, "%d:%02d:%02d", h, m, s)
                     : String.format(Locale.US, "%d:%02d", m, s);
    }
}
