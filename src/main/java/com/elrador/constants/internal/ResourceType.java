package com.elrador.constants.internal;

/**
 * A kind of resource fetched for a remote file. The ordinal is stored in cached_files.type and
 * is part of cache file names ("<id>_<ordinal>.<ext>"), so keep the order: add constants only
 * at the end.
 */
public enum ResourceType {
    DOWNLOAD("download", true),
    STREAM("stream", false),
    THUMBNAIL("thumbnail", false),
    PREVIEW("preview", false);

    private final String zdAction;
    private final boolean original;

    private ResourceType(String zdAction, boolean original) {
        this.zdAction = zdAction;
        this.original = original;
    }

    /** Inverse of ordinal(). */
    public static ResourceType fromInt(int i) {
        return values()[i];
    }

    /** API action that serves this resource. */
    public String getZDAction() {
        return zdAction;
    }

    /** Only a download is the file itself; a stream may be transcoded. */
    public boolean isOriginal() {
        return original;
    }
}
