package com.elrador.api.local.server;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.elrador.api.parcelable.LocalServerStatus;
import com.elrador.api.parcelable.ZumoFile;
import com.elrador.constants.ConnectionType;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.remote.ServerAPI;
import com.elrador.utils.APIHelper;
import com.elrador.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Connection and identity information for a single local Elrador server.
 */
public class LocalServerInfo {
  private static final String TAG = LocalServerInfo.class.getSimpleName();

  public static final String INITIAL_API_VERSION = "0.99";
  public static final String DEFAULT_API_VERSION = "1.0";
  public static final String CURRENT_API_VERSION = "1.0";
  
  /**
   * 5 * 60 * 1000 = 300000 ms.
   */
  private static final int FAILURE_WINDOW = 5 * 60 * 1000; // in millis
  
  private String apiVersion;

  private long lastUpdated;
  
  private List<ConnectionInfo> lanHosts;
  private List<ConnectionInfo> wanHosts;
  private List<ConnectionInfo> relayHosts;
  private ConnectionInfo optimalConnection;

  private String serverId;
  private String driveName;
  private String platform;
  private String appVersion;
  private String osVersion;
  private boolean isLastOnline;
  private ZumoFile rootInfo;
  private boolean deleted;

  private boolean firstDiscovery = true;

  // Flag to indicate whether or not the
  // local server is mounted on an existing
  // mounted server list
  private boolean mounted = false;
  private int numFailures = 0;
  private long lastFailure = 0;
  

  /**
   * Merges a server description map into this object. The lan_info, wan_info and relay_info lists
   * are replaced only when their key is present, so an absent key keeps the previous list.
   */
  public void updateFromServer(Map<String, Object> values) {
    /*
     * lan_info, wan_info and relay_info each have the following format:
     *   hosts => [list of host IPs],
     *   port => port or 0,
     *   ssl_port => SSL port or 0
     * drive_name defaults to server_id when missing.
     */
    if (values.containsKey("lan_info")) 
      lanHosts = parseConnectionInfo((Map<String, Object>)values.get("lan_info"), 
                                     ConnectionType.LAN);
      
    if (values.containsKey("wan_info")) 
      wanHosts = parseConnectionInfo((Map<String, Object>)values.get("wan_info"), 
                                     ConnectionType.WAN);

    if (values.containsKey("relay_info")) 
      relayHosts = parseConnectionInfo((Map<String, Object>)values.get("relay_info"), 
                                       ConnectionType.RELAY);
    
    setServerId(APIHelper.getValue(values, "server_id", ""));
    // This must come after setServerId, because a missing drive_name falls back to the id that was
    // just stored.
    setDriveName(APIHelper.getValue(values, "drive_name", getServerId()));
    setPlatform(APIHelper.getValue(values, "platform", null));
    setAppVersion(APIHelper.getValue(values, "app_version", "0"));
    setOsVersion(APIHelper.getValue(values, "os_version", "0"));
    setApiVersion(APIHelper.getValue(values, "api_version", DEFAULT_API_VERSION));
    // This is the online flag the server reported. isOnline instead reflects the result of our own
    // ping.
    this.isLastOnline = APIHelper.getBooleanValue(values, "is_online", false);
    Map<String, Object> root = APIHelper.getMap(values, "root_info", null);
    this.rootInfo = (root == null) ? null : new ZumoFile(root);
    this.deleted = APIHelper.getBooleanValue(values, "deleted", false);
    this.lastUpdated = System.currentTimeMillis();
  }
  
