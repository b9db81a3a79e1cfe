package com.elrador.droid.interfaces;

import com.elrador.droid.services.IZumoService;

/**
 * Interface that supports access to the zumo service.
 *
 */
public interface ZumoServiceHandler
{
    /**
     * Get the zumo service.
     *
     * @return the zumo service
     */
    public IZumoService getZumoService();
}
