package com.elrador.api;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.constants.internal.ResourceType;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.remote.ServerAPI;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * The account service's own drive (ZumoServer without a home server), over the ServerAPI calls
 * that address it. Only reached when ServerSettings.includeZumoDrive() is on.
 */
public class ZumoDriveAPI {

  private static Map<UserCredentials, ZumoDriveAPI> apiInstances = new HashMap<UserCredentials, ZumoDriveAPI>();

  private final UserCredentials credentials;

  private ZumoDriveAPI(UserCredentials credentials) {
    this.credentials = credentials;
  }

  public static synchronized ZumoDriveAPI getInstance(UserCredentials credentials) {
    ZumoDriveAPI api = apiInstances.get(credentials);
    if (api == null) {
      api = new ZumoDriveAPI(credentials);
      apiInstances.put(credentials, api);
    }
    return api;
  }

  public Map<String, Object> list(long fileId) throws RemoteServerException {
    return ServerAPI.getInstance().list(credentials, fileId, null, 0);
  }

  public Map<String, Object> info(long fileId, long timestamp) throws RemoteServerException {
    return ServerAPI.getInstance().getInfo(credentials, fileId, null, timestamp);
  }

  public Map<String, Object> getChangedSongs(long mtime, long startId, int size) throws RemoteServerException {
    return ServerAPI.getInstance().getChangedSongs(credentials.getToken(), credentials.getUserAuthSecret(),
        mtime, startId, size);
  }

  public Map<String, Object> getChangedPhotoAlbums(long mtime, long startId, int size)
      throws RemoteServerException {
    return ServerAPI.getInstance().getChangedPhotoAlbums(credentials.getToken(),
        credentials.getUserAuthSecret(), mtime, startId, size);
  }

  // The drive's resources are on the account service, which has plain addresses only, so secure
  // has no effect here.
  public URI downloadURI(long fileId, boolean secure) throws RemoteServerException {
    return resourceURI(fileId, ResourceType.DOWNLOAD);
  }

  public URI streamURI(long fileId, boolean secure) throws RemoteServerException {
    return resourceURI(fileId, ResourceType.STREAM);
  }

  public URI thumbnailURI(long fileId, boolean secure) throws RemoteServerException {
    return resourceURI(fileId, ResourceType.THUMBNAIL);
  }

  public URI previewURI(long fileId, boolean secure) throws RemoteServerException {
    return resourceURI(fileId, ResourceType.PREVIEW);
  }

  private URI resourceURI(long fileId, ResourceType type) throws RemoteServerException {
    return ServerAPI.getInstance().createResourceURI(credentials.getToken(), credentials.getUserAuthSecret(),
        fileId, type, false);
  }
}
