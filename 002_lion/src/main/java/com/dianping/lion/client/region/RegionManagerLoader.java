/*
 * Holds one DefaultRegionManager, created when the class is initialised, so its sync task starts
 * once and every caller shares it.
 */
package com.dianping.lion.client.region;

public class RegionManagerLoader {
    private static RegionManager regionManager = new DefaultRegionManager();

    public static RegionManager getRegionManager() {
        return regionManager;
    }
}
