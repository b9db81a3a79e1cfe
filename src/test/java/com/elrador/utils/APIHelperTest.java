/*
 * Checks APIHelper in both directions of the API wire format. createURI turns a parameter map into
 * an encoded query. getResponseMap and the get*Value helpers turn a JSON reply into the Java types
 * callers cast to, including for empty and non-JSON bodies.
 */
package com.elrador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class APIHelperTest {
    @Test
    public void createURIEncodesTheQueryAndLeavesOutNulls() {
        // A TreeMap fixes the keys in alphabetical order, which the exact string comparison below
        // depends on. The null platform value must be dropped rather than sent as a key.
        Map<String, Object> params = new TreeMap<String, Object>();
        params.put("path", "/Music/a b&c.mp3");
        params.put("include_ancestors", true);
        params.put("file_id", 7L);
        params.put("platform", null);

        URI uri = APIHelper.createURI(URI.create("http://127.0.0.1:9/api/upload"), params);

        assertEquals("http://127.0.0.1:9/api/upload?file_id=7&include_ancestors=true&path=%2FMusic%2Fa%20b%26c.mp3",
                uri.toString());
        // getQuery decodes the percent escapes, so %2F, %20 and %26 come back as slash, space and
        // ampersand, and the original path is recovered.
        assertEquals("/Music/a b&c.mp3", uri.getQuery().substring(uri.getQuery().indexOf("path=") + 5));
    }

    /** Existing code casts (Long) storage_left and tracks, (Boolean) exists, and reads video_info as a map. */
    @Test
    @SuppressWarnings("unchecked")
    public void repliesParseToTheTypesCallersCastTo() throws IOException {
        Map<String, Object> reply = APIHelper.getResponseMap(new ByteArrayInputStream(
                "{\"storage_left\":123,\"exists\":true,\"tracks\":[1,2],\"video_info\":{\"width\":640},\"status\":\"205\"}"
                        .getBytes("UTF-8")));

        assertEquals(Long.valueOf(123), (Long) reply.get("storage_left"));
        assertEquals(Boolean.TRUE, (Boolean) reply.get("exists"));
        assertEquals(Arrays.asList(1L, 2L), (List<Long>) reply.get("tracks"));
        assertEquals(640, APIHelper.getIntValue(APIHelper.getMap(reply, "video_info", null), "width", -1));
        // status arrives as the string "205" yet reads as 205, and the absent last_synced falls
        // back to its default of 1.
        assertEquals(205, APIHelper.getLongValue(reply, "status", 200));
        assertEquals(1, APIHelper.getLongValue(reply, "last_synced", 1));
        // An empty body yields null rather than an exception, while the HTML body below must raise
        // IOException.
        assertNull(APIHelper.getResponseMap(new ByteArrayInputStream(new byte[0])));
        try {
            APIHelper.getResponseMap(new ByteArrayInputStream("<html>".getBytes("UTF-8")));
            fail("not JSON");
        } catch (IOException expected) {
        }
    }
}
