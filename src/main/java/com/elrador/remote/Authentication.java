package com.elrador.remote;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.configuration.BrandSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.exceptions.ServerValidationException;
import com.elrador.utils.APIHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/*
 * Wire protocol (the stand-ins in stubs/ answer exactly this; full text: PROTOCOL.md).
 * - Plain HTTP/1.1, JSON replies; integers are read as Long, booleans as Boolean.
 * - Account service: http://<BrandSettings.getCurrentDomain()>/api/<action>, the domain being a
 *   "host:port" setting. Home server: http://<host>:<port>/api/<action> on the LocalServerInfo's
 *   optimal connection (httpz://<host>:<ssl_port> instead when ssl_port > 0 and the scheme is set up).
 * - GET with the parameters in the query string; only the home server's upload is a POST.
 * - Signed requests carry token=<token>, timestamp=<ms since the epoch>, and
 *   signature=lowercase hex HMAC-SHA1(key = secret (UTF-8), message = token + timestamp).
 *   Home-server calls add server_id=<id> (and the X-Elrador-Server_id header, from ServerAPI).
 * - Errors: non-2xx with {"error":"<message>"}.
 * - signin (email, password, platform, version) and signup (fullname, email, password,
 *   password_verify, platform, version) are unsigned; verify (platform, version) is signed. All
 *   three answer {"token","secret","email","name"}; 401 = rejected (null here), 400 = refused input
 *   (ServerValidationException with the "error" text), anything else RemoteServerException.
 */
public class Authentication {

  private static final Map<String, Authentication> instances = new HashMap<String, Authentication>();

  private final String domain;

  private Authentication(String domain) {
    this.domain = domain;
  }

  /**
   * One instance per account domain ("host:port").
   */
  public static synchronized Authentication getAuthentication(String domain) {
    Authentication auth = instances.get(domain);
    if (auth == null) {
      auth = new Authentication(domain);
      instances.put(domain, auth);
    }
    return auth;
  }

  public static Authentication getInstance() {
    return getAuthentication(BrandSettings.getCurrentDomain());
  }

  public UserCredentials signin(String email, String password) throws RemoteServerException {
    return signin(email, password, null, null);
  }

  public UserCredentials signin(String email, String password, String platform, String version)
      throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("email", email);
    params.put("password", password);
    params.put("platform", platform);
    params.put("version", version);
    return getCredentials("signin", params);
  }

  public UserCredentials signup(String fullname, String email, String password, String passwordVerify)
      throws RemoteServerException {
    return signup(fullname, email, password, passwordVerify, null, null);
  }

  public UserCredentials signup(String fullname, String email, String password, String passwordVerify,
      String platform, String version) throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("fullname", fullname);
    params.put("email", email);
    params.put("password", password);
    params.put("password_verify", passwordVerify);
    params.put("platform", platform);
    params.put("version", version);
    return getCredentials("signup", params);
  }

  public UserCredentials verifyAuthentication(String token, String secret) throws RemoteServerException {
    return verifyAuthentication(token, secret, null, null);
  }

  /**
   * Returns the refreshed credentials, or null when the account service rejects these.
   */
  public UserCredentials verifyAuthentication(String token, String secret, String platform, String version)
      throws RemoteServerException {
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("platform", platform);
    params.put("version", version);
    addSignature(token, secret, params);
    return getCredentials("verify", params);
  }

  /**
   * Adds token, timestamp and signature to the parameters of a request or resource URI.
   */
  public void addSignature(String token, String secret, Map<String, Object> params) {
    String timestamp = Long.toString(System.currentTimeMillis());
    params.put("token", token);
    params.put("timestamp", timestamp);
    params.put("signature", sign(secret, token + timestamp));
  }

  /**
   * Lowercase hex HMAC-SHA1 of message, keyed with the secret.
   */
  static String sign(String secret, String message) {
    try {
      Mac mac = Mac.getInstance("HmacSHA1");
      mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes("UTF-8"), "HmacSHA1"));
      byte[] digest = mac.doFinal(message.getBytes("UTF-8"));
      StringBuilder hex = new StringBuilder(digest.length * 2);
      for (byte b : digest) {
        hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
      }
      return hex.toString();
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("HmacSHA1 unavailable", e);
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Base URI of an action: the account service for a null server, else the server's optimal
   * connection (ServerOfflineException when it has none).
   */
  public URI getAPIURI(LocalServerInfo lsi, String actionName) throws RemoteServerException {
    return getAPIURI(lsi, actionName, true);
  }

  /**
   * secure picks the connection's SSL port and scheme when it has one and ServerAPI registered
   * that scheme; otherwise plain http on the port.
   */
  public URI getAPIURI(LocalServerInfo lsi, String actionName, boolean secure) throws RemoteServerException {
    String base;
    if (lsi == null) {
      base = "http://" + domain;
    } else {
      ConnectionInfo connection = lsi.getOptimalConnection();
      if (connection == null) {
        throw new ServerOfflineException("No connection to server " + lsi.getServerId());
      }
      if (secure && connection.getSSLPort() > 0
          && ServerAPI.getInstance().supportsSSLScheme(connection.getSSLScheme())) {
        base = connection.getSSLScheme() + "://" + connection.getHostWithPort(true);
      } else {
        base = "http://" + connection.getHostWithPort(false);
      }
    }
    try {
      return new URI(base + "/api/" + actionName);
    } catch (URISyntaxException e) {
      throw new RemoteServerException("Bad server address: " + base, e);
    }
  }

  private UserCredentials getCredentials(String action, Map<String, Object> params)
      throws RemoteServerException {
    ServerAPI api = ServerAPI.getInstance();
    HttpResponse response = null;
    try {
      response = api.executeRequest(new HttpGet(APIHelper.createURI(getAPIURI(null, action), params)), null);
      int status = response.getStatusLine().getStatusCode();
      if (status == HttpStatus.SC_UNAUTHORIZED) {
        return null;
      }
      HttpEntity entity = response.getEntity();
      Map<String, Object> reply = (entity == null) ? null : APIHelper.getResponseMap(entity.getContent());
      if (status == HttpStatus.SC_BAD_REQUEST) {
        throw new ServerValidationException(APIHelper.getValue(reply, "error", "Invalid input"));
      }
      if (status != HttpStatus.SC_OK || reply == null) {
        throw new RemoteServerException("API method " + action + " failed: "
            + APIHelper.getValue(reply, "error", null), status);
      }
      return new UserCredentials(APIHelper.getValue(reply, "token", null),
          APIHelper.getValue(reply, "secret", null), APIHelper.getValue(reply, "email", null),
          APIHelper.getValue(reply, "name", null));
    } catch (RemoteServerException e) {
      throw e;
    } catch (IOException e) {
      throw new RemoteServerException("API method " + action + " failed", e);
    } finally {
      api.finishResponse(response);
    }
  }
}
