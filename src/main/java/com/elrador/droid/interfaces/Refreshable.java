package com.elrador.droid.interfaces;

import com.elrador.api.R;

/**
 * Interface for refreshing things
 */
public interface Refreshable
{
    /**
     * Kick off a refresh
     */
    public void refresh();

    /**
     * Kinds of content a tab refreshes. Each constant carries the string resource id of its
     * display name.
     */
    public enum RefreshType
    {
        Files(R.string.files),
        Music(R.string.music),
        Photos(R.string.photos),
        Videos(R.string.videos),
        MusicPlayer(R.string.musicPlayer),
        ;

        /**
         * Set only by the constructor, but it is neither private nor final.
         */
        int resourceId;

        RefreshType(int resourceId)
        {
            this.resourceId = resourceId;
        }

        public int getResourceId()
        {
            return resourceId;
        }
    }

    /**
     * For a given tab, the type of things it will call refresh on
     *
     * @return the type of refresh call that can be expected on the tab
     */
    public RefreshType refreshType();
}
