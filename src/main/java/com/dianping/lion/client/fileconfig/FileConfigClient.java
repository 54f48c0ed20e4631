/*
 * Thin wrapper over the FileConfigManager shared per appkey: reads return the cached or freshly
 * loaded file text, and listeners are registered or removed per file name.
 */
package com.dianping.lion.client.fileconfig;

import com.dianping.lion.client.ConfigListener;
import org.apache.curator.shaded.com.google.common.base.Charsets;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class FileConfigClient {

    private FileConfigManager fileConfigManager;


    /**
     * Clients built with equal appkeys share one manager, along with its cache and listener
     * registry.
     */
    public FileConfigClient(String appkey) {
        fileConfigManager = FileConfigManager.createInstance(appkey);
    }

    public String getFileContent(String fileName) {
        return fileConfigManager.doGet(fileName);
    }

    public InputStream getFileStream(String fileName) {
        // The stream wraps a UTF-8 copy of the text as read now, so later updates never reach it.
        return new ByteArrayInputStream(fileConfigManager.doGet(fileName).getBytes(Charsets.UTF_8));
    }

    public void addListener(String fileName, ConfigListener listener) {
        fileConfigManager.addConfigListener(fileName, listener);
    }

    public void removeListener(String fileName, ConfigListener listener) {
        fileConfigManager.removeConfigListener(fileName, listener);
    }
}
