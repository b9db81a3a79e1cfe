/*
 * Decides whether content is local by a case-insensitive "file" scheme test, for both java.net.URI
 * and android.net.Uri; a null URI never counts as local.
 */
package com.elrador.droid.utils;

import android.net.Uri;

import java.io.File;
import java.net.URI;

/**
 * Tells local (cached) content from remote content by the "file" scheme.
 */
public class URIHelper {
    private static final String FILE_SCHEME = "file";

    public static boolean isFile(URI uri) {
        return uri != null && FILE_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isFile(Uri uri) {
        return uri != null && FILE_SCHEME.equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Null stays null, and File.toURI gives a file-scheme URI, so isFile accepts the result.
     */
    public static URI createURI(File file) {
        return file == null ? null : file.toURI();
    }
}
