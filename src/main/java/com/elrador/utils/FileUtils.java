package com.elrador.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    /** The part after the last dot, without the dot; null when the name has none. */
    public static String getExtension(String fileName) {
        if (fileName == null)
            return null;
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? null : fileName.substring(dot + 1);
    }

    /** dir/prefix<millis>suffix; the file itself is not created. */
    public static File createTimeStampFile(File dir, String prefix, String suffix) {
        return new File(dir, prefix + System.currentTimeMillis() + suffix);
    }

    /** Deletes the directory and all below it; true when nothing is left. */
    public static boolean deleteDir(File dir) {
        if (dir == null)
            return false;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children)
                deleteDir(child);
        }
        return dir.delete() || !dir.exists();
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                StreamUtils.copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