  public synchronized void refreshConnectionStatus() {
    refreshConnectionStatus(false, null);
  }
  /**
   * Tries WAN first, then LAN, then relay. The first host that answers becomes the optimal
   * connection. If none answers, the previous one is kept only while an equal entry still exists
   * in the current lists.
   */
  public synchronized void refreshConnectionStatus(boolean forceRelay, NetworkInfo networkInfo) {
    ConnectionInfo host = null;
    
    // If we're forcing relay connections, skip WAN/LAN checks entirely.
    if (!forceRelay) {
      // Do we have the local server up on a WAN IP? 
      host = checkConnections(wanHosts, networkInfo);
      if (host != null) {
        // The host came from the WAN list. If any LAN host also answers, it is relabelled LAN but
        // keeps its WAN address.
        host.setType(ConnectionType.WAN);
        // Are we on the local LAN that the local server is up on?
        if (checkConnections(lanHosts, networkInfo) != null)
          host.setType(ConnectionType.LAN);
      }
    }
    
    // If we're forcing relay connections, skip LAN check.
    if (!forceRelay && host == null)
      host = checkConnections(lanHosts, networkInfo);
    
    if (host == null) 
      host = checkConnections(relayHosts, networkInfo);
    
    if (host != null)
      setOptimalConnection(host);
    else if (optimalConnection != null) {
      // Couldn't find an appropriate host, but one exists in memory, try to reuse it
      int index = -1;
      if (lanHosts != null)
        index = lanHosts.indexOf(optimalConnection);
      if (index != -1) 
        optimalConnection = lanHosts.get(index);
      else {
        index = -1;
        if (wanHosts != null)
          index = wanHosts.indexOf(optimalConnection);
        
        if (index != -1) 
          optimalConnection = wanHosts.get(index);
        else {
          index = -1;
          if (relayHosts != null)
            index = relayHosts.indexOf(optimalConnection);

          if (index != -1)
            optimalConnection = relayHosts.get(index);
          else 
            optimalConnection = null;
        }
      }
    }
      
  }
  
  public synchronized boolean validateConnectionStatus() {
    ConnectionInfo conn = getOptimalConnection();
    // No NetworkInfo is passed, so the private-network routing filter is skipped and the host is
    // always pinged.
    return conn != null ? checkConnection(conn, null) : false;
  }

  public boolean includesHost(String host) {
    // Relay hosts are deliberately not matched here.
    return isHostInConnectionList(lanHosts, host) ||
            isHostInConnectionList(wanHosts, host);

  }

  public boolean isFirstDiscovery() {
    return firstDiscovery;
  }

  public void setFirstDiscovery(boolean val) {
    this.firstDiscovery = val;
  }

  public String getServerId() {
    return serverId;
  }

  public void setServerId(String val) {
    this.serverId = val;
  }

  public String getDriveName() {
    return driveName;
  }
  
  public String getServerName() {
    return getDriveName();
  }

  /**
   * While mounted, updateFromServer cannot rename the drive.
   */
  public void setDriveName(String val) {
    // If this server is mounted, its name is immutable
    if (!isMounted())
      this.driveName = val;
  }

  public List<ConnectionInfo> getLanHosts() {
    return lanHosts;
  }

  public void setLanHosts(List<ConnectionInfo> lanHosts) {
    this.lanHosts = lanHosts;
  }

  public List<ConnectionInfo> getWanHosts() {
    return wanHosts;
  }

  public void setWanHosts(List<ConnectionInfo> wanHosts) {
    this.wanHosts = wanHosts;
  }
  
  public List<ConnectionInfo> getRelayHosts() {
    return relayHosts;
  }
  
  public void setRelayHosts(List<ConnectionInfo> relayHosts) {
    this.relayHosts = relayHosts;
  }

  public ConnectionInfo getOptimalConnection() {
    return optimalConnection;
  }

  public void setOptimalConnection(ConnectionInfo optimalConnection) {
    this.optimalConnection = optimalConnection;
  }

  public String getPlatform() {
    return platform;
  }

  public void setPlatform(String platform) {
    this.platform = platform;
  }

  public String getOsVersion() {
    return osVersion;
  }

  public void setOsVersion(String osVersion) {
    this.osVersion = osVersion;
  }

  public String getAppVersion() {
    return appVersion;
  }

  public void setAppVersion(String appVersion) {
    this.appVersion = appVersion;
  }
  
  public String getApiVersion() {
    return apiVersion;
  }

  public void setApiVersion(String newApiVersion) {
    this.apiVersion = newApiVersion;
  }
  
  public long getLastUpdated() {
    return lastUpdated;
  }

  public boolean isMounted() {
    return mounted;
  }
  
  public boolean isLAN() {
    return optimalConnection != null &&
            optimalConnection.getType() == ConnectionType.LAN;
  }

