package com.elrador.remote;

import com.elrador.api.OperationControl;
import com.elrador.api.StreamParams;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.internal.ResourceType;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerSocketException;
import com.elrador.exceptions.ServerTimeoutException;
import com.elrador.utils.APIHelper;
import com.elrador.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.AbstractHttpEntity;

/*
 * Client of a user's home media server (full text: PROTOCOL.md; the stand-in in stubs/ answers it).
 * - http://<host>:<port>/api/<action> on the LocalServerInfo's optimal connection, JSON replies,
 *   integers as Long; non-2xx replies carry {"error":"..."}.
 * - Every call is a GET signed as Authentication describes (token, timestamp,
 *   signature = hex HMAC-SHA1(secret, token + timestamp)) plus server_id=<id> and the
 *   X-Elrador-Server_id header; ping (ServerAPI) is unsigned.
 * - list(file_id) -> {"files":[...]}; info(file_id, include_ancestors) -> file map (+ "ancestors");
 *   get_songs|get_photos|get_videos|get_playlists|get_albums(mtime, start_id, page_size)
 *   -> {"status","last_synced","songs"|...}; get_video_nodes / get_combined_aggregate_nodes(parent_id,
 *   -1 = top) -> {"children":[...]}; get_media_info(file_id + stream params) -> media info;
 *   get_storage_info -> {"storage_left"}.
 * - upload: POST ?path=<path below the root, name included>&<signature>&server_id, body = the raw
 *   bytes (application/octet-stream) -> {"file_info":<file map>}.
 * - Resources download|stream|thumbnail|preview: self-contained signed GET URLs with one of
 *   file_id, video_node_id, combined_aggregate_node_id, and the stream params (max_width,
 *   max_height for images); Range requests answer 206.
 * - Stream params: formats, bitrate, max_bitrate, width, height, max_width, max_height, seek,
 *   force_transcode, video_delay.
 * Network failures surface as ServerTimeoutException / ServerSocketException, so callers can
 * re-check the connection.
 */
public class LocalServerAPI {

  private static LocalServerAPI instance;

  private LocalServerAPI() {
  }

  public static synchronized LocalServerAPI getInstance() {
    if (instance == null) {
      instance = new LocalServerAPI();
    }
    return instance;
  }

