/*
 * Wraps the remote-server and local-server request layers behind one object per set of user
 * credentials, so callers never pass the token and auth secret themselves. Instances come only
 * from getInstance, which caches them in a static map keyed by the credentials; the constructor is
 * private. Account-wide calls (roots, local server list, client update info) go to the ServerAPI
 * held in a field, while calls aimed at a particular LocalServerInfo go through
 * LocalServerAPI.getInstance() on each call. Download, stream and thumbnail URIs are all built by
 * one createResourceURI call with three id slots, where -1L marks the unused ones.
 */
package com.elrador.api;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.internal.ResourceType;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.remote.LocalServerAPI;
import com.elrador.remote.ServerAPI;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ZumoCastAPI provides access to all the apis provided by a ZumoCast
 */
public class ZumoCastAPI {

  public static final String API_VERSION = "1.0";

  public static final String FILE_ID = "local_server_file_id";

  public static final String PARENT_ID = "local_server_parent_id";

  /**
   * Keyed by the credentials object, so two credentials map to the same instance only when their
   * equals and hashCode agree; entries are added here and never removed.
   */
  private static Map<UserCredentials, ZumoCastAPI> apiInstances 
    = new HashMap<UserCredentials, ZumoCastAPI>();

  private UserCredentials credentials;
  
  private ServerAPI api;

  private ZumoCastAPI(UserCredentials credentials) {
    this.credentials = credentials;
    api = ServerAPI.getInstance();
  }

  /**
   * Creates the instance on the first request for given credentials and returns the cached one on
   * every later call.
   */
  public static ZumoCastAPI getInstance(UserCredentials credentials) {
    if (!apiInstances.containsKey(credentials)) {
      apiInstances.put(credentials, new ZumoCastAPI(credentials));
    }
    return apiInstances.get(credentials);
  }

  /**
   * Roots are fetched from the remote server for the whole account, not from any single local
   * server.
   */
  public List<Map<String, Object>> getRoots() throws RemoteServerException {
    return api.getRoots(credentials.getToken(), credentials.getUserAuthSecret());
  }

  /**
   * Turns each raw map from the remote server into a LocalServerInfo via updateFromServer, keeping
   * the response order.
   */
  public List<LocalServerInfo> getLocalServerInfo(boolean checkConnections)
    throws RemoteServerException {

    List<Object> localServers = api.getLocalServerInfo(
      credentials.getToken(), credentials.getUserAuthSecret());

    List<LocalServerInfo> localServerObjects = new ArrayList<LocalServerInfo>(localServers.size());
    for (Object localServer : localServers) {

      LocalServerInfo serverObject = new LocalServerInfo();
      serverObject.updateFromServer((Map) localServer);
      localServerObjects.add(serverObject);
      
      // A connection probe runs only when the caller asks for one and the server was online last
      // time, so servers last seen offline cost no connection attempt.
      if (checkConnections && serverObject.isLastOnline()) {
        serverObject.refreshConnectionStatus();
      }
    }
    return localServerObjects;
  }

  public Map<String, Object> getMediaFileInfo(
      LocalServerInfo serverInfo, long fileId, StreamParams streamParams) 
      throws RemoteServerException {
    return LocalServerAPI.getInstance().getMediaInfo(
      credentials.getToken(), credentials.getUserAuthSecret(),
      serverInfo, fileId, streamParams);
  }

  /**
   * The mtime, startId and size arguments pass through unchanged; the other getChanged methods
   * below follow the same pattern for their media type.
   */
  public Map<String, Object> getChangedSongs(
      LocalServerInfo serverInfo, long mtime, long startId, int size) throws RemoteServerException {
    return LocalServerAPI.getInstance().getChangedSongs(
      credentials.getToken(), credentials.getUserAuthSecret(),
      serverInfo, mtime, startId, size);
  }

  public Map<String, Object> getChangedVideos(
      LocalServerInfo serverInfo, long mtime, long startId, int size) throws RemoteServerException {
    return LocalServerAPI.getInstance().getChangedVideos(
        credentials.getToken(), credentials.getUserAuthSecret(),
        serverInfo, mtime, startId, size);
  }

