package com.elrador.proxy;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.RandomUtils;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Handler;
import org.mortbay.jetty.MimeTypes;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.servlet.Context;
import org.mortbay.jetty.servlet.DefaultServlet;
import org.mortbay.jetty.servlet.FilterHolder;
import org.mortbay.jetty.servlet.ServletHolder;
import org.mortbay.resource.FileResource;
import org.mortbay.resource.Resource;
import org.mortbay.servlet.ThrottlingFilter;
import org.mortbay.thread.QueuedThreadPool;

public class HTTPServer {

    private static final String TAG = HTTPServer.class.getSimpleName();
    private static final int DEFAULT_PORT = 9866;
    private static final int MAX_POOL_SIZE = 5;

    private static HTTPServer instance = null;

    private int httpPort = DEFAULT_PORT;
    private Server server;
    private Context context;
    private Map<String, File> resourceMap;

    public static HTTPServer getInstance() {
        if (instance == null) {
            instance = new HTTPServer();
        }
        return instance;
    }

    private HTTPServer() {
        // A concurrent map because tokens are added and removed on different request threads.
        this.resourceMap = new ConcurrentHashMap<String, File>();
        init();
    }

    private void init() {
        server = new Server(httpPort);
        // proxy URIs are handed out for the local host only
        for (Connector connector : server.getConnectors()) {
            connector.setHost("127.0.0.1");
        }
        // On stop, Jetty waits up to 1000 ms for requests to finish; stop-at-shutdown also stops
        // the server when the JVM exits.
        server.setGracefulShutdown(1000);
        server.setStopAtShutdown(true);
        server.setThreadPool(new QueuedThreadPool(MAX_POOL_SIZE));

        context = new Context(server, "/");
        server.setHandler(context);
        context.addServlet(new ServletHolder(new FileProxy()), "/file/*");
        context.addServlet(new ServletHolder(new VideoPlayer()), "/video/*");
        context.addServlet(new ServletHolder(new HTTPProxy()), "/http/*");

        ServletHolder staticServlet = new ServletHolder(new DefaultServlet() {
        	@Override
        	public Resource getResource(String pathInContext) {
            // Removing the entry makes each token good for one lookup; an unknown or already used
            // token yields null, and DefaultServlet answers that with not found.
            File file = resourceMap.remove(StringUtils.substringAfter(pathInContext,"/static/"));
            if (file != null) {
              try {
            	return new FileResource(file.toURI().toURL());
              } catch (Exception ex) {
                Log.e(TAG, "Error while serving path: " + pathInContext, ex);
              }
            }
            return null;
          }
        });
        // acceptRanges lets the servlet answer Range requests with partial content, which media
        // players use to seek; gzip is off so files go out as stored.
        staticServlet.setInitParameter("acceptRanges", Boolean.TRUE.toString());
        staticServlet.setInitParameter("aliases", Boolean.TRUE.toString());
        staticServlet.setInitParameter("gzip", Boolean.FALSE.toString());
        context.addServlet(staticServlet, "/static/*");

        HttpServlet crossOriginServlet = new HttpServlet() {
          @Override
          public void service(ServletRequest request, ServletResponse response)
              throws ServletException, IOException {
            // The policy allows Flash content from any domain to load from this server, which the
            // SWF player served under /video/ relies on.
            String crossDomainFile = "<?xml version=\"1.0\"?>\n"
                + "<!DOCTYPE cross-domain-policy SYSTEM \"http://www.adobe.com/xml/dtds/cross-domain-policy.dtd\">\n"
                + "<cross-domain-policy>\n"
                + "<allow-access-from domain=\"*\" secure=\"false\"/>\n"
                + "</cross-domain-policy>";
            response.setContentType("text/xml");
            response.getWriter().write(crossDomainFile);
          }
        };

        context.addServlet(new ServletHolder(crossOriginServlet), "/crossdomain.xml");

        FilterHolder throttlingFilter = new FilterHolder(ThrottlingFilter.class);
        // At most four /http/ requests are let through at once; ThrottlingFilter holds back the
        // rest.
        throttlingFilter.setInitParameter("maximum", "4");
        context.addFilter(throttlingFilter, "/http/", Handler.ALL);

        // add support for MP4 and other video and audio formats
        MimeTypes mimeTypes = new MimeTypes();
        // These extensions decide the Content-Type the static servlet sends; for example, a file
        // ending in .m4a goes out as audio/mp4.
        mimeTypes.addMimeMapping("mp4", "video/mp4");
        mimeTypes.addMimeMapping("m4v", "video/x-m4v");
        mimeTypes.addMimeMapping("mov", "video/quicktime");
        mimeTypes.addMimeMapping("flv", "video/x-flv");
        mimeTypes.addMimeMapping("aac", "audio/x-aac");
        mimeTypes.addMimeMapping("m4a", "audio/mp4");
        context.setMimeTypes(mimeTypes);
    }

    public void forwardToStaticServlet(HttpServletRequest req, HttpServletResponse res, File file)
        throws ServletException, IOException {
        // unique token under which the static servlet looks up the file
        String token = file.getAbsolutePath() + System.currentTimeMillis() + RandomUtils.nextInt();
        // With path /sdcard/a.mp4, time 123 and random number 7, the token is /sdcard/a.mp41237.
        // The forward then goes to /static//sdcard/a.mp41237, whose part after the first /static/
        // is the same token.
        resourceMap.put(token, file);
        // A forward keeps the original request, so headers such as Range reach the static servlet.
        req.getRequestDispatcher("/static/" + token).forward(req, res);
    }

    public MimeTypes getMimeTypes() {
      return context.getMimeTypes();
    }

    public void start() throws Exception {
        server.start();
    }

    /**
     * Start failures are only logged, so callers cannot tell from this call whether the server is
     * running afterwards.
     */
    public void startIfNotRunning() {
        if (!server.isRunning()) {
            try {
                start();
            } catch (Exception e) {
                Log.e(TAG, "Could not start HTTP Server", e);
            }
        }
    }

    public void stop() throws Exception {
        server.stop();
    }

    public int getPort() {
        // Always the default port, since init binds to it with no fallback.
        return httpPort;
    }


}
