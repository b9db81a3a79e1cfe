/*
 * Tracks which list rows the user has ticked for download while a selection mode is on, on top of
 * the server-backed list adapter. Turning the mode on creates a map from row id to a true flag.
 * Clicks then toggle entries through onItemClick and setItemSelectedForDownload. Subclasses read
 * the flags with getDownloadStateForPosition and decide which rows may be picked by overriding
 * isItemDownloadable.
 */
package com.elrador.droid.adapters;

import android.view.View;

import com.elrador.api.ZumoIdentifiable;
import com.elrador.droid.activities.ZumoListActivity;
import com.elrador.droid.views.holders.ListItemViewHolder;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public abstract class DownloadSelectionModeAdapter<T extends ZumoIdentifiable> extends ServerBackedAdapter
{
    private boolean mDownloadSelectionMode = false;
    /**
     * Holds only true values, because a toggle off removes the key, so an absent key means
     * unselected; it is null whenever the mode is off.
     */
    private Map<Long, Boolean> mDownloadStates;
    
    protected DownloadSelectionModeAdapter(ZumoListActivity activity)
    {
        super(activity);
    }
    
    protected DownloadSelectionModeAdapter(ZumoListActivity activity, boolean refreshServers)
    {
        super(activity, refreshServers);
    }
    
    public boolean getDownloadSelectionMode()
    {
        return mDownloadSelectionMode;
    }
    
    /**
     * Switching on keeps any existing selections, switching off drops them all, and either way the
     * list is redrawn so checkboxes appear or hide.
     */
    public void setDownloadSelectionMode(boolean mode)
    {
        mDownloadSelectionMode = mode;
        if (mode && mDownloadStates == null)
            mDownloadStates = new HashMap<Long, Boolean>();
        if (!mode)
            mDownloadStates = null;
        notifyDataSetChanged();
    }
    
    /**
     * Returns true only when the click was consumed as a selection toggle; outside the mode
     * nothing changes.
     */
    public boolean onItemClick(View v, int position, long id)
    {
        boolean wasHandled = false;
        if (mDownloadSelectionMode) {
            setItemSelectedForDownload(v, position, id);
            wasHandled = true;
        }
        return wasHandled;
    }
    
    /**
     * @param rowId should be equal to an id position row in the ListView (not
     *          necessarily the db id)
     * @return Whether the given row is marked for download
     */
    protected boolean getDownloadStateForPosition(long rowId)
    {
        Boolean value = mDownloadStates.get(rowId);
        if (value == null)
            return false;
        else
            return value.booleanValue();
    }
    
    /**
     * @param position should be equal to an id position row in the ListView (not
     *          necessarily the db id)
     */
    public void setItemSelectedForDownload(View v, int position, long id)
    {
        // The id is cast to an int and passed as a position to isItemDownloadable, which matches
        // only when the adapter's ids are its positions.
        if (mDownloadStates != null && v != null && isItemDownloadable((int)id)) {
            Boolean value = mDownloadStates.get(id);
            if (value == null) {
                mDownloadStates.put(id, true);
                value = true;
            } else {
                value = false;
                mDownloadStates.remove(id);
            }
            @SuppressWarnings("unchecked")
            ListItemViewHolder<T> viewHolder = (ListItemViewHolder<T>)v.getTag();
            viewHolder.getCheckBox().setChecked(value);
        }
    }

    public Set<Long> getItemIdsSelectedForDownload()
    {
        // The key set is a view of the map, so it reflects later toggles.
        return mDownloadStates.keySet();
    }
    
    public boolean isItemDownloadable(int position)
    {
        return true;
    }
}
