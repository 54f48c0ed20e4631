/*
 * Obtains the region config text for the region manager, first from a ZooKeeper node and, when
 * that yields nothing, from an idc.json resource on the classpath. The constructor also starts a
 * scheduled task. Every ten minutes it re-reads the ZooKeeper node and, when the text has changed,
 * parses it and replaces the config, trie, local region and local IDC inherited from
 * AbstractRegionManager. Each ZooKeeper read opens and closes its own Curator client, so no
 * connection is held between reads.
 */
package com.dianping.lion.client.region;

import com.dianping.lion.Environment;
import com.dianping.lion.client.util.NamedThreadFactory;
import com.dianping.lion.client.util.TrieNode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;
import org.apache.zookeeper.KeeperException;

public class DefaultRegionManager extends AbstractRegionManager {

    private static final String REGION_CONFIG_PATH = "/DP/REGION/CONFIG";
    private static final String REGION_CONFIG_FILE = "idc.json";

    public DefaultRegionManager() {
        startRegionSyncTask();
    }

    private void startRegionSyncTask() {
        // Single-thread scheduler named lion-region-sync; the first run comes ten minutes after
        // construction, and each later run comes ten minutes after the previous one ends.
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("lion-region-sync", true));
        scheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                String _regionConfig = _remoteRegionConfig();
                // Only non-null text longer than 100 characters that differs from the current
                // config is applied; a 100-character reply, a null from a failed read or an
                // unchanged config leaves the state as it is.
                if (_regionConfig != null && _regionConfig.length() > 100 && !_regionConfig.equals(regionConfig)) {
                    try {
                        // Parsing comes before the assignments below, so text that fails to parse
                        // jumps to the catch and the old config, trie, region and IDC stay in
                        // place.
                        TrieNode<Integer, String> _regionTrie = parseRegionConfig(_regionConfig);
                        logger.info("region config updated, old: " + regionConfig + ", new: " + _regionConfig);
                        regionConfig = _regionConfig;
                        regionTrie = _regionTrie;
                        // Local region and IDC are recomputed from localAddress so that they match
                        // the new trie.
                        localRegion = _getRegion(localAddress);
                        localIdc = _getIdc(localAddress);
                    } catch (Exception e) {
                        logger.warn("invalid region config: " + _regionConfig);
                    }
                }
            }
        }, 10, 10, TimeUnit.MINUTES);
    }

    @Override
    protected String loadRegionConfig() {
        // try to load from remote
        String regionConfig = _remoteRegionConfig();
        logger.info("region config from zookeeper: " + regionConfig);
        // An empty or missing ZooKeeper value, including one caused by a read error, falls back to
        // the classpath file; if both sources fail, null is returned.
        if (regionConfig == null || regionConfig.length() == 0) {
            // try to load from local
            regionConfig = _localRegionConfig();
            logger.info("region config from file: " + regionConfig);
        }
        return regionConfig;
    }

    private String _remoteRegionConfig() {
        String zkAddress = Environment.getZKAddress();
        if (zkAddress == null || zkAddress.length() == 0) {
            logger.error("zookeeper address is null");
            return null;
        }

        // Session timeout 60 s and connection timeout 30 s, with up to 3 retries one second apart.
        CuratorFramework zkClient = CuratorFrameworkFactory.newClient(zkAddress, 60 * 1000, 30 * 1000, new RetryNTimes(3, 1000));

        try {
            zkClient.start();
            byte[] data = zkClient.getData().forPath(REGION_CONFIG_PATH);
            return data == null || data.length == 0 ? null : new String(data, "UTF-8");
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (Exception e) {
            logger.error("failed to read region config from zookeeper: " + zkAddress, e);
            return null;
        } finally {
            // Closed on every path, including the early returns, because a new client is built on
            // each call.
            zkClient.close();
        }
    }

    private String _localRegionConfig() {
        InputStream in = getClass().getClassLoader().getResourceAsStream(REGION_CONFIG_FILE);
        if (in == null) {
            logger.error("failed to find region config file: " + REGION_CONFIG_FILE);
            return null;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder buf = new StringBuilder(1024);
            String line = null;
            while ((line = reader.readLine()) != null) {
                // Lines are joined without newline characters, so the returned text is the file
                // with its line breaks removed.
                buf.append(line);
            }
            return buf.toString();
        } catch (Exception e) {
            logger.error("failed to read region config from file: " + REGION_CONFIG_FILE, e);
            return null;
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
