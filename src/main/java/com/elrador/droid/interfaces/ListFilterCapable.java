package com.elrador.droid.interfaces;

/**
 * Interface for list filtering capable
 */
public interface ListFilterCapable
{
    /**
     * Show a filter dialog
     */
    public void showFilterDialog();

    /**
     * Called when a filter is changed.
     *
     * @param filter the filter selection
     * @param value  the new filter value
     */
    public void onFilterChanged(int filter, boolean value);

    /**
     * Whether or not the tab is allowing filter options.
     *
     * @return true if filtering is allowed, false otherwise
     */
    public boolean isFilterAllowed();
}
