/*
 * Adds song metadata getters such as title, artist, album, track and disk numbers, the DRM flag
 * and checksum on top of the basic file fields.
 */
package com.elrador.api;

/**
 * A common base class for song related objects
 */
public interface ZumoSongBase extends ZumoFileBase {

  public String getTitle();

  public String getArtist();

  public String getAlbum();

  public int getLength();

  public String getGenre();

  public int getTrack();

  public int getDisk();

  public boolean isDrmProtected();

  public String getAlbumArtist();

  public String getChecksum();

  public String getAmgId();

}
