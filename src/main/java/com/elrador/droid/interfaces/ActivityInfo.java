package com.elrador.droid.interfaces;

import com.elrador.droid.activities.ZumoTabActivity;

/**
 * Provides information about an activity
 */
public interface ActivityInfo
{
    /**
     * Get the activity type
     *
     * @return the activity type
     */
    public ZumoTabActivity.ActivityType getActivityType();
}
