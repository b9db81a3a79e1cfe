package com.elrador.droid.interfaces;

/**
 * Implemented by tabs that can switch into a mode for downloading their contents directly.
 */
public interface DownloadSelectionCapable
{
    /**
     * Whether or not this tab is currently allowing downloading of its information directly.
     *
     * @return true if this tab supports download of its information, false otherwise.
     */
    public boolean isDownloadAllowed();

    /**
     * Toggle download mode (turn off if currently downloading, turn on if currently not downloading).
     */
    public void toggleDownloadMode();
}
