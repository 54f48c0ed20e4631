package com.dianping.lion.client.region;

import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;
import com.dianping.lion.client.util.NetUtils;
import com.dianping.lion.common.constants.ConfigConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers every region question from one region config that the subclass loads once, when it is
 * constructed. The config has one IDC per line (lines may also be separated by ';'):
 * <pre>
 * # region idc center prefix...
 * east e1 sh 10.1 10.2.3
 * west w1 bj 192.168
 * </pre>
 * A prefix covers the addresses that start with its whole dot-separated parts (10.1 covers
 * 10.1.2.3, not 10.10.2.3); the longest matching prefix wins. An address with no matching
 * prefix, and every address when the config is missing or unreadable, is in region, IDC and center
 * {@link ConfigConstants#REGION_DEFAULT_VALUE}.
 */
public abstract class AbstractRegionManager implements RegionManager {

    /**
     * getClass() is the concrete subclass, so log lines carry its name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private static final String DEFAULT = ConfigConstants.REGION_DEFAULT_VALUE;

    /** prefix (without trailing dot) -> {region, idc, center} */
    private Map<String, String[]> prefixes = new HashMap<String, String[]>();
    private String localAddress;
    private String[] local;

    /**
     * loadRegionConfig runs here, before the subclass's field initializers and constructor body,
     * so an implementation cannot rely on its own instance fields being set.
     */
    protected AbstractRegionManager() {
        try {
            String config = loadRegionConfig();
            if (config == null || config.trim().length() == 0) {
                logger.warn("region config is missing, every address is in region " + DEFAULT);
            } else {
                // One malformed line makes parseRegionConfig throw; the catch below then drops the
                // whole config, leaving prefixes empty.
                prefixes = parseRegionConfig(config);
            }
        } catch (Exception e) {
            logger.error("failed to load region config, every address is in region " + DEFAULT, e);
        }
        // Looked up once; the local region, IDC and center do not change afterwards.
        localAddress = NetUtils.getFirstLocalIp();
        local = lookup(localAddress);
        logger.info("local address: " + localAddress + ", region: " + local[0] + ", idc: " + local[1] + ", center: " + local[2]);
    }

    /**
     * Returns the region config text, or null if there is none.
     */
    protected abstract String loadRegionConfig() throws Exception;

    static Map<String, String[]> parseRegionConfig(String config) {
        Map<String, String[]> map = new HashMap<String, String[]>();
        // "east e1 sh 10.1;west w1 bj 192.168" gives two lines. Blank lines and lines starting
        // with # are skipped.
        for (String line : config.split("[\r\n;]+")) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            // Any whitespace run separates fields, so tabs and repeated spaces work.
            String[] fields = line.split("\\s+");
            if (fields.length < 4) {
                throw new IllegalArgumentException("region config line needs region, idc, center and prefixes: " + line);
            }
            for (int i = 3; i < fields.length; i++) {
                // A prefix that appears more than once keeps the entry from the last line read.
                // "10.1." and "10.1" are the same key.
                map.put(stripDot(fields[i]), new String[] { fields[0], fields[1], fields[2] });
            }
        }
        return map;
    }

    private static String stripDot(String s) {
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Host of "host" or "host:port"; returns {region, idc, center} of its longest matching prefix.
     */
    private String[] lookup(String address) {
        if (address != null) {
            String host = address.trim();
            int colon = host.indexOf(':');
            if (colon >= 0 && colon == host.lastIndexOf(':')) {
                host = host.substring(0, colon);
            }
            for (host = stripDot(host); host.length() > 0; host = host.substring(0, Math.max(host.lastIndexOf('.'), 0))) {
                String[] found = prefixes.get(host);
                if (found != null) {
                    return found;
                }
            }
        }
        // A new array on every miss; a match returns the array stored in the map.
        return new String[] { DEFAULT, DEFAULT, DEFAULT };
    }

    @Override
    public String getLocalRegion() {
        return local[0];
    }

    @Override
    public String getLocalIdc() {
        return local[1];
    }

    @Override
    public String getLocalCenter() {
        return local[2];
    }

    @Override
    public String getRegion(String serverAddress) {
        return lookup(serverAddress)[0];
    }

    @Override
    public String getIdc(String serverAddress) {
        return lookup(serverAddress)[1];
    }

    @Override
    public String getCenter(String serverAddress) {
        return lookup(serverAddress)[2];
    }

    @Override
    public boolean isInLocalRegion(String serverAddress) {
        // Unmatched addresses all map to the default value, so two unmatched addresses, or an
        // unmatched one when the local address is also unmatched, count as the same region. The
        // isInSame methods behave the same way.
        return getLocalRegion().equals(getRegion(serverAddress));
    }

    @Override
    public boolean isInLocalIdc(String serverAddress) {
        return getLocalIdc().equals(getIdc(serverAddress));
    }

    @Override
    public boolean isInRegion(String serverAddress, String region) {
        // A null region gives false, since lookup never returns null values.
        return getRegion(serverAddress).equals(region);
    }

    @Override
    public boolean isInIdc(String serverAddress, String idc) {
        return getIdc(serverAddress).equals(idc);
    }

    @Override
    public boolean isInSameRegion(String serverAddress1, String serverAddress2) {
        return getRegion(serverAddress1).equals(getRegion(serverAddress2));
    }

    @Override
    public boolean isInSameIdc(String serverAddress1, String serverAddress2) {
        return getIdc(serverAddress1).equals(getIdc(serverAddress2));
    }

    @Override
    public boolean isInSameCenter(String serverAddress1, String serverAddress2) {
        return getCenter(serverAddress1).equals(getCenter(serverAddress2));
    }

    @Override
    public List<String> filterLocalAddress(List<String> addresses) {
        return filterAddressByRegion(addresses, getLocalRegion());
    }

    /**
     * Returns the address if it is in the local region, otherwise null; the other single-address
     * filters work the same way.
     */
    @Override
    public String filterLocalAddress(String address) {
        return filterAddressByRegion(address, getLocalRegion());
    }

    @Override
    public List<String> filterOtherAddress(List<String> addresses) {
        // The input list is not changed; a null list throws.
        List<String> result = new ArrayList<String>();
        for (String address : addresses) {
            if (!isInLocalRegion(address)) {
                result.add(address);
            }
        }
        return result;
    }

    @Override
    public String filterOtherAddress(String address) {
        return isInLocalRegion(address) ? null : address;
    }

    @Override
    public List<String> filterAddressByRegion(List<String> addresses, String region) {
        List<String> result = new ArrayList<String>();
        for (String address : addresses) {
            if (isInRegion(address, region)) {
                result.add(address);
            }
        }
        return result;
    }

    @Override
    public String filterAddressByRegion(String address, String region) {
        return isInRegion(address, region) ? address : null;
    }

    @Override
    public List<String> filterAddressByAddress(List<String> addresses, String otherAddress) {
        // A null or unmatched otherAddress resolves to the default region.
        return filterAddressByRegion(addresses, getRegion(otherAddress));
    }

    @Override
    public String filterAddressByAddress(String address, String otherAddress) {
        return filterAddressByRegion(address, getRegion(otherAddress));
    }
}
