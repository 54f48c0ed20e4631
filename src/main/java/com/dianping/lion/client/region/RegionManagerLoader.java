/*
 * Holds one HttpRegionManager, created when the class loads and shared by every caller of
 * getRegionManager.
 */
package com.dianping.lion.client.region;

public class RegionManagerLoader {

    private static RegionManager regionManager;

    static {
        regionManager = new HttpRegionManager();
    }

    public static RegionManager getRegionManager() {
        return regionManager;
    }
}
