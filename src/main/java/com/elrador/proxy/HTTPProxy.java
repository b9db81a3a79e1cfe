/*
 * Forwards a GET for the url query parameter through ServerAPI and relays the reply to the client.
 * Request headers are copied across, except Host, and a Range value ending in --1 is trimmed
 * first. The upstream status and headers are then set on the response, the headers are flushed,
 * and the body is copied through. getProxyURI builds the localhost URL that reaches this servlet
 * under /http/. When no upstream response arrives, the client gets 500 with no body.
 */
package com.elrador.proxy;

import android.util.Log;

import com.elrador.remote.ServerAPI;
import com.elrador.utils.APIHelper;
import com.elrador.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;

public class HTTPProxy extends HttpServlet {

  private static final long serialVersionUID = 6773446751236443240L;
  private static final String TAG = HTTPProxy.class.getSimpleName();

  private static final int FILE_BUFFER_AHEAD = 1024 * 1024 * 2;
  private static final int MIN_BUFFERING_SIZE = 1024 * 1024;

  private boolean isBuffering = false;
  private int readPosition = 0;
  private int writePosition = 0;
  private Thread bufferThread;

  @Override
  public void service(ServletRequest request, ServletResponse response)
      throws ServletException, IOException {
    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;

    String url = req.getParameter("url");
    Log.d(TAG, "Proxying request: " + url);
    long time = System.currentTimeMillis();

    HttpGet forwardRequest = new HttpGet(url);

    Enumeration<String> headers = req.getHeaderNames();
    while (headers.hasMoreElements()) {
      String header = headers.nextElement();
      String value = req.getHeader(header);
      // A Range such as bytes=100--1 becomes bytes=100-, an open-ended range, because
      // substringBeforeLast cuts at the last "-1".
      if (header.equalsIgnoreCase("Range") && StringUtils.endsWith(value, "--1")) {
        value = StringUtils.substringBeforeLast(value, "-1");
        Log.i(TAG, "Removing trailing -1, new range: " + value);
      }
      // Host is left out so the local server's host name is not sent upstream; HttpClient sets
      // Host from the target URI instead.
      if (!header.equalsIgnoreCase("Host")) {
        forwardRequest.setHeader(header, value);
      }
    }

    // Stays null if executeRequest throws an IOException, which is logged and swallowed, and that
    // leads to the 500 branch below.
    HttpResponse forwardResponse = null;
    // single attempt
    for (int i = 0; i < 1; i++) {
      try {
        if (i > 0) {
          Log.i(TAG, "Retrying request: " + forwardRequest.getURI());
        }
        forwardResponse = ServerAPI.getInstance().executeRequest(forwardRequest, null);
      } catch (IOException e) {
        Log.w(TAG, "Request failed: " + forwardRequest.getURI(), e);
      }
    }
    // Whole seconds, truncated, so 1999 ms is logged as 1 sec.
    long timeDiff = (System.currentTimeMillis() - time) / 1000;

    if (forwardResponse == null) {
      Log.w(TAG, "Could not complete stream, sending error response after: " + timeDiff + " sec");
      res.setStatus(HttpStatus.SC_INTERNAL_SERVER_ERROR);
    }
    else {
      boolean isBuffered = false;
      File tempFile = null;

      // responses without a body (e.g. 204, 304) have no entity
      HttpEntity responseEntity = forwardResponse.getEntity();
      InputStream instream = responseEntity != null ? responseEntity.getContent() : null;
      ServletOutputStream outputStream = response.getOutputStream();

      try {
        OutputStream outstream = outputStream;

        StatusLine status = forwardResponse.getStatusLine();
        // The client sees the upstream status code unchanged, including error codes such as 404 or
        // 416, whose body is then relayed as well.
        res.setStatus(status.getStatusCode());
        Log.d(TAG, "Response status: " + status + ", time taken: " + timeDiff + " sec");

        HeaderIterator headerIterator = forwardResponse.headerIterator();

        // copy response headers
        while (headerIterator.hasNext()) {
          Header header = headerIterator.nextHeader();
          // setHeader replaces any earlier value, so when upstream repeats a header name only its
          // last value reaches the client.
          res.setHeader(header.getName(), header.getValue());
        }

        int socketTimeout = 10000;
        // Set after the upstream headers so that these values override any upstream header of the
        // same name.
        res.setHeader("X-SocketTimeout", Integer.toString(socketTimeout));
        res.setHeader("Connection", "close");
        res.flushBuffer(); // flush buffer - so we write headers first, and then data

        HttpEntity entity = forwardResponse.getEntity();
        if (entity != null) {
          long estimatedContentLength;
          if (entity.getContentLength() < 0) {
            Header estimatedContentLengthHeader =
              forwardResponse.getFirstHeader("X-ESTIMATED-CONTENT-LENGTH");
            if (estimatedContentLengthHeader != null) {
              estimatedContentLength =
                Long.parseLong(estimatedContentLengthHeader.getValue());
            }
          }
          // Copies the body from the upstream stream to the servlet output; instream is not null
          // here because it came from this same response's entity.
          StreamUtils.copyStream(instream, outstream);
        }
      }
      finally {
        if (isBuffered) {
          tempFile.delete();
        }
        // Runs even when copying throws, so the upstream response is always handed back to
        // ServerAPI.
        ServerAPI.getInstance().finishResponse(forwardResponse);
        Log.d(TAG, "Finished request: " + url);
      }
    }
  }