  public Map<String, Object> getChangedPhotos(
      LocalServerInfo serverInfo, long mtime, long startId, int size) throws RemoteServerException {
    return LocalServerAPI.getInstance().getChangedPhotos(
        credentials.getToken(), credentials.getUserAuthSecret(),
        serverInfo, mtime, startId, size);
  }

  public Map<String, Object> getChangedPlaylists(
      LocalServerInfo serverInfo, long mtime, long startId, int size) throws RemoteServerException {
    return LocalServerAPI.getInstance().getChangedPlaylists(
        credentials.getToken(), credentials.getUserAuthSecret(),
        serverInfo, mtime, startId, size);
  }

  public Map<String, Object> getChangedPhotoAlbums(
      LocalServerInfo serverInfo, long mtime, long startId, int size) throws RemoteServerException {
    return LocalServerAPI.getInstance().getChangedPhotoAlbums(
        credentials.getToken(), credentials.getUserAuthSecret(),
        serverInfo, mtime, startId, size);
  }

  public Map<String, Object> getVideoNodes(LocalServerInfo serverInfo, long parentId)
    throws RemoteServerException {
    return LocalServerAPI.getInstance().getVideoNodes(
        credentials.getToken(), credentials.getUserAuthSecret(),
        serverInfo, parentId);
  }

  public Map<String, Object> getCombinedAggregateNodes(LocalServerInfo serverInfo, long parentId)
  throws RemoteServerException {
    return LocalServerAPI.getInstance().getCombinedAggregateNodes(
        credentials.getToken(), credentials.getUserAuthSecret(),
        serverInfo, parentId);
  }

  public Map<String, Object> list(LocalServerInfo serverInfo, long fileId)
    throws RemoteServerException {
    return LocalServerAPI.getInstance().list(
        credentials.getToken(), credentials.getUserAuthSecret(),
        serverInfo, fileId);
  }
  
  /**
   * Shorthand for the three-argument form with includeAncestors set to false.
   */
  public Map<String, Object> info(LocalServerInfo serverInfo, long fileId)
    throws RemoteServerException {
    return info(serverInfo, fileId, false);
  }
  
  public Map<String, Object> info(LocalServerInfo serverInfo, long fileId, 
    boolean includeAncestors) throws RemoteServerException {
    return LocalServerAPI.getInstance().info(
        credentials.getToken(), credentials.getUserAuthSecret(),
        serverInfo, fileId, includeAncestors);
  }
  
  /**
   * Passes -1L for both node id slots and null stream parameters, since a download is addressed by
   * the file id alone.
   */
  public URI downloadURI(LocalServerInfo serverInfo, long fileId, boolean secure)
      throws RemoteServerException {
    return LocalServerAPI.getInstance().createResourceURI(
        credentials.getToken(), credentials.getUserAuthSecret(), serverInfo, fileId, 
        -1L, -1L, null, ResourceType.DOWNLOAD, secure);
  }

  /**
   * Runs in three steps: trim the path, compare the file length with the target server's
   * storage_left, then send the file with the given OperationControl, which ZumoServer's
   * two-argument overload passes as null. The path keeps everything from its second slash on:
   * "/srv/music/a.mp3" finds the next slash at index 4 and becomes "/music/a.mp3"; a path with no
   * slash after index 0 makes indexOf return -1 and substring throw.
   */
  public Map<String, Object> uploadFile(
      LocalServerInfo serverInfo, String path, File file, OperationControl control)
      throws RemoteServerException {

    // get the relative file path (server_id:path)
    path = path.substring(path.indexOf("/", 1));

    // give up when the file does not fit into the remaining storage
    long freeSpace = (Long) LocalServerAPI.getInstance()
        .get_storage_info(credentials.getToken(), credentials.getUserAuthSecret(), serverInfo)
        .get("storage_left");

    // A file longer than the free space yields null rather than an exception, so callers must
    // check the result; a file exactly equal to the free space is still sent.
    if (file.length() > freeSpace) {
      return null;
    }

    Map<String, Object> infoMap = null;
    try {
      Map<String, Object> response = LocalServerAPI.getInstance().uploadFile(
          credentials.getToken(), credentials.getUserAuthSecret(), serverInfo,
          path, file, control);
        // A null response and a response without file_info both count as a failed upload.
        if ((response == null) || !response.containsKey("file_info")) {
          throw new RemoteServerException("Error uploading file");
        }
        infoMap = (Map) response.get("file_info");
      } catch (IOException ioe) {
        // IOException from reading the local file is wrapped so callers only have to handle
        // RemoteServerException.
        throw new RemoteServerException("Error opening file: ", ioe);
      }

    return infoMap;
  } 

