package com.elrador.api;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.api.parcelable.MediaInfo;
import com.elrador.api.parcelable.MusicSyncResults;
import com.elrador.api.parcelable.PhotoAlbumSyncResults;
import com.elrador.api.parcelable.PhotoSyncResults;
import com.elrador.api.parcelable.PlaylistSyncResults;
import com.elrador.api.parcelable.UpdateInfo;
import com.elrador.api.parcelable.VideoSyncResults;
import com.elrador.api.parcelable.ZumoCombinedAggregate;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.api.parcelable.ZumoVideo;
import com.elrador.exceptions.RemoteServerException;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This class provides an object interface to the set of external APIs.
 * 
 * Operations in this class may block for long periods of waiting
 * for network results, so UI classes that use these APIs
 * need to follow good practice in using threads for
 * long operations.
 * 
 */
public class ZumoServer {

  public static final String EXTERNAL_API_VERSION = "1.0.25";

  /**
   * Preview bounds passed as height 784 and width 640; ZumoCastAPI.thumbnailURI treats them as
   * maximums.
   */
  private static final int ZC_PREVIEW_HEIGHT = 784;
  private static final int ZC_PREVIEW_WIDTH = 640;


  private UserCredentials credentials;

  /**
   * null selects ZumoDrive mode: methods then route to ZumoDriveAPI or throw
   * UnsupportedOperationException, except the account-level calls that always go through
   * ZumoCastAPI.
   */
  private LocalServerInfo server;

  public ZumoServer(UserCredentials credentials) {
    this(credentials, null);
  }

  public ZumoServer(UserCredentials credentials, LocalServerInfo server) {
    this.credentials = credentials;
    this.server = server;
  }

  public LocalServerInfo getServerInfo() {
    return server;
  }

  /**
   * ZumoDrive mode always reports online and version "0.99"; with a server both come from the
   * server info.
   */
  public boolean isOnline() {
    return isZumoDrive() ? true : server.isOnline();
  }
  
  public String getApiVersion() {
    return isZumoDrive() ? "0.99" : server.getApiVersion();
  }

  public boolean isZumoDrive() {
    return server == null;
  }


  /**
   * Lists the files in the folder specified by given id.
   *
   * @param fileId id of a folder
   * @return the list of files
   */
  public List<ZumoFile> list(long fileId) throws RemoteServerException {
    Map<String, Object> infoMap;
    if (server != null) {
      infoMap = ZumoCastAPI.getInstance(credentials).list(server, fileId);
    } else {
      infoMap = ZumoDriveAPI.getInstance(credentials).list(fileId);
    }
    // Returns null, not an empty list, when the reply has no "files" key; an empty "files" list
    // gives an empty list.
    if ((infoMap == null) || !infoMap.containsKey("files"))
      return null;
    List<Map<String, Object>> filesInfo = (List) infoMap.get("files");
    List<ZumoFile> files = new ArrayList<ZumoFile>(filesInfo.size());
    for (Map<String, Object> fileInfo : filesInfo) {
      files.add(new ZumoFile(fileInfo));
    }
    return files;
  }

  /**
   * Lists the video nodes in the given node, which is identified by the given id.
   *
   * @param parentId id of a video node
   * @return the list of files
   */
  public List<ZumoVideo> getVideoNodes(long parentId) throws RemoteServerException {
    // Video nodes exist only on a local server; the check runs before any network call.
    if (isZumoDrive()) {
      throw new UnsupportedOperationException("ZumoDrive does not support Video Nodes");
    }
    Map<String, Object> infoMap =
      ZumoCastAPI.getInstance(credentials).getVideoNodes(server, parentId);
    if ((infoMap == null) || !infoMap.containsKey("children"))
      return null;
    List<Map<String, Object>> nodesInfo = (List) infoMap.get("children");
    List<ZumoVideo> videos = new ArrayList<ZumoVideo>(nodesInfo.size());
    for (Map<String, Object> nodeInfo : nodesInfo) {
      // Video nodes are built with this server, unlike the ZumoFile entries of list(), which get
      // only their map.
      videos.add(new ZumoVideo(nodeInfo, server));
    }
    return videos;
  }

