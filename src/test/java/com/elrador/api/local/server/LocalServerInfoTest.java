package com.elrador.api.local.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrador.utils.APIHelper;

import org.junit.Test;

public class LocalServerInfoTest {
    /** get_local_server_info element per PROTOCOL.md: wan_info, root_info and deleted. */
    @Test
    public void serverEntryGivesHostsRootAndDeletedFlag() {
        LocalServerInfo info = new LocalServerInfo();
        info.updateFromServer(APIHelper.getResponseMap("{\"server_id\":\"s1\",\"drive_name\":\"Home\","
                + "\"wan_info\":{\"hosts\":[\"127.0.0.1\"],\"port\":9000,\"ssl_port\":0},\"deleted\":true,"
                + "\"root_info\":{\"server_id\":\"s1\",\"local_server_file_id\":1,\"name\":\"Home\",\"type\":\"folder\"}}"));

        assertEquals("127.0.0.1:9000", info.getWanHosts().get(0).getHostWithPort(false));
        assertEquals(1L, info.getRootInfo().getFileId());
        assertEquals("Home", info.getRootInfo().getFileName());
        assertTrue(info.isDeleted());

        LocalServerInfo bare = new LocalServerInfo();
        bare.updateFromServer(APIHelper.getResponseMap("{\"server_id\":\"s2\"}"));
        assertNull(bare.getRootInfo());
    }
}
