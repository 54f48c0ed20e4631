/*
 * Implements Monitor by writing to the class logger at info level instead of to an external
 * monitoring system. Transactions are SimpleMonitorTransaction objects, and events become one
 * space-separated log line.
 */
package com.dianping.lion.client.monitor.simple;

import com.dianping.lion.client.log.LoggerLoader;
import com.dianping.lion.client.monitor.Monitor;
import com.dianping.lion.client.monitor.MonitorTransaction;

import org.apache.logging.log4j.Logger;

public class SimpleMonitor implements Monitor {
    private static Logger logger = LoggerLoader.getLogger(SimpleMonitor.class);

    @Override
    public MonitorTransaction newTransaction(String type, String name) {
        return new SimpleMonitorTransaction(type, name);
    }

    @Override
    public void logEvent(String type, String name) {
        logger.info(type + " " + name);
    }

    @Override
    public void logEvent(String type, String name, String status, String nameValuePairs) {
        StringBuilder buf = new StringBuilder(128);
        // Fields are joined with single spaces, so ("Cache", "hit", "0", "a=1") logs "Cache hit 0
        // a=1"; a null argument appears as the text "null".
        buf.append(type).append(' ').append(name).append(' ').append(status).append(' ').append(nameValuePairs);
        logger.info(buf.toString());
    }

}
