package com.elrador.api.parcelable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elrador.utils.APIHelper;

import java.util.Arrays;

import org.junit.Test;

public class ZumoVideoTest {
    /** Video items per PROTOCOL.md (protocol.md 3i): folders are nodes with negative sizes. */
    @Test
    public void videoItemsParseWithTheirFileInfo() {
        ZumoVideo leaf = new ZumoVideo(APIHelper.getResponseMap("{\"id\":5,\"length\":12.5,\"width\":0,\"height\":0,"
                + "\"date_taken\":100,\"audio_streams\":[\"en\",\"de\"],\"drm\":false,"
                + "\"file_info\":{\"server_id\":\"s1\",\"local_server_file_id\":5,\"local_modified\":7,\"size\":99,\"name\":\"a.mp4\"}}"),
                null);
        ZumoVideo folder = new ZumoVideo(APIHelper.getResponseMap("{\"id\":3,\"width\":-1,\"height\":-1,"
                + "\"file_info\":{\"server_id\":\"s1\",\"local_server_file_id\":3,\"local_modified\":7,\"name\":\"Films\"}}"),
                null);

        assertFalse(leaf.isNode());
        assertEquals(5L, leaf.getMediaId());
        assertEquals("s1", leaf.getServerId());
        assertEquals(12.5, leaf.getLength(), 0);
        assertEquals(100000L, leaf.getDateTaken());
        assertEquals(7000L, leaf.getLastModified());
        assertEquals(99L, leaf.getFileSize());
        assertEquals(Arrays.asList("en", "de"), leaf.getAudioStreams());
        assertTrue(folder.isNode());
        assertEquals(7000L, folder.getDateTaken());
        assertEquals("Films", folder.toBasicZumoFile().getFileName());
    }
}
