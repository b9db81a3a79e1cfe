/*
 * Serves local files through the embedded HTTP server. getProxyURI builds a localhost URL that
 * carries a file's absolute path, modification time and size. service answers that URL only if the
 * file still exists, lies below an allowed storage folder, is readable and still has the same time
 * and size. A request with a positive start offset gets the raw bytes from that offset, and any
 * other request is handed to HTTPServer's static servlet, which serves the file itself.
 */
package com.elrador.proxy;

import android.os.Environment;
import android.util.Log;

import com.elrador.droid.utils.MotoUtils;
import com.elrador.droid.utils.Storage;
import com.elrador.utils.APIHelper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpStatus;

public class FileProxy extends HttpServlet {

  private static final long serialVersionUID = -8093875753825458821L;
  private static final String TAG = FileProxy.class.getSimpleName();

  @Override
  public void service(ServletRequest request, ServletResponse response)
      throws ServletException, IOException {
    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;

    String path = req.getParameter("path");
    long lastMod = APIHelper.getLongValueOf(req.getParameter("last_modified"), 0);
    long size = APIHelper.getLongValueOf(req.getParameter("size"), 0);

    File file = new File(path);

    // Missing files and files outside the served folders both get 404, so a caller cannot tell the
    // two cases apart.
    if (!file.exists() || !isInServedFolder(file)) {
      res.setStatus(HttpStatus.SC_NOT_FOUND);
    } else if (!file.canRead()) {
      Log.w(TAG, String.format("Requested file %s is not readable", path));
      res.setStatus(HttpStatus.SC_UNAUTHORIZED);
    } else if ((lastMod != file.lastModified()) || (size != file.length())) {
      Log.w(TAG, String.format("File %s size and length(%d, %d)" +
          " doesn't match request(%d, %d)", path, file.lastModified(), file.length(), lastMod, size));
      res.setStatus(HttpStatus.SC_UNAUTHORIZED);
    } else {

      long start = APIHelper.getLongValueOf(req.getParameter("start"), 0);
      // With start 1000 on a 5000-byte file, bytes 1000 to 4999 are copied in 32 KB chunks and no
      // status or headers are set here; a start of 0 or below falls through to the static servlet.
      if (start > 0) {
        OutputStream outstream = res.getOutputStream();
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        byte[] buffer = new byte[32768];
        try {
          raf.seek(start);
          int bytesRead;
          while ((bytesRead = raf.read(buffer)) > 0) {
            outstream.write(buffer, 0, bytesRead);
          }
        } finally {
          // Only the file is closed here; the response stream stays with the container.
          raf.close();
        }
      } else {
        HTTPServer.getInstance().forwardToStaticServlet(req, res, file);
      }
    }
  }

  /**
   * Only files below the app's download folders (external or alternate storage) and its cache
   * folder are served.
   */
  private static boolean isInServedFolder(File file) throws IOException {
    File downloads = Storage.getExternalStorageDirectory(Storage.StorageType.Downloads);
    File altStorage = MotoUtils.getExternalAltStorageDirectory();
    // The third entry is the downloads folder's name under the alternate storage's public
    // downloads directory, or null when there is no alternate storage; the loop skips nulls.
    File[] folders = { downloads, Storage.getStorageDirectory(Storage.StorageType.Cache), altStorage == null ? null
        : new File(new File(altStorage, Environment.DIRECTORY_DOWNLOADS), downloads.getName()) };
    // Canonical paths resolve .. and symbolic links, and the separator added below stops a folder
    // such as /x/cache from matching /x/cache2/f or the folder itself.
    String path = file.getCanonicalPath();
    for (File folder : folders) {
      if (folder != null && path.startsWith(folder.getCanonicalPath() + File.separator)) {
        return true;
      }
    }
    return false;
  }

  public static URI getProxyURI(final File file) {
    HTTPServer server = HTTPServer.getInstance();
    Map<String, Object> params = new HashMap<String, Object>() {{
      put("path", file.getAbsolutePath());
      // Recording the current time and size ties the URL to this exact state of the file, which
      // service checks again.
      put("last_modified", file.lastModified());
      put("size", file.length());
    }};
    String uri = "http://localhost:" + server.getPort() + "/file/?" + APIHelper.formatParams(params);
    return URI.create(uri);
  }

}