  /**
   * Packs the separate arguments into a StreamParams and then builds a STREAM URI the same way as
   * the StreamParams overload below.
   */
  @Deprecated
  public URI streamURI(LocalServerInfo serverInfo, long fileId, String formats, int bitrate,
      int width, int height, int maxWidth, int maxHeight, int seek, boolean secure)
      throws RemoteServerException {
    StreamParams params = new StreamParams();
    params.formats = formats;
    params.bitrate = bitrate;
    // The single bitrate argument sets both the target and the maximum, so passing 800 sends
    // bitrate 800 and maxBitrate 800.
    params.maxBitrate = bitrate;
    params.width = width;
    params.height = height;
    params.maxWidth = maxWidth;
    params.maxHeight = maxHeight;
    params.seek = seek;

    return LocalServerAPI.getInstance().createResourceURI(
        credentials.getToken(), credentials.getUserAuthSecret(), serverInfo,
        fileId, -1L, -1L, params, ResourceType.STREAM, secure);
  }

  public URI streamURI(LocalServerInfo serverInfo, long fileId, StreamParams streamParams,
      boolean secure) throws RemoteServerException {
    return LocalServerAPI.getInstance().createResourceURI(
        credentials.getToken(), credentials.getUserAuthSecret(), serverInfo,
        fileId, -1L, -1L, streamParams, ResourceType.STREAM, secure);
  }

  /**
   * Height and width become maxHeight and maxWidth, bounds rather than exact sizes; the parameters
   * take height before width. The file id fills the first id slot.
   */
  public URI thumbnailURI(LocalServerInfo serverInfo, long fileId, int height, int width, boolean secure)
  throws RemoteServerException {
    StreamParams params = new StreamParams();
    params.maxHeight = height;
    params.maxWidth = width;
    return LocalServerAPI.getInstance().createResourceURI(
        credentials.getToken(), credentials.getUserAuthSecret(), serverInfo,
        fileId, -1L, -1L, params, ResourceType.THUMBNAIL, secure);
  }

  /**
   * The node id goes in the second id slot, with -1L in the file and aggregate slots.
   */
  public URI videoNodeThumbnailURI(
      LocalServerInfo serverInfo, long nodeId, int height, int width, boolean secure)
      throws RemoteServerException {
    StreamParams params = new StreamParams();
    params.maxHeight = height;
    params.maxWidth = width;
    return LocalServerAPI.getInstance().createResourceURI(
        credentials.getToken(), credentials.getUserAuthSecret(), serverInfo,
        -1L, nodeId, -1L, params, ResourceType.THUMBNAIL, secure);
  }

  /**
   * Same as the video node form except that the id goes in the third slot, so the two node kinds
   * differ only by position.
   */
  public URI combinedAggregateNodeThumbnailURI(
      LocalServerInfo serverInfo, long nodeId, int height, int width, boolean secure)
      throws RemoteServerException {
    StreamParams params = new StreamParams();
    params.maxHeight = height;
    params.maxWidth = width;
    return LocalServerAPI.getInstance().createResourceURI(
        credentials.getToken(), credentials.getUserAuthSecret(), serverInfo,
        -1L, -1L, nodeId, 
        params, ResourceType.THUMBNAIL, secure);
  }


  /**
   * Answered by the remote server, so no LocalServerInfo is needed.
   */
  public Map<String, Object> getClientUpdateInfo(String client, String version)
      throws RemoteServerException {
    return api.getClientUpdateInfo(credentials.getToken(), credentials.getUserAuthSecret(), 
       client, version);
  }


}
