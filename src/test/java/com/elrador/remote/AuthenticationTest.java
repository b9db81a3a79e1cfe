/*
 * Checks two things the Authentication object for a given account domain produces. One is the
 * token, timestamp and signature fields that addSignature puts into a request's parameter map,
 * with the signature recomputed here using the JDK's HmacSHA1. The other is the API URIs getAPIURI
 * builds for the account domain or for a home server's optimal connection.
 */
package com.elrador.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.ConnectionType;
import com.elrador.exceptions.ServerOfflineException;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AuthenticationTest {
    /** PROTOCOL.md: signature = lowercase hex HMAC-SHA1(key = secret, message = token + timestamp). */
    @Test
    public void signatureIsHmacOfTokenAndTimestamp() throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        Authentication.getAuthentication("127.0.0.1:1").addSignature("tok", "sec", params);

        // The timestamp is read back from whatever addSignature stored, so the expected signature
        // is computed over exactly the same value.
        String timestamp = (String) params.get("timestamp");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("sec".getBytes("UTF-8"), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits. %02x zero-pads and prints a byte's
        // two's-complement value, so 5 gives 05 and -1 gives ff, never a sign.
        for (byte b : mac.doFinal(("tok" + timestamp).getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        assertEquals("tok", params.get("token"));
        assertEquals(hex.toString(), params.get("signature"));
        // Throws NumberFormatException, and so fails the test, unless the timestamp is a decimal
        // long.
        Long.parseLong(timestamp);
    }

    /** null = the account domain setting; a home server = its optimal connection, or offline. */
    @Test
    public void apiURIsGoToTheAccountDomainOrTheServersConnection() throws Exception {
        Authentication auth = Authentication.getAuthentication("127.0.0.1:8123");
        assertEquals("http://127.0.0.1:8123/api/signin", auth.getAPIURI(null, "signin").toString());

        LocalServerInfo server = new LocalServerInfo();
        server.setServerId("s1");
        // With no optimal connection set, getAPIURI must throw ServerOfflineException. The empty
        // catch is the passing path and fail() the failing one.
        try {
            auth.getAPIURI(server, "list");
            fail("no connection yet");
        } catch (ServerOfflineException expected) {
        }
        // Once a connection is set, its host and port replace the account domain's in the URI,
        // while the path stays /api/ plus the action.
        ConnectionInfo connection = new ConnectionInfo();
        connection.setHost("127.0.0.1");
        connection.setPort(9000);
        connection.setType(ConnectionType.WAN);
        server.setOptimalConnection(connection);
        assertEquals("http://127.0.0.1:9000/api/list", auth.getAPIURI(server, "list").toString());
    }
}
