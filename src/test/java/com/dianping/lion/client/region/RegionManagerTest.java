/*
 * Tests RegionManager lookups driven by a text table whose lines hold a region, an idc, a center
 * and one or more address prefixes. HttpRegionManager fetches the table from the server named by
 * lion.region.url. The other tests build an AbstractRegionManager that returns a fixed string, so
 * parsing and matching can be checked without a server. Covered are prefix matching with ports
 * stripped, the default region for unmatched or unparsable input, list and single filters relative
 * to the local region, and the node locator preferring servers in the local region.
 */
package com.dianping.lion.client.region;

import com.dianping.lion.ConfigServerFixture;
import com.dianping.lion.client.http.node.NodeManager;
import com.dianping.lion.client.util.NetUtils;
import com.dianping.lion.stub.ConfigServer;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

public class RegionManagerTest {

    // the local address is in east/e1; other addresses come from documentation ranges
    static final String CONFIG = "# region idc center prefix...\neast e1 sh " + NetUtils.getFirstLocalIp()
            + " 192.0.2\neast e2 sh 198.51.100.;west w1 bj 203.0.113 10.1\nwest w2 gz 10.1.2";

    /**
     * Returns a manager whose table is exactly the given string, null included, without fetching
     * anything.
     */
    static RegionManager manager(final String config) {
        return new AbstractRegionManager() {
            protected String loadRegionConfig() {
                return config;
            }
        };
    }

    @Test
    public void httpRegionManagerReadsServedConfig() throws Exception {
        ConfigServer server = ConfigServer.start(0, null);
        server.setRegionConfig(CONFIG);
        System.setProperty("lion.region.url", server.address());
        try {
            RegionManager rm = new HttpRegionManager();
            assertEquals("east/e1/sh", rm.getLocalRegion() + "/" + rm.getLocalIdc() + "/" + rm.getLocalCenter());
            // A port suffix is stripped before matching, so an address with :8080 and the bare
            // address resolve to the same entry.
            assertEquals("west/w1/bj", rm.getRegion("203.0.113.7:8080") + "/" + rm.getIdc("203.0.113.7") + "/" + rm.getCenter("203.0.113.7"));
            assertEquals("east/e2", rm.getRegion("198.51.100.4") + "/" + rm.getIdc("198.51.100.4:80"));
            // Both addresses are in region east, but one is in idc e1 and the other in e2.
            assertTrue(rm.isInSameRegion("192.0.2.1:80", "198.51.100.4") && !rm.isInSameIdc("192.0.2.1", "198.51.100.4"));
            // e1 and e2 share center sh, while w1 (bj) and w2 (gz) differ.
            assertTrue(rm.isInSameCenter("192.0.2.1", "198.51.100.4") && !rm.isInSameCenter("203.0.113.7", "10.1.2.3"));
            assertTrue(rm.isInLocalRegion("198.51.100.4:80") && !rm.isInLocalIdc("198.51.100.4") && rm.isInLocalIdc("192.0.2.9"));
            assertTrue(rm.isInRegion("10.1.9.9", "west") && rm.isInIdc("10.1.2.3", "w2") && !rm.isInRegion("10.1.9.9", "east"));
            server.setRegionConfig(null); // the server has none: logged, default region
            // The manager is rebuilt after the table is removed, so it fetches again and finds
            // nothing.
            assertEquals("default", new HttpRegionManager().getRegion("203.0.113.7"));
        } finally {
            System.clearProperty("lion.region.url");
            server.stop();
        }
    }

    @Test
    public void addressParsing() {
        RegionManager rm = manager(CONFIG);
        assertEquals("w2", rm.getIdc("10.1.2.3:8080"));   // longest prefix wins
        assertEquals("w1", rm.getIdc("10.1.20.3"));       // whole parts: 10.1.2 does not cover 10.1.20
        assertEquals("default", rm.getRegion("10.10.2.3")); // nor does 10.1 cover 10.10
        assertEquals("e2", rm.getIdc("198.51.100.1:"));    // trailing dot in a prefix, empty port
        // An unmatched address, a host name and null all resolve to default.
        assertEquals("default/default/default", rm.getRegion("198.18.0.1:80") + "/" + rm.getIdc("lion.host") + "/" + rm.getCenter(null));
        // The local address matched east, so an address in default is not local.
        assertFalse(rm.isInLocalRegion("198.18.0.1"));
    }

    @Test
    public void filters() {
        RegionManager rm = manager(CONFIG);
        List<String> all = Arrays.asList("10.1.2.3:80", "192.0.2.5:80", "198.18.0.1:80", "198.51.100.4", "203.0.113.7");
        // Keeps the entries in the local region, east, in input order. The unmatched address is in
        // default and falls on the other side.
        assertEquals(Arrays.asList("192.0.2.5:80", "198.51.100.4"), rm.filterLocalAddress(all));
        assertEquals(Arrays.asList("10.1.2.3:80", "198.18.0.1:80", "203.0.113.7"), rm.filterOtherAddress(all));
        assertEquals(Arrays.asList("10.1.2.3:80", "203.0.113.7"), rm.filterAddressByRegion(all, "west"));
        // Keeps addresses in the same region as the given one. lion.host is in default, so only
        // the unmatched entry is kept.
        assertEquals(Arrays.asList("198.18.0.1:80"), rm.filterAddressByAddress(all, "lion.host"));
        // The single-address filters return the address when it passes and null when it does not.
        assertEquals("192.0.2.5", rm.filterLocalAddress("192.0.2.5"));
        assertNull(rm.filterLocalAddress("10.1.2.3"));
        assertEquals("10.1.2.3", rm.filterOtherAddress("10.1.2.3"));
        assertNull(rm.filterOtherAddress("198.51.100.4"));
        assertEquals("10.1.2.3", rm.filterAddressByRegion("10.1.2.3", "west"));
        assertNull(rm.filterAddressByAddress("10.1.2.3", "192.0.2.5"));
    }

    @Test
    public void missingOrMalformedConfigPutsEveryAddressInDefaultRegion() {
        // A null table, a blank table, and a line with too few fields each leave no usable
        // entries.
        for (RegionManager rm : Arrays.asList(manager(null), manager(" \n"), manager("east e1 10.1"))) {
            assertEquals("default/default", rm.getLocalRegion() + "/" + rm.getLocalIdc());
            assertEquals("default", rm.getRegion("10.1.2.3"));
            // With no entries every address is in default, so every address counts as local and as
            // sharing an idc.
            assertTrue(rm.isInLocalRegion("10.1.2.3") && rm.isInSameIdc("10.1.2.3", "192.0.2.5"));
        }
    }

    @Test
    public void nodeManagerPutsLocalRegionServersFirst() throws Exception {
        ConfigServer server = ConfigServerFixture.start();
        server.setRegionConfig("east e1 sh " + NetUtils.getFirstLocalIp() + " 127.0.0.1\nwest w1 bj 127.0.0.2");
        System.setProperty("httpServers", "127.0.0.2:9,127.0.0.1:9");
        try {
            // picking a node connects nowhere; the remote one is listed first on purpose
            assertEquals("127.0.0.1:9", NodeManager.getInstance().getNodeLocator(null).get().getAddress());
        } finally {
            server.stop();
        }
    }
}
