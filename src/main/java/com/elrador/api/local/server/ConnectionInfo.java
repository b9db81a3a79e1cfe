package com.elrador.api.local.server;

import com.elrador.constants.ConnectionType;

/**
 * One address of a local server (host, plain port, SSL port or 0) and the result of its last ping.
 */
public class ConnectionInfo {
  private String host;
  private int port;
  private int sslPort;
  private ConnectionType type;
  private boolean connectable;

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  /** 0 means the server takes no SSL on this address. */
  public int getSSLPort() {
    return sslPort;
  }

  public void setSSLPort(int sslPort) {
    this.sslPort = sslPort;
  }

  public ConnectionType getType() {
    return type;
  }

  public void setType(ConnectionType type) {
    this.type = type;
  }

  public boolean isConnectable() {
    return connectable;
  }

  public void setConnectable(boolean connectable) {
    this.connectable = connectable;
  }

  public String getHostWithPort(boolean secure) {
    return host + ":" + (secure ? sslPort : port);
  }

  /** "httpz" (the scheme ServerAPI registers for the pinned certificate) when SSL applies. */
  public String getSSLScheme() {
    return sslPort > 0 ? "httpz" : "http";
  }

  /**
   * Equal when the address is: LocalServerInfo finds its kept connection again in freshly parsed
   * lists, where a WAN host that answered on the LAN may carry another type.
   */
  @Override
  public int hashCode() {
    return ((host == null ? 0 : host.hashCode()) * 31 + port) * 31 + sslPort;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (!(obj instanceof ConnectionInfo))
      return false;
    ConnectionInfo other = (ConnectionInfo) obj;
    return port == other.port && sslPort == other.sslPort
        && (host == null ? other.host == null : host.equals(other.host));
  }

  @Override
  public String toString() {
    return type + " " + getHostWithPort(false);
  }
}
