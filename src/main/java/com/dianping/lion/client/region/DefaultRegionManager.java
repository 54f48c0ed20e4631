/*
 * Reads the region configuration text from a fixed ZooKeeper node, using a Curator client built
 * from the address that MetaConfigManager supplies. Each load starts a new client, and the finally
 * block closes it whatever the outcome.
 */
package com.dianping.lion.client.region;

import com.dianping.lion.client.meta.MetaConfigManager;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryNTimes;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.KeeperException;

public class DefaultRegionManager extends AbstractRegionManager {

    private static final String REGION_CONFIG_PATH = "/DP/REGION/CONFIG";

    @Override
    protected String loadRegionConfig() throws Exception {
        String zkAddress = MetaConfigManager.getInstance().getZookeeperAddress();
        // A missing address, no connection within 15 seconds, an empty node or a missing node all
        // give null; any other exception propagates to the caller.
        if (zkAddress == null || zkAddress.length() == 0) {
            logger.error("zookeeper address is null");
            return null;
        }

        // Session timeout 60000 ms, connection timeout 15000 ms, and a single retry after 1000 ms.
        CuratorFramework zkClient = CuratorFrameworkFactory.newClient(zkAddress, 60000, 15000, new RetryNTimes(1, 1000));
        try {
            zkClient.start();
            if (zkClient.blockUntilConnected(15, TimeUnit.SECONDS)) {
                byte[] bytes = zkClient.getData().forPath(REGION_CONFIG_PATH);
                return bytes == null || bytes.length == 0 ? null : new String(bytes, "UTF-8");
            }
            return null;
        } catch (KeeperException.NoNodeException e) {
            return null;
        } finally {
            zkClient.close();
        }
    }

    public static void main(String[] args) throws IOException {
        new DefaultRegionManager();
        // Blocks on standard input so the process stays alive after the manager is constructed.
        System.in.read();
    }
}
