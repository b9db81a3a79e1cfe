/*
 * Keeps one shared, in-memory map of local servers keyed by server id, filled lazily from the
 * database on first use and rebuilt on the next access after clearSharedServerList. Callers go
 * through getByServerId or getLocalServers, and both lock the map itself while they read or change
 * it. Each instance wraps a LocalServerInfo and maps it to and from a database row, serializing
 * its three host lists as lists of plain maps. updateServerInfo takes in fresh fields from a newer
 * report, and sendOnlineBroadcast announces the server's online state to the rest of the app.
 */
package com.elrador.local.server;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.ConnectionType;
import com.elrador.db.DBRow;
import com.elrador.db.Database;
import com.elrador.db.SQL;
import com.elrador.droid.ZumoDroid;
import com.elrador.utils.Serializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalServer extends DBRow {

  private static final String TAG = LocalServer.class.getSimpleName();

  private static final String TABLE_NAME = "local_servers";

  /**
   * Null until first use and again after clearSharedServerList; it is only assigned inside the
   * class-synchronized methods.
   */
  private static Map<String, LocalServer> sharedLocalServers = null;
  private LocalServerInfo serverInfo = new LocalServerInfo();
  // Set once the info of a server reported deleted has been taken in (see updateServerInfo).
  private boolean resetContent = false;

  public static LocalServer getByServerId( String serverId ) {
    return getByServerId( serverId, true );
  }

  /**
   * As getByServerId(String), but an unknown id gives null unless create is set.
   */
  public static LocalServer getByServerId( String serverId, boolean create ) {
    // A null or empty id gives null even when create is set, so the map never gets an entry under
    // an empty key.
    if( serverId == null || serverId.equals("") ) return null;
    
    Map<String, LocalServer> servers = getSharedLocalServers();

    // getSharedLocalServers returns a plain HashMap, so the lookup and the insert of a new entry
    // are guarded by the map's own monitor. This keeps two threads from each creating a different
    // instance for the same id.
    synchronized( servers ) {
      LocalServer retServer = servers.get( serverId );
      if( retServer == null && create ) {
        // A server made here exists only in the map until something stores it, and it reports
        // isBrandNew in the meantime.
        retServer = new LocalServer();
        retServer.getServerInfo().setServerId(serverId);
        servers.put( serverId, retServer );
      }
      return retServer;
    }
  }
  
  /**
   * Clears the cached local server list.
   */
  public static synchronized  void clearSharedServerList() {
    sharedLocalServers = null;
  }
  
  /**
   * This is a copy of the cached map's values, taken while holding the map's lock.
   */
  public static Collection<LocalServer> getLocalServers() {
    Map<String, LocalServer> servers = getSharedLocalServers();
    synchronized( servers ) {
      // Callers get their own list and can iterate it without holding the lock, while other
      // threads keep changing the map.
      return new ArrayList<LocalServer>( servers.values() );
    }
  }

  /**
   * Cached map of in memory local servers.  On initialization, reads from db.
   *   clearSharedServerList() will clear the cached list.
   *
   * @return map of servers by server id
   */
  private static synchronized Map<String, LocalServer> getSharedLocalServers() {
    if( sharedLocalServers == null ) {
      Map<String, LocalServer> serverMap = new HashMap<String, LocalServer>();
      List<LocalServer> localServers = Database.getInstance().getList( 
          LocalServer.class, SQL.LOCAL_SERVER_GET_ALL );
      
      // When the query fails, an empty map is still cached, so the database is not asked again
      // until the cache is cleared.
      if( localServers == null ) {
        Log.e( TAG, "Failed to get local servers from db?" );
      } else {
        for( LocalServer localServer : localServers ) {
          // If two rows share a server id, the later row in the result replaces the earlier one.
          serverMap.put( localServer.getServerInfo().getServerId(), localServer );
        }
      }
      
      sharedLocalServers = serverMap;
    } 
  
    return sharedLocalServers;
  }

  public LocalServerInfo getServerInfo() {
    return serverInfo;
  }
  
  public void setServerInfo( LocalServerInfo serverInfo ) {
    this.serverInfo = serverInfo;
  }

  /**
   * Not yet stored in the database.
   */
  public boolean isBrandNew() {
    return isNewRecord();
  }

  /**
   * The server was reported deleted and that report has already been taken in.
   */
  public boolean hasResetContent() {
    return resetContent;
  }

  /**
   * Copies eight fields but not the server id, so the cached entry keeps its key.
   */
  public void updateServerInfo(LocalServerInfo newServer) {
    
    serverInfo.setApiVersion(newServer.getApiVersion());
    serverInfo.setAppVersion(newServer.getAppVersion());    
    serverInfo.setDriveName(newServer.getDriveName());
    serverInfo.setLanHosts(newServer.getLanHosts());
    serverInfo.setOsVersion(newServer.getOsVersion());
    serverInfo.setPlatform(newServer.getPlatform());
    serverInfo.setRelayHosts(newServer.getRelayHosts());
    serverInfo.setWanHosts(newServer.getWanHosts());
    resetContent = newServer.isDeleted();
  }
  
  @Override
  protected void initFromCursor( Cursor c ) {
    // Columns are read by position and must follow the query's order: row id, server_id,
    // drive_name, platform, lan, wan, relay, visible, api_version. With the visible column at
    // index 7 skipped, api_version is read from index 8.
    int i = 0;
    serverInfo = new LocalServerInfo();
    setId(c.getLong(i++));
    serverInfo.setServerId(c.getString(i++));
    serverInfo.setDriveName(c.getString(i++));
    serverInfo.setPlatform(c.getString(i++));
    // A stored list that deserializes to null comes back as an empty list rather than null.
    List<ConnectionInfo> lanInfo = convertListCIMapToObj((List<Map<String, Object>>) Serializer.deserialize( c.getString(i++) ) );
    List<ConnectionInfo> wanInfo = convertListCIMapToObj((List<Map<String, Object>>) Serializer.deserialize( c.getString(i++) ) );
    List<ConnectionInfo> relayInfo = convertListCIMapToObj((List<Map<String, Object>>) Serializer.deserialize( c.getString(i++) ) );
    serverInfo.setLanHosts(lanInfo);
    serverInfo.setWanHosts(wanInfo);
    serverInfo.setRelayHosts(relayInfo);
    //skip over the visible column
    i++;
    serverInfo.setApiVersion(c.getString(i++));
  }  
  
  @Override
  public String getTableName() {
    return TABLE_NAME;
  }

  @Override
  public ContentValues getValues() {
    ContentValues values = new ContentValues();

    values.put( "server_id", serverInfo.getServerId() );
    values.put( "drive_name", serverInfo.getDriveName() );
    values.put( "platform", serverInfo.getPlatform() );
    // A null host list is stored as an empty serialized list, so reading it back gives an empty
    // list.
    List<Map<String, Object>> lanInfo = convertListCIObjToMap( serverInfo.getLanHosts() );
    List<Map<String, Object>> wanInfo = convertListCIObjToMap( serverInfo.getWanHosts() );
    List<Map<String, Object>> relayInfo = convertListCIObjToMap( serverInfo.getRelayHosts() );
    values.put( "lan_info", Serializer.serialize( lanInfo ));
    values.put( "wan_info", Serializer.serialize( wanInfo ));
    values.put( "relay_info", Serializer.serialize( relayInfo ));
    
    //Stored servers are always marked visible.
    values.put( "visible", 1 );
    
    values.put( "api_version", serverInfo.getApiVersion() );
    return values;
  }
  
  private List<Map<String, Object>> convertListCIObjToMap(List<ConnectionInfo> list) {

    if (list != null) {
      List<Map<String, Object>> retMap = new ArrayList<Map<String, Object>>(list.size());

      for (ConnectionInfo cInfo : list) {
        retMap.add(convertCIObjToMap(cInfo));
      }

      return retMap;
    } else {
      // This empty list cannot be modified, so code that adds hosts to a list returned here throws
      // UnsupportedOperationException.
      return Collections.emptyList();
    }
  }
  
  
  private Map<String, Object> convertCIObjToMap(ConnectionInfo cInfo) {
    // A null entry stays null in the converted list and is written out as such.
    if( cInfo == null ) return null;
    
    Map<String, Object> retMap = new HashMap<String, Object>();
    retMap.put( "host", cInfo.getHost() );
    retMap.put( "port", cInfo.getPort() );
    retMap.put( "ssl_port", cInfo.getSSLPort() );
    // The type is written as text and read back with ConnectionType.valueOf, so the two only match
    // while toString returns the constant's name.
    retMap.put( "type", cInfo.getType().toString() );
    
    return retMap;
  } 
  
  private List<ConnectionInfo> convertListCIMapToObj(List<Map<String, Object>> list) {

    if (list != null) {
      List<ConnectionInfo> retList = new ArrayList<ConnectionInfo>(list.size());

      for (Map<String, Object> cMap : list) {
        retList.add(convertCIMapToObj(cMap));
      }

      return retList;
    } else {
      return Collections.emptyList();
    }
  }  
  
  private ConnectionInfo convertCIMapToObj(Map<String, Object> cMap) {
    if( cMap == null ) return null;
    
    ConnectionInfo retObj = new ConnectionInfo();
    
    retObj.setHost(  (String)cMap.get("host") );
    // The deserializer is expected to give whole numbers as Long; any other boxed type throws
    // ClassCastException when it is cast here.
    retObj.setPort(  ((Long)cMap.get("port")).intValue() );
    retObj.setSSLPort(  ((Long)cMap.get("ssl_port")).intValue() );
    retObj.setType(  ConnectionType.valueOf( (String)cMap.get("type") ) );
    
    return retObj;
  }  
  

  public void sendOnlineBroadcast() {

    // Sends the status held in the current server info; the overload below lets a caller announce
    // a different status.
    sendOnlineBroadcast( getServerInfo().isOnline() );
  }    
  
  public void sendOnlineBroadcast( boolean onlineStatus ) {    
    Intent onlineIntent = new Intent("com.elrador.droid.status.ONLINE_STATUS_CHANGED");
    onlineIntent.putExtra("com.elrador.local.server.serverId", getServerInfo().getServerId());
    onlineIntent.putExtra("com.elrador.local.server.driveName", getServerInfo().getServerName());
    onlineIntent.putExtra("com.elrador.local.server.serverStatus", onlineStatus);
    ZumoDroid.getAppContext().sendBroadcast( onlineIntent );
  }

  @Override
  public int hashCode() {
    // The hash and equals below look only at serverInfo and ignore the database row id, so two
    // rows with equal info count as equal.
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((serverInfo == null) ? 0 : serverInfo.hashCode());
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
    LocalServer other = (LocalServer) obj;
    if (serverInfo == null) {
      if (other.serverInfo != null)
        return false;
    } else if (!serverInfo.equals(other.serverInfo))
      return false;
    return true;
  }

  @Override
  public String toString() {
    return super.toString() + ", ServerID=" + getServerInfo().getServerId()
      + ", Name=" + getServerInfo().getServerName();
  }
}
