/*
 * Serves a Flash video player through the embedded server. /video/player returns an HTML page,
 * built from a raw resource, with the video_uri parameter filled in and the player reference
 * pointing at /video/flash_player.swf. That SWF is handed to HTTPServer's static servlet.
 * getPlayerURI builds the page URL, and other paths under /video/ get no body.
 */
package com.elrador.proxy;

import com.elrador.api.R;
import com.elrador.droid.ZumoDroid;
import com.elrador.droid.utils.AssetHelper;
import com.elrador.utils.APIHelper;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class VideoPlayer extends HttpServlet {
	
	private static final long    serialVersionUID = 187363521069693241L;
	
	@Override
	public void service(ServletRequest request, ServletResponse response)
		throws ServletException, IOException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;
		
		// The path after the /video servlet mapping, so /video/player gives /player.
		String path = req.getPathInfo();
		if (path.equals("/player")) {
			sendHTMLFile(res, req.getParameter("video_uri"));
		} else if (path.equals("/flash_player.swf")) {
			sendFlash(req,res);
		}
	}

	private void sendHTMLFile(final HttpServletResponse res, final String videoURI)
		throws IOException {
		File htmlFile = AssetHelper.getRawResourceFile(
			ZumoDroid.getInstance(), R.raw.html_video_player, "video/video_player.html"
		);
		Reader reader = new FileReader(htmlFile);
		char[] buf = new char[1024];
		StringBuffer stringBuffer = new StringBuffer();
		int charsRead;
		while ((charsRead = reader.read(buf)) > 0) {
			stringBuffer.append(buf, 0, charsRead);
		}
		reader.close();
		String htmlContent = stringBuffer.toString();
		htmlContent = htmlContent.replaceAll(
			"\\$VIDEO_LOCATION_ENCODED",
			URLEncoder.encode(videoURI, "UTF-8")
		).replaceAll(
			"\\$PLAYER_LOCATION",
			"/video/flash_player.swf"
		);
		// The length is counted in bytes of the response's character encoding, the same encoding
		// the writer below uses, so it matches what is sent even for multi-byte characters.
		res.setContentLength(htmlContent.getBytes(res.getCharacterEncoding()).length);
		res.setContentType("text/html");
		OutputStreamWriter writer = new OutputStreamWriter(res.getOutputStream(), res.getCharacterEncoding());
		writer.write(htmlContent);
		writer.flush();
	}
	
	private void sendFlash(final HttpServletRequest req, final HttpServletResponse res)
		throws IOException, ServletException {
		File swfFile = AssetHelper.getRawResourceFile(
			ZumoDroid.getInstance(), R.raw.swf_video_player, "video/video_player.swf"
		);
		// Going through the static servlet gives the SWF the same range handling as other served
		// files.
		HTTPServer.getInstance().forwardToStaticServlet(req, res, swfFile);
	}

	public static URI getPlayerURI(final String videoURI) {
	    HTTPServer server = HTTPServer.getInstance();
	    Map<String, Object> params = new HashMap<String, Object>() {{
	      put("video_uri", videoURI);
	    }};
	    String uri = "http://127.0.0.1:" + server.getPort() + "/video/player?" + APIHelper.formatParams(params);
	    return URI.create(uri);
	}

}