  /**
   * Lists the combined aggregate nodes in the given node,
   * which is identified by the given parent id.
   *
   * @param parentId id of a parent combined aggregate node
   * @return the list of nodes
   * @throws RemoteServerException
   */
  public List<ZumoCombinedAggregate> getCombinedAggregateNodes(long parentId)
  throws RemoteServerException {
    if (isZumoDrive()) {
      throw new UnsupportedOperationException("ZumoDrive does not support Combined Aggregate Nodes");
    }
    Map<String, Object> infoMap = ZumoCastAPI.getInstance(credentials)
        .getCombinedAggregateNodes(server, parentId);
    if ((infoMap == null) || !infoMap.containsKey("children"))
      return null;
    List<Map<String, Object>> nodesInfo = (List) infoMap.get("children");
    List<ZumoCombinedAggregate> nodes = new ArrayList<ZumoCombinedAggregate>(nodesInfo.size());
    for (Map<String, Object> nodeInfo : nodesInfo) {
      nodes.add(new ZumoCombinedAggregate(nodeInfo, server));
    }
    return nodes;
  }

  /**
   * Unlike the StreamParams overload, maxBitrate is not set here, so it keeps its StreamParams
   * default.
   */
  @Deprecated
  public MediaInfo getMediaInfo(long fileId, String formats, int bitrate,
      int width, int height, int maxWidth, int maxHeight) throws RemoteServerException {
    if (isZumoDrive()) {
      throw new UnsupportedOperationException("ZumoDrive does not support Media Info");
    }
    StreamParams streamParams = new StreamParams();
    streamParams.formats = formats;
    streamParams.bitrate = bitrate;
    streamParams.width = width;
    streamParams.height = height;
    streamParams.maxWidth = maxWidth;
    streamParams.maxHeight = maxHeight;
    Map<String, Object> infoMap = ZumoCastAPI.getInstance(credentials)
      .getMediaFileInfo(server, fileId, streamParams);
    return (infoMap == null) ? null : new MediaInfo(infoMap, server);
  }

  /**
   * Gets media information for a given file with specified conversion parameters
   */
  public MediaInfo getMediaInfo(long fileId, StreamParams streamParams)
      throws RemoteServerException {
    if (isZumoDrive()) {
      throw new UnsupportedOperationException("ZumoDrive does not support Media Info");
    }
    Map<String, Object> infoMap =
      ZumoCastAPI.getInstance(credentials).getMediaFileInfo(server, fileId, streamParams);
    return (infoMap == null) ? null : new MediaInfo(infoMap, server);
  }

  /**
   * Gets root folders.
   *
   * @return the list of root folders.
   */
  public List<ZumoFile> getRoots() throws RemoteServerException {
    // Roots always come from ZumoCastAPI, even in ZumoDrive mode; a null reply gives an empty list
    // rather than null.
    List<Map<String, Object>> rootsInfo = ZumoCastAPI.getInstance(credentials).getRoots();
    if (rootsInfo == null) {
      return Collections.emptyList();
    }

    List<ZumoFile> roots = new ArrayList<ZumoFile>(rootsInfo.size());
    for (Map<String, Object> rootInfo : rootsInfo) {
      roots.add(new ZumoFile(rootInfo));
    }
    return roots;
  }


  /**
   * Get the information of a file.
   *
   * @param fileId id of a file
   * @return the info of the file
   */
  public ZumoFile info(long fileId) throws RemoteServerException {
    return info(fileId, false);
  }

  public ZumoFile info(long fileId, boolean includeAncestors) throws RemoteServerException {
    Map<String, Object> infoMap;
    if (server != null) {
      infoMap = ZumoCastAPI.getInstance(credentials).info(server, fileId, includeAncestors);
    } else {
      // The ZumoDrive lookup passes 0 and ignores includeAncestors.
      infoMap = ZumoDriveAPI.getInstance(credentials).info(fileId, 0);
    }
    return (infoMap == null) ? null : new ZumoFile(infoMap);
  }


  public MusicSyncResults getChangedSongs(long mtime, long startId, int size)
      throws RemoteServerException {
    Map<String, Object> infoMap;
    if (server != null) {
      infoMap = ZumoCastAPI.getInstance(credentials).getChangedSongs(server, mtime, startId, size);
    } else {
      infoMap = ZumoDriveAPI.getInstance(credentials).getChangedSongs(mtime, startId, size);
    }
    return (infoMap == null) ? null : new MusicSyncResults(infoMap, server);
  }

  public VideoSyncResults getChangedVideos(long mtime, long startId, int size)
      throws RemoteServerException {
    // Changed videos and photos are available only from a local server.
    if (server == null) {
      throw new UnsupportedOperationException("ZumoDrive does not support listing changed videos");
    }
    Map<String, Object> infoMap =
      ZumoCastAPI.getInstance(credentials).getChangedVideos(server, mtime, startId, size);
    return (infoMap == null) ? null : new VideoSyncResults(infoMap, server);
  }

