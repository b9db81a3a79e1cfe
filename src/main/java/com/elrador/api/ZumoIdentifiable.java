package com.elrador.api;

/**
 * A common interface for retrieving file and server id of a zumo file.
 *
 */
public interface ZumoIdentifiable {

  /**
   * Gets the file id of the zumo file object.
   */
  public long getFileId();
  
  /**
   * Get the local server id of the file.
   */
  public String getServerId();

}