  public Map<String, Object> getMediaInfo(String token, String secret, LocalServerInfo lsi, long fileId,
      StreamParams streamParams) throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("file_id", fileId);
    addStreamParams(params, streamParams);
    return call(token, secret, lsi, "get_media_info", params);
  }

  public Map<String, Object> getChangedSongs(String token, String secret, LocalServerInfo lsi, long mtime,
      long startId, int size) throws RemoteServerException {
    return getChanged(token, secret, lsi, "get_songs", mtime, startId, size);
  }

  public Map<String, Object> getChangedVideos(String token, String secret, LocalServerInfo lsi, long mtime,
      long startId, int size) throws RemoteServerException {
    return getChanged(token, secret, lsi, "get_videos", mtime, startId, size);
  }

  public Map<String, Object> getChangedPhotos(String token, String secret, LocalServerInfo lsi, long mtime,
      long startId, int size) throws RemoteServerException {
    return getChanged(token, secret, lsi, "get_photos", mtime, startId, size);
  }

  public Map<String, Object> getChangedPlaylists(String token, String secret, LocalServerInfo lsi, long mtime,
      long startId, int size) throws RemoteServerException {
    return getChanged(token, secret, lsi, "get_playlists", mtime, startId, size);
  }

  public Map<String, Object> getChangedPhotoAlbums(String token, String secret, LocalServerInfo lsi, long mtime,
      long startId, int size) throws RemoteServerException {
    return getChanged(token, secret, lsi, "get_albums", mtime, startId, size);
  }

  public Map<String, Object> getVideoNodes(String token, String secret, LocalServerInfo lsi, long parentId)
      throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("parent_id", parentId);
    return call(token, secret, lsi, "get_video_nodes", params);
  }

  public Map<String, Object> getCombinedAggregateNodes(String token, String secret, LocalServerInfo lsi,
      long parentId) throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("parent_id", parentId);
    return call(token, secret, lsi, "get_combined_aggregate_nodes", params);
  }

  public Map<String, Object> list(String token, String secret, LocalServerInfo lsi, long fileId)
      throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("file_id", fileId);
    return call(token, secret, lsi, "list", params);
  }

  public Map<String, Object> info(String token, String secret, LocalServerInfo lsi, long fileId,
      boolean includeAncestors) throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("file_id", fileId);
    params.put("include_ancestors", includeAncestors);
    return call(token, secret, lsi, "info", params);
  }

  public Map<String, Object> get_storage_info(String token, String secret, LocalServerInfo lsi)
      throws RemoteServerException {
    return call(token, secret, lsi, "get_storage_info", null);
  }

  /**
   * POSTs the file's bytes to path (relative to the server's root); control is told the bytes
   * sent so far and may cancel by throwing RequestCancelled.
   */
  public Map<String, Object> uploadFile(String token, String secret, LocalServerInfo lsi, String path,
      File file, OperationControl control) throws RemoteServerException, IOException {
    ServerAPI api = ServerAPI.getInstance();
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("path", path);
    api.auth.addSignature(token, secret, params);

    HttpPost post = new HttpPost();
    post.setEntity(new UploadEntity(file, control));
    HttpResponse response = null;
    try {
      response = api.executeRequest(post, lsi, "upload", params);
      int status = response.getStatusLine().getStatusCode();
      HttpEntity entity = response.getEntity();
      if (status != HttpStatus.SC_OK) {
        String text = (entity == null) ? null : APIHelper.getResponseText(entity.getContent());
        throw new RemoteServerException("Upload failed: statusCode: " + status + ", text: " + text, status);
      }
      return (entity == null) ? null : APIHelper.getResponseMap(entity.getContent());
    } catch (RemoteServerException e) {
      throw e;
    } catch (IOException e) {
      throw networkFailure("upload", e);
    } finally {
      api.finishResponse(response);
    }
  }

  /**
   * A signed URL for the bytes of a file or node; of the three ids only the one used is >= 0.
   */
  public URI createResourceURI(String token, String secret, LocalServerInfo lsi, long fileId, long videoNodeId,
      long combinedAggregateNodeId, StreamParams streamParams, ResourceType type, boolean secure)
      throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    if (fileId >= 0) {
      params.put("file_id", fileId);
    }
    if (videoNodeId >= 0) {
      params.put("video_node_id", videoNodeId);
    }
    if (combinedAggregateNodeId >= 0) {
      params.put("combined_aggregate_node_id", combinedAggregateNodeId);
    }
    addStreamParams(params, streamParams);
    params.put("server_id", lsi.getServerId());
    Authentication auth = ServerAPI.getInstance().auth;
    auth.addSignature(token, secret, params);
    return APIHelper.createURI(auth.getAPIURI(lsi, type.getZDAction(), secure), params);
  }

  private Map<String, Object> getChanged(String token, String secret, LocalServerInfo lsi, String action,
      long mtime, long startId, int size) throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("mtime", mtime);
    params.put("start_id", startId);
    params.put("page_size", size);
    return call(token, secret, lsi, action, params);
  }

  private Map<String, Object> call(String token, String secret, LocalServerInfo lsi, String action,
      Map<String, Object> params) throws RemoteServerException {
    try {
      return ServerAPI.getInstance().getAPIResponse(token, secret, lsi, action, params);
    } catch (RemoteServerException e) {
      // ServerAPI wraps I/O failures in a plain RemoteServerException; name the network ones.
      if (e.getClass() == RemoteServerException.class && e.getCause() instanceof IOException) {
        throw networkFailure(action, (IOException) e.getCause());
      }
      throw e;
    }
  }

  /**
   * Timeouts become ServerTimeoutException, refused or broken connections ServerSocketException.
   */
  static RemoteServerException networkFailure(String action, IOException e) {
    String message = "API method " + action + " failed: " + e;
    if (e instanceof InterruptedIOException) {
      return new ServerTimeoutException(message, e);
    } else if (e instanceof SocketException || e instanceof NoHttpResponseException
        || e instanceof UnknownHostException) {
      return new ServerSocketException(message, e);
    }
    return new RemoteServerException(message, e);
  }

  private static void addStreamParams(Map<String, Object> params, StreamParams streamParams) {
    if (streamParams == null) {
      return;
    }
    params.put("formats", streamParams.formats);
    params.put("bitrate", streamParams.bitrate);
    params.put("max_bitrate", streamParams.maxBitrate);
    params.put("width", streamParams.width);
    params.put("height", streamParams.height);
    params.put("max_width", streamParams.maxWidth);
    params.put("max_height", streamParams.maxHeight);
    params.put("seek", streamParams.seek);
    params.put("force_transcode", streamParams.forceTranscode);
    params.put("video_delay", streamParams.videoDelay);
  }

  /**
   * The file's bytes, reporting progress to the OperationControl at its interval and at the end.
   */
  private static class UploadEntity extends AbstractHttpEntity {
    private final File file;
    private final OperationControl control;

    UploadEntity(File file, OperationControl control) {
      this.file = file;
      this.control = control;
      setContentType("application/octet-stream");
    }

    public boolean isRepeatable() {
      return true;
    }

    public long getContentLength() {
      return file.length();
    }

    public InputStream getContent() throws IOException {
      return new FileInputStream(file);
    }

    public void writeTo(OutputStream out) throws IOException {
      InputStream in = new FileInputStream(file);
      try {
        long sent = StreamUtils.copyStream(in, out, control,
            (control == null) ? null : Long.valueOf(control.getInterval()));
        out.flush();
        if (control != null) {
          control.continueOperation(sent);
        }
      } finally {
        in.close();
      }
    }

    public boolean isStreaming() {
      return false;
    }
  }
}
