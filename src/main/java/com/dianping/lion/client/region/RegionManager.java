/*
 * Declares lookups that map a server address to its region, IDC or center, and predicates that
 * compare an address with the local host, a named region or IDC, or a second address. Filters over
 * addresses take either a List of addresses or a single address string.
 */
package com.dianping.lion.client.region;

import java.util.List;

public interface RegionManager {

    public String getLocalRegion();

    public String getLocalIdc();

    public boolean isInLocalRegion(String serverAddress);

    public boolean isInLocalIdc(String serverAddress);

    public String getRegion(String serverAddress);

    public String getIdc(String serverAddress);

    public boolean isInRegion(String serverAddress, String region);

    public boolean isInIdc(String serverAddress, String idc);

    public boolean isInSameRegion(String serverAddress1, String serverAddress2);

    public boolean isInSameIdc(String serverAddress1, String serverAddress2);

    public String getLocalCenter();

    public String getCenter(String serverAddress);

    public boolean isInSameCenter(String serverAddress1, String serverAddress2);

    /**
     * The four filter pairs differ only in their criterion: none for the local and other variants,
     * a region name, or a second address.
     */
    public List<String> filterLocalAddress(List<String> addresses);

    public String filterLocalAddress(String address);

    public List<String> filterOtherAddress(List<String> addresses);

    public String filterOtherAddress(String address);

    public List<String> filterAddressByRegion(List<String> addresses, String region);

    public String filterAddressByRegion(String address, String region);

    public List<String> filterAddressByAddress(List<String> addresses, String otherAddress);

    public String filterAddressByAddress(String address, String otherAddress);

}
