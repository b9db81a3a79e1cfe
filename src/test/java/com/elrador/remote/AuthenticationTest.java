package com.elrador.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.local.server.ConnectionInfo;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.constants.ConnectionType;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerOfflineException;
import com.elrador.exceptions.ServerValidationException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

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

        String timestamp = (String) params.get("timestamp");
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec("sec".getBytes("UTF-8"), "HmacSHA1"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(("tok" + timestamp).getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        assertEquals("tok", params.get("token"));
        assertEquals(hex.toString(), params.get("signature"));
        Long.parseLong(timestamp);
    }

    /** null = the account domain setting; a home server = its optimal connection, or offline. */
    @Test
    public void apiURIsGoToTheAccountDomainOrTheServersConnection() throws Exception {
        Authentication auth = Authentication.getAuthentication("127.0.0.1:8123");
        assertEquals("http://127.0.0.1:8123/api/signin", auth.getAPIURI(null, "signin").toString());

        LocalServerInfo server = new LocalServerInfo();
        server.setServerId("s1");
        try {
            auth.getAPIURI(server, "list");
            fail("no connection yet");
        } catch (ServerOfflineException expected) {
        }
        ConnectionInfo connection = new ConnectionInfo();
        connection.setHost("127.0.0.1");
        connection.setPort(9000);
        connection.setType(ConnectionType.WAN);
        server.setOptimalConnection(connection);
        assertEquals("http://127.0.0.1:9000/api/list", auth.getAPIURI(server, "list").toString());
    }

    /** 200 = credentials, 401 = rejected (null), 400 = the server's reason, else a server failure. */
    @Test
    public void signinOutcomesFollowTheReplyStatus() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/signin", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String query = exchange.getRequestURI().getQuery();
                int status = Integer.parseInt(query.substring(query.indexOf("password=") + 9, query.indexOf("password=") + 12));
                byte[] body = (status == 200 ? "{\"token\":\"t\",\"secret\":\"s\",\"email\":\"a@b\",\"name\":\"A\"}"
                        : "{\"error\":\"Email taken\"}").getBytes("UTF-8");
                exchange.sendResponseHeaders(status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            Authentication auth = Authentication.getAuthentication("127.0.0.1:" + server.getAddress().getPort());
            assertEquals(new UserCredentials("t", "s", "a@b", "A"), auth.signin("a@b", "200", "Android", "1"));
            assertNull(auth.signin("a@b", "401", "Android", "1"));
            try {
                auth.signin("a@b", "400", "Android", "1");
                fail("400 is a validation error");
            } catch (ServerValidationException e) {
                assertEquals("Email taken", e.getMessage());
            }
            try {
                auth.signin("a@b", "500", "Android", "1");
                fail("500 is a server failure");
            } catch (RemoteServerException e) {
                assertFalse(e instanceof ServerValidationException);
            }
        } finally {
            server.stop(0);
        }
    }
}
