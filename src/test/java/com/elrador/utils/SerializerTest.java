/*
 * Round-trips a list holding one map through Serializer.serialize and deserialize, then checks
 * each value's type afterwards. It also checks that deserializing null gives null.
 */
package com.elrador.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SerializerTest {
    /** LocalServer casts port to Long, Playlist reads List<Long>, TransferManager reads List<Map>. */
    @Test
    @SuppressWarnings("unchecked")
    public void roundTripGivesTheTypesCallersCastTo() {
        Map<String, Object> conn = new HashMap<String, Object>();
        conn.put("host", "127.0.0.1");
        conn.put("port", 8080);
        conn.put("secure", Boolean.TRUE);
        conn.put("tracks", Arrays.asList(1L, 2L));
        conn.put("missing", null);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        list.add(conn);

        List<Map<String, Object>> back = (List<Map<String, Object>>) Serializer.deserialize(Serializer.serialize(list));

        Map<String, Object> m = back.get(0);
        assertEquals("127.0.0.1", m.get("host"));
        // The port goes in as the Integer 8080 and must come back as a Long, so widening integers
        // on the way through is part of what is asserted.
        assertEquals(Long.valueOf(8080), (Long) m.get("port"));
        assertEquals(Boolean.TRUE, (Boolean) m.get("secure"));
        assertEquals(Arrays.asList(1L, 2L), (List<Long>) m.get("tracks"));
        // A null value inside the map and a null input to deserialize both come back as null
        // rather than raising an error.
        assertNull(m.get("missing"));
        assertNull(Serializer.deserialize(null));
    }
}
