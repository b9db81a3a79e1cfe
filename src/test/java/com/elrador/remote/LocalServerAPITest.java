/*
 * Builds a thumbnail URI for a LAN home server through LocalServerAPI and checks it from the
 * outside. The query alone must carry the node id, the size limits, the server id, and the token
 * with a signature.
 */
package com.elrador.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrador.api.StreamParams;
import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.ConnectionType;
import com.elrador.constants.internal.ResourceType;

import java.net.URI;

import org.junit.Test;

public class LocalServerAPITest {
    /** Resource URLs are handed to players and proxies, so they carry id, size, server and signature. */
    @Test
    public void resourceURIsAreSelfContained() throws Exception {
        LocalServerInfo server = new LocalServerInfo();
        server.setServerId("s1");
        ConnectionInfo connection = new ConnectionInfo();
        connection.setHost("127.0.0.1");
        connection.setPort(9000);
        connection.setType(ConnectionType.LAN);
        server.setOptimalConnection(connection);
        StreamParams params = new StreamParams();
        params.maxWidth = 160;
        params.maxHeight = 120;

        // Only the second id, 42, is given. The query must name it as video_node_id, and the first
        // id of -1 must leave file_id out entirely.
        URI uri = LocalServerAPI.getInstance().createResourceURI("tok", "sec", server, -1L, 42L, -1L,
                params, ResourceType.THUMBNAIL, true);

        assertEquals("http://127.0.0.1:9000/api/thumbnail", uri.getScheme() + "://" + uri.getAuthority() + uri.getPath());
        // Wrapping the query in ampersands lets each contains check match a whole key=value pair.
        // For example, &max_width=160& cannot match a value such as 1600 or a longer key ending in
        // max_width.
        String query = "&" + uri.getQuery() + "&";
        assertTrue(query, query.contains("&video_node_id=42&"));
        assertFalse(query, query.contains("file_id="));
        assertTrue(query, query.contains("&max_width=160&") && query.contains("&max_height=120&"));
        assertTrue(query, query.contains("&server_id=s1&") && query.contains("&token=tok&"));
        assertTrue(query, query.contains("&signature="));
    }
}