  private void bufferAndStream(final InputStream instream, final OutputStream outstream,
                               final File tempFile) throws IOException {
    isBuffering = true;
    readPosition = 0;
    writePosition = 0;

    final FileOutputStream fileOutstream = new FileOutputStream(tempFile);
    Runnable bufferRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          byte[] buffer = new byte[10240];
          int bytesRead;
          while (isBuffering && (bytesRead = instream.read(buffer)) >= 0) {
            if (bytesRead == 0) {
              Thread.sleep(100);
              continue;
            }
            fileOutstream.write(buffer, 0, bytesRead);
            fileOutstream.flush();
            Log.i(TAG, "Written position: " + writePosition);

            writePosition += bytesRead;
            while (isBuffering && (writePosition - readPosition > FILE_BUFFER_AHEAD)) {
              Thread.sleep(100);
            }
          }
        }
        catch (Exception e) {
          Log.e(TAG, "Exception caught while buffering: " + e);
        }
        finally {
          isBuffering = false;
          try {
            fileOutstream.close();
          }
          catch (IOException e) {}
        }
      }
    };
    bufferThread = new Thread(bufferRunnable);
    bufferThread.start();

    byte[] buffer = new byte[4096];
    int bytesRead;

    FileInputStream fileInstream = null;
    try {
      fileInstream = new FileInputStream(tempFile);
      while (readPosition < writePosition || isBuffering) {

        int readSize = buffer.length;
        if (readSize > (writePosition - readPosition)) {
          readSize = writePosition - readPosition;
        }
        bytesRead = fileInstream.read(buffer, 0, readSize);
        if (bytesRead == -1) {
          break;
        }
        else if (bytesRead > 0) {
          outstream.write(buffer, 0, bytesRead);
        }
        else if (bytesRead == 0) {
          Thread.sleep(100);
        }
        readPosition += bytesRead;
        Log.i(TAG, "Streamed position: " + readPosition);

        if (readPosition == writePosition && isBuffering) {
          Thread.sleep(100);
        }
      }
    }
    catch (Exception e) {
      Log.e(TAG, "Exception caught while streaming: " + e);
    }
    finally {
      if (bufferThread != null && bufferThread.isAlive()) {
        bufferThread.interrupt();
        bufferThread.stop();
      }
      if (fileInstream != null) {
        fileInstream.close();
      }
    }
  }

  public static URI getProxyURI(final String url) {
    HTTPServer server = HTTPServer.getInstance();
    Map<String, Object> params = new HashMap<String, Object>() {{
      put("url", url);
    }};
    // /http/ is the path HTTPServer maps to this servlet and throttles, and the target goes in as
    // the url query parameter that service reads.
    String uri = "http://localhost:" + server.getPort() + "/http/?" + APIHelper.formatParams(params);
    return URI.create(uri);
  }

}
