package com.elrador.droid.interfaces;

import com.elrador.api.parcelable.ZumoFile;

/**
 * Implemented by screens that can upload into a folder; MenuManager shows the upload entries only
 * for them.
 */
public interface UploadCapable
{
    /**
     * Whether an upload may go to the current folder right now.
     */
    public boolean isUploadAllowed();

    /**
     * The folder an upload goes to.
     */
    public ZumoFile getCurrentDirectory();
}
