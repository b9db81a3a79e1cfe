package com.elrador.api;

/**
 * Conversion parameters of a stream or media-info request. -1 leaves a value to the server.
 */
public class StreamParams {

  /** Comma-separated list of acceptable target formats, e.g. "mp3,mp4,3gp". */
  public String formats = null;

  /** kbit/s */
  public int bitrate = -1;
  public int maxBitrate = -1;

  public int width = -1;
  public int height = -1;
  public int maxWidth = -1;
  public int maxHeight = -1;

  /** Start position in seconds. */
  public int seek = 0;

  public boolean forceTranscode = false;

  /** Milliseconds of video delay (some Flash players need 400). */
  public int videoDelay = 0;
}
