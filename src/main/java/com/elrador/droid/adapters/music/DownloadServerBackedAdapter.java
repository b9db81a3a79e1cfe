/*
 * Gives server-backed adapters a typed handle on their DownloadFilterListActivity and its
 * downloaded filter, which PlayListAdapter uses to query and colour playlists.
 */
package com.elrador.droid.adapters.music;

import com.elrador.api.ZumoIdentifiable;
import com.elrador.droid.activities.music.DownloadFilterListActivity;
import com.elrador.droid.adapters.DownloadSelectionModeAdapter;

public abstract class DownloadServerBackedAdapter<T extends ZumoIdentifiable> extends DownloadSelectionModeAdapter<T>
{
	protected DownloadServerBackedAdapter(DownloadFilterListActivity activity)
	{
		super(activity);
	}
	
	protected DownloadServerBackedAdapter(DownloadFilterListActivity activity, boolean refreshServers)
	{
		super(activity,refreshServers);
	}
	
    @Override
    protected DownloadFilterListActivity getActivity()
    {
        // Both constructors accept only a DownloadFilterListActivity, so this cast relies on the
        // superclass returning that activity.
        return (DownloadFilterListActivity)super.getActivity();
    }
    
    /*************************************************************************************
     * Methods for determing whether to display and interact with downloaded or non-downloaded items
     *************************************************************************************/
    public boolean getDownloadedFilter()
    {
    	// Read live on every call, so a toggle in the activity affects the next query or row
    	// drawn.
    	return getActivity().getDownloadedFilter();
    }
}