  public boolean isWAN() {
    return optimalConnection != null &&
            optimalConnection.getType() == ConnectionType.WAN;
  }

  public void setMounted(boolean val) {
    this.mounted = val;
  }
  
  public void connectionFailed() {
    this.numFailures += 1;
    this.lastFailure = System.currentTimeMillis();
  }
  
  public int getNumFailures() {
    // The count drops to 0 on the first read more than 300000 ms after the latest failure. For
    // example, 3 failures with the last at t, read at t + 301000, returns 0.
    if (this.numFailures > 0 && (System.currentTimeMillis() - this.lastFailure) > FAILURE_WINDOW)
      this.numFailures = 0;
    return this.numFailures;
  }

  public boolean isOnline() {
    return optimalConnection != null && optimalConnection.isConnectable();
  }
  
  public boolean isLastOnline() {
    return isLastOnline;
  }

  /**
   * The server's root folder as the account service lists it, or null.
   */
  public ZumoFile getRootInfo() {
    return rootInfo;
  }

  /**
   * The account service reports this server as removed from the account.
   */
  public boolean isDeleted() {
    return deleted;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("LocalServer");
    builder.append(" <");
    builder.append("name: ");
    builder.append(this.getDriveName());
    builder.append(", serverId: ");
    builder.append(this.getServerId());
    builder.append(", mounted: ");
    builder.append(isMounted());
    builder.append(", platform: ");
    builder.append(getPlatform());
    builder.append(">\n");
    builder.append("\t");
    builder.append("Optimal Host: ");
    builder.append(this.getOptimalConnection());

    return builder.toString();
  }

  /*
   * Utility function to convert a LocalServer to a Parcelable
   * for use by the Parcelable interface
   */
  public LocalServerStatus asParcelable() {
    String name = this.getDriveName();
    String serverId = this.getServerId();
    // -1 means offline. Otherwise the value is the enum ordinal, so reordering ConnectionType
    // changes what the parcel carries.
    int connectionType = this.isOnline() ?
            this.getOptimalConnection().getType().ordinal() : -1;

    return new LocalServerStatus(name, serverId, connectionType,
            firstDiscovery);
  }

  /*
   * Utility function to convert a list of hosts to ConnectionInfo objects.
   * This function parses the following map (with the given type): 
   *   { hosts => [list of host IPs],
   *     port => provided port for non-SSL or 0,
   *     ssl_port => provided port for SSL (encrypted) or 0 }
   */
  @SuppressWarnings("unchecked")
  private List<ConnectionInfo> parseConnectionInfo(Map<String, Object> info, ConnectionType type) {
    // Always returns a list and never null. It is empty when "hosts" is absent. A missing port or
    // ssl_port becomes 0, and host strings are trimmed.
    List<ConnectionInfo> hosts = 
            Collections.synchronizedList(new ArrayList<ConnectionInfo>());
    List<String> hostList = (List<String>)info.get("hosts");
    if (hostList != null) {
      int port = APIHelper.getIntValue(info, "port", 0);
      int ssl_port = APIHelper.getIntValue(info, "ssl_port", 0);
      for (String host : hostList) {
        ConnectionInfo conn = new ConnectionInfo();
        conn.setHost(host.trim());
        conn.setPort(port);
        conn.setSSLPort(ssl_port);
        conn.setType(type);
        hosts.add(conn);
      }
    }
    return hosts;
  }

