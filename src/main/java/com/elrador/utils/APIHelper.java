package com.elrador.utils;

import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.remote.Authentication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

/**
 * Request building and reply parsing for the server APIs. Replies are JSON, read by JSONReader:
 * integers come back as Long, booleans as Boolean, arrays as List and objects as Map.
 */
public class APIHelper {

  public static String getValue(Map<String, Object> map, String key, String def) {
    Object value = (map == null) ? null : map.get(key);
    return (value == null) ? def : value.toString();
  }

  /**
   * A number, or a string holding one; anything else (or nothing) gives def.
   */
  public static long getLongValue(Map<String, Object> map, String key, long def) {
    Object value = (map == null) ? null : map.get(key);
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    return (value instanceof String) ? getLongValueOf((String) value, def) : def;
  }

  public static int getIntValue(Map<String, Object> map, String key, int def) {
    return (int) getLongValue(map, key, def);
  }

  /**
   * A Boolean, a non-zero number, or the strings "true"/"1".
   */
  public static boolean getBooleanValue(Map<String, Object> map, String key, boolean def) {
    Object value = (map == null) ? null : map.get(key);
    if (value instanceof Boolean) {
      return (Boolean) value;
    } else if (value instanceof Number) {
      return ((Number) value).longValue() != 0;
    } else if (value instanceof String) {
      return "true".equalsIgnoreCase((String) value) || "1".equals(value);
    }
    return def;
  }

  @SuppressWarnings("unchecked")
  public static Map<String, Object> getMap(Map<String, Object> map, String key, Map<String, Object> def) {
    Object value = (map == null) ? null : map.get(key);
    return (value instanceof Map) ? (Map<String, Object>) value : def;
  }

  public static long getLongValueOf(String value, long def) {
    if (value == null) {
      return def;
    }
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }

  /**
   * Parses a JSON reply body; an empty body gives null, a malformed one an IOException.
   */
  public static Map<String, Object> getResponseMap(InputStream in) throws IOException {
    try {
      return getResponseMap(getResponseText(in));
    } catch (IllegalArgumentException e) {
      throw new IOException("Malformed reply: " + e.getMessage());
    }
  }

  /**
   * Parses a JSON object (with JSONReader); an empty text gives null, anything but an object
   * throws IllegalArgumentException.
   */
  @SuppressWarnings("unchecked")
  public static Map<String, Object> getResponseMap(String json) {
    if (json == null || json.trim().length() == 0) {
      return null;
    }
    Object value = new JSONReader().read(json);
    if (!(value instanceof Map)) {
      throw new IllegalArgumentException("Not a JSON object: " + json);
    }
    return (Map<String, Object>) value;
  }

  public static String getResponseText(InputStream in) throws IOException {
    if (in == null) {
      return null;
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      StreamUtils.copyStream(in, out);
      return out.toString("UTF-8");
    } finally {
      in.close();
    }
  }

  /**
   * base plus the URL-encoded parameters as its query.
   */
  public static URI createURI(URI base, Map<String, Object> params) {
    String query = formatParams(params);
    if (query.length() == 0) {
      return base;
    }
    String uri = base.toString();
    return URI.create(uri + (uri.indexOf('?') < 0 ? "?" : "&") + query);
  }

  /**
   * Base URI of a resource action on the account service (only null is ever passed for the
   * server). vanityURL asks for a friendly host, which the account service does not have.
   */
  public static URI constructURI(LocalServerInfo server, String action, boolean vanityURL)
      throws RemoteServerException {
    return Authentication.getInstance().getAPIURI(server, action);
  }

  /**
   * "k=v&k2=v2", keys and values percent-encoded as UTF-8; null values are left out.
   */
  public static String formatParams(Map<String, Object> params) {
    StringBuilder query = new StringBuilder();
    if (params != null) {
      for (Map.Entry<String, Object> param : params.entrySet()) {
        if (param.getValue() == null) {
          continue;
        }
        if (query.length() > 0) {
          query.append('&');
        }
        query.append(encode(param.getKey())).append('=').append(encode(param.getValue().toString()));
      }
    }
    return query.toString();
  }

  private static String encode(String text) {
    try {
      return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
    } catch (UnsupportedEncodingException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * A form-encoded body, or null when there is nothing to send.
   */
  public static HttpEntity convertParamsToEntity(Map<String, Object> params) throws UnsupportedEncodingException {
    String body = formatParams(params);
    if (body.length() == 0) {
      return null;
    }
    StringEntity entity = new StringEntity(body, "UTF-8");
    entity.setContentType("application/x-www-form-urlencoded");
    return entity;
  }
}
