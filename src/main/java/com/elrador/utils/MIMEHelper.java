package com.elrador.utils;

import android.webkit.MimeTypeMap;

import com.elrador.api.ZumoFileBase;

import java.util.Locale;

public class MIMEHelper {
    /** The MIME type for the file name's extension, from Android's table; null when unknown. */
    public static String getMimeType(ZumoFileBase file) {
        String ext = FileUtils.getExtension(file.getFileName());
        if (ext == null)
            return null;
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.US));
    }
}