  /*
   * Internal function that performs the actual network communication
   * to validate the provided connection info on the specified NetworkInfo.  The
   * NetworkInfo can be null, in which case the host is pinged without
   * checking whether it is reachable on the current network.
   * @param connection
   * @param networkInfo
   * @return true if this connection webserver is connectable
   */
  private boolean checkConnection(ConnectionInfo connection, NetworkInfo networkInfo) {
    boolean connectable = false;
    if (connection == null)
      return false;

    // Ping timeouts are 1000 ms for LAN, 10000 ms for non-LAN hosts on a mobile network, and
    // PING_TIMEOUT otherwise.
    int timeout = ServerAPI.PING_TIMEOUT;
    try {
      // For LAN connections, timeout should be relatively short, as they should
      // be super fast.  Anything above a very short time means we should check
      // for another connection.

      // If the provided network info is a mobile connection, we should provide
      // extra time as the handoff between different connection types could be
      // slow at times
      if (connection.getType() == ConnectionType.LAN)
        timeout = 1000; // 1 sec
      else if (networkInfo != null) {
        if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE)
          timeout = 10000; // 10 secs for mobile connections
      }

      // If we have a network and the host is not routable, bail out early
      String host = connection.getHost();
      
      // With a NetworkInfo, a host judged unroutable is marked not connectable without any ping
      // being sent.
      if (networkInfo != null)  {
        if (shouldConnectToHost(host, networkInfo)) {
          ServerAPI.getInstance().ping(connection.getHostWithPort(false), this, false, timeout);
          connection.setConnectable(true);
          connectable = true;
        } else {
          // Skipping this host, as it's not on the local network
          Log.i(TAG, "Skipping host as it's not on the local network: " + host);
          connection.setConnectable(false);
        }
      } else {
        ServerAPI.getInstance().ping(connection.getHostWithPort(false), this, false, timeout);
        connection.setConnectable(true);
        connectable = true;
      }
    } catch (ServerOfflineException e) {
      Log.i(TAG, String.format("Could not ping %s[%s, %s], error: %s",
              getDriveName(), connection.getType(), connection.getHostWithPort(false),
              e.toString()));
      connectable = false;
      connection.setConnectable(false);
    }
    return connectable;
  }

  /*
   * Utility method to iterate over a list of connections with a given network info,
   * and return the first ConnectionInfo object that was able to successfully established
   * a connection with the local Elrador server
   * @param connections the list of connections
   * @param networkInfo the NetworkInfo to use
   * @return the ConnectionInfo that was able to establish a connection.
   */
  private ConnectionInfo checkConnections(List<ConnectionInfo> connections, NetworkInfo networkInfo) {
    if (connections != null) {
      for (ConnectionInfo connection : connections) {
        // The first host that answers wins, so list order sets the preference. A null list yields
        // null.
        if (checkConnection(connection, networkInfo))
          return connection;
      }
    }
    return null;
  }

  // Utility function to determine if the provided host is in the provided
  // connection list.
  private boolean isHostInConnectionList(List<ConnectionInfo> connections, String host) {
    if (connections != null) {
      for (ConnectionInfo connection : connections) {
        if (connection.getHost() != null && connection.getHost().equals(host)) 
          return true;
      }
    }
    return false;
  }

  /*
   * Utility function to determine if a local server at the given host should be tried,
   * based on the provided NetworkInfo and the current network configuration.  If the
   * host is in a private IP range and the current network is not Wi-Fi, the host is
   * only tried when it is on the same private network as one of the local IP
   * addresses.  All other hosts are tried.
   * @param host the IP to test
   * @param networkInfo the NetworkInfo to check against
   * @return true if a ping should be sent to the provided IP
   */
  private boolean shouldConnectToHost(String host, NetworkInfo networkInfo) {
    // The filter applies only off Wi-Fi. On Wi-Fi, and for any host outside these prefixes, the
    // ping is always attempted.
    if ((StringUtils.startsWith(host, "10.") || // 10.x.x.x
         StringUtils.startsWith(host, "192.168.") || // 192.168.x.x
         StringUtils.startsWith(host, "172.16.")) // 172.16.x.x
        && networkInfo.getType() != ConnectivityManager.TYPE_WIFI) {
      // Make sure we can route to this host
      for (String ip : NetworkUtils.getLocalIpAddresses())
        if (NetworkUtils.isOnSamePrivateNetwork(host, ip))
          return true; // Not important to keep checking if we found one
      // The host is probably not routeable on this network
      return false;
    }
    return true;
  }

  /**
   * Hash and equality use serverId alone. Two instances with the same id compare equal even when
   * their hosts or mounted state differ.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((serverId == null) ? 0 : serverId.hashCode());
    return result;
  }


  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    LocalServerInfo other = (LocalServerInfo) obj;
    if (serverId == null) {
      if (other.serverId != null)
        return false;
    } else if (!serverId.equals(other.serverId))
      return false;
    return true;
  }

}
