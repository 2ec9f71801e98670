package com.evvinia.lib.centraldata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evvinia.lib.utility.NetUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server stand-in answers the central catalogue from what was uploaded to it. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
    private LocalServer server;
    private String call;

    @Before
    public void setUp() throws Exception {
        server = LocalServer.start();
        ServerConfig.setBaseUrl(server.baseUrl());
        call = ServerConfig.controlUrls[0] + "shelfremotecall.php?action=";
    }

    @After
    public void tearDown() {
        server.stop();
        ServerConfig.setBaseUrl("");
    }

    @Test
    public void searchentryFindsWhatAddentryStored() {
        String table = "@2[[-9--]]@15[[-13--]]Dune[[-9--]]Frank Herbert";
        assertEquals("OK", NetUtils.fetchUrl(call + "addentry&a=1&c=9780441013593&t=" + NetUtils.urlEncode(table), false, "UTF-8"));
        String byCode = NetUtils.fetchUrl(call + "searchentry&a=1&c=9780441013593", false, "UTF-8");
        assertTrue(byCode, byCode.contains("<result txt=\"" + table + "\""));
        assertTrue(NetUtils.fetchUrl(call + "searchentry&a=1&c=dune", false, "UTF-8").contains(table));
        assertTrue(NetUtils.fetchUrl(call + "searchentry&a=2&c=9780441013593", false, "UTF-8").startsWith("#ERR#"));
        String feed = NetUtils.fetchUrl(server.baseUrl() + "feeds/volumes?q=isbn%3c9780441013593", false, "UTF-8");
        assertTrue(feed, feed.contains("<dc:creator>Frank Herbert</dc:creator>"));
        assertEquals(5, server.requests.size());
    }
}