  public PhotoSyncResults getChangedPhotos(long mtime, long startId, int size)
      throws RemoteServerException {
    if (server == null) {
      throw new UnsupportedOperationException("ZumoDrive does not support listing changed photos");
    }
    Map<String, Object> infoMap =
      ZumoCastAPI.getInstance(credentials).getChangedPhotos(server, mtime, startId, size);
    return (infoMap == null) ? null : new PhotoSyncResults(infoMap, server);
  }

  public PlaylistSyncResults getChangedPlaylists(long mtime)
      throws RemoteServerException {
    // Passes startId 0 and size 0 to whichever API is chosen.
    return getChangedPlaylists(mtime, 0, 0);
  }

  public PlaylistSyncResults getChangedPlaylists(long mtime, long startId, int size)
      throws RemoteServerException {
    Map<String, Object> infoMap;
    if (server != null) {
      infoMap = ZumoCastAPI.getInstance(credentials).getChangedPlaylists(server, mtime, startId, size);
    } else {
      infoMap = ZumoDriveAPI.getInstance(credentials).getChangedSongs(mtime, 0, 1);
    }
    return (infoMap == null) ? null : new PlaylistSyncResults(infoMap, server);
  }

  public PhotoAlbumSyncResults getChangedPhotoAlbums(long mtime, long startId, int size)
      throws RemoteServerException {
    Map<String, Object> infoMap;
    if (server != null) {
      infoMap = ZumoCastAPI.getInstance(credentials).getChangedPhotoAlbums(server, mtime, startId, size);
    } else {
      infoMap = ZumoDriveAPI.getInstance(credentials).getChangedPhotoAlbums(mtime, startId, size);
    }
    return (infoMap == null) ? null : new PhotoAlbumSyncResults(infoMap, server);
  }

  /**
   * Lists available local servers.
   * if checkConnections is true, connect to the servers to check current status
   *
   * @return the list of servers
   */
  public List<LocalServerInfo> getLocalServerInfo(boolean checkConnections) throws RemoteServerException {
    // Lists every local server for the credentials, whatever server this instance holds.
    return ZumoCastAPI.getInstance(credentials).getLocalServerInfo(checkConnections);
  }

  /**
   * Gets the URI to download the resource.
   */
  public URI downloadURI(long fileId, boolean secure) throws RemoteServerException {
    return (server != null) ? ZumoCastAPI.getInstance(credentials).downloadURI(server, fileId, secure)
      : ZumoDriveAPI.getInstance(credentials).downloadURI(fileId, secure);
  }

  /**
   * Uploads given file to the specified folder in a server.
   */
  public ZumoFile uploadFile(String parentPath, File file) throws RemoteServerException {
    return uploadFile(parentPath, file, null);
  }

  /**
   * In ZumoDrive mode this throws before any upload. Returns null when ZumoCastAPI returns null,
   * as it does when the file exceeds the free space.
   */
  public ZumoFile uploadFile(String parentPath, File file, OperationControl control)
  throws RemoteServerException {
    if (server == null) {
      throw new UnsupportedOperationException("Uploading not supported in ZumoDrive");
    }
    Map<String, Object> infoMap = ZumoCastAPI.getInstance(credentials).uploadFile(
        server, parentPath, file, control);
    return (infoMap == null) ? null : new ZumoFile(infoMap);
  }


  /**
   * Get the default URI to stream the resource.
   */
  public URI streamURI(long fileId, boolean secure) throws RemoteServerException {
    // Defaults: no formats, -1 for bitrate and every size, seek 0.
    return streamURI(fileId, null, -1, -1,
        -1, -1, -1,
        0, secure);
  }

  @Deprecated
  public URI streamURI(long fileId, String formats, int bitrate, int width, int height, int maxWidth,
      int maxHeight, int seek, boolean secure) throws RemoteServerException {
    // ZumoDrive streams ignore every conversion parameter and use only the file id and secure
    // flag.
    return (server != null)
      ? (ZumoCastAPI.getInstance(credentials).streamURI(
          server, fileId, formats, bitrate, width, height, maxWidth, maxHeight, seek, secure))
      : (ZumoDriveAPI.getInstance(credentials).streamURI(fileId, secure));
  }

  public URI streamURI(long fileId, StreamParams streamParams, boolean secure)
      throws RemoteServerException {
    return (server != null)
      ? (ZumoCastAPI.getInstance(credentials).streamURI(
          server, fileId, streamParams, secure))
      : (ZumoDriveAPI.getInstance(credentials).streamURI(fileId, secure));
  }


