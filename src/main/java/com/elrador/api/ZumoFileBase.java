package com.elrador.api;

import com.elrador.constants.FileCategory;

/**
 * A common base class for all zumo file objects.
 */
public interface ZumoFileBase extends ZumoIdentifiable {

  /**
   * Get the file name
   */
  public String getFileName();

  /**
   * Get the file length
   */
  public long getFileSize();

  /**
   * Get the zumo file category
   */
  public FileCategory getCategory();

  /**
   * Get the last modified information
   */
  public long getLastModified();

  /**
   * Checks if the file is stored in the cache
   */
  public boolean isFileCached();


  /**
   * Checks if the file has been downloaded by the user
   */
  public boolean isUserDownloaded();

}