  /**
   * Gets thumbnail URI for the resource specified by the id
   */
  public URI thumbnailURI(long fileId, boolean secure) throws RemoteServerException {
    return thumbnailURI(fileId, -1, -1, secure);
  }

  /**
   * Gets thumbnail URI for the resource specified by the id
   */
  public URI thumbnailURI(long fileId, int height, int width, boolean secure)
  throws RemoteServerException {
    // Size limits apply only to local servers; in ZumoDrive mode height and width are ignored.
    return (server != null)
      ? (ZumoCastAPI.getInstance(credentials).thumbnailURI(server, fileId, height, width, secure))
      : (ZumoDriveAPI.getInstance(credentials).thumbnailURI(fileId, secure));
  }


  /**
   * Gets preview URI for the resource specified by the id
   */
  public URI previewURI(long fileId, boolean secure) throws RemoteServerException {
    // Local servers build previews as thumbnails bounded by 784 x 640 (height x width); ZumoDrive
    // has a preview URI of its own.
    return (server != null)
      ? (ZumoCastAPI.getInstance(credentials).thumbnailURI(
            server, fileId, ZC_PREVIEW_HEIGHT, ZC_PREVIEW_WIDTH, secure))
      : (ZumoDriveAPI.getInstance(credentials).previewURI(fileId, secure));
  }


  /**
   * Gets thumbnail URI for the resource specified by the id
   */
  public URI videoNodeThumbnailURI(long nodeId, boolean secure) throws RemoteServerException {
    return videoNodeThumbnailURI(nodeId, -1, -1, secure);
  }

  public URI videoNodeThumbnailURI(long nodeId, int height, int width, boolean secure)
      throws RemoteServerException {
    // Rejected in ZumoDrive mode before any request is made.
    if (server == null) {
      throw new UnsupportedOperationException("ZumoDrive does not support Video Nodes");
    }
    return ZumoCastAPI.getInstance(credentials)
      .videoNodeThumbnailURI(server, nodeId, height, width, secure);
  }

  /**
   * Gets preview URI for the resource specified by the id
   */
  public URI videoNodePreviewURI(long nodeId, boolean secure) throws RemoteServerException {
    return videoNodeThumbnailURI(nodeId, ZC_PREVIEW_HEIGHT, ZC_PREVIEW_WIDTH, secure);
  }

  public URI combinedAggregateNodeThumbnailURI(long nodeId, boolean secure)
      throws RemoteServerException {
    return combinedAggregateNodeThumbnailURI(nodeId, -1,
        -1, secure);
  }

  public URI combinedAggregateNodeThumbnailURI(long nodeId, int height, int width, boolean secure)
      throws RemoteServerException {
    if (server == null) {
      throw new UnsupportedOperationException("ZumoDrive does not support Combined Aggregate Nodes");
    }
    return ZumoCastAPI.getInstance(credentials)
      .combinedAggregateNodeThumbnailURI(server, nodeId, height, width, secure);
  }

  /**
   * Gets preview URI for the resource specified by the id
   */
  public URI combinedAggregateNodePreviewURI(long nodeId, boolean secure)
  throws RemoteServerException {
    return combinedAggregateNodeThumbnailURI(nodeId, ZC_PREVIEW_HEIGHT, ZC_PREVIEW_WIDTH, secure);
  }

  public UpdateInfo getClientUpdateInfo(String client, String version)
      throws RemoteServerException {
    // Always asks through ZumoCastAPI, whatever the server mode.
    return new UpdateInfo(ZumoCastAPI.getInstance(credentials).getClientUpdateInfo(client, version));
  }


  @Override
  public String toString() {
    // Server name and id are read only when a server is set.
    return (server != null) ? ("ZumoCast Server Instance: " + server.getDriveName() + ", " + server.getServerId())
                            : ("ZumoDrive Server Instance");
  }


  @Override
  public int hashCode() {
    // Usual 31-based mix of both fields with null counted as 0; for example credentials hash 5 and
    // no server give (31*1+5)*31 = 1116.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((credentials == null) ? 0 : credentials.hashCode());
    result = prime * result + ((server == null) ? 0 : server.hashCode());
    return result;
  }


  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // instanceof also accepts subclasses. Both fields compare null-aware, matching hashCode, so
    // equal objects hash equally.
    if (!(obj instanceof ZumoServer))
      return false;
    ZumoServer other = (ZumoServer) obj;
    if (credentials == null) {
      if (other.credentials != null)
        return false;
    } else if (!credentials.equals(other.credentials))
      return false;
    if (server == null) {
      if (other.server != null)
        return false;
    } else if (!server.equals(other.server))
      return false;
    return true;
  }


}
