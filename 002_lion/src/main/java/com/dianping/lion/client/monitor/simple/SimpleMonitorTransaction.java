/*
 * Records one timed operation and logs it as a single line when complete is called. The start time
 * is taken at construction. The status starts at "0", and data accumulates as '&'-joined pairs. A
 * Throwable passed to setStatus switches the final log call from info to error with the stack
 * trace.
 */
package com.dianping.lion.client.monitor.simple;

import com.dianping.lion.client.log.LoggerLoader;
import com.dianping.lion.client.monitor.MonitorTransaction;

import org.apache.logging.log4j.Logger;

public class SimpleMonitorTransaction implements MonitorTransaction {
    private static Logger logger = LoggerLoader.getLogger(SimpleMonitorTransaction.class);

    private String type;
    private String name;
    /**
     * Milliseconds at construction; complete reports the time elapsed since then.
     */
    private long startTime;
    private String status;
    private Throwable error;
    private StringBuilder data;

    public SimpleMonitorTransaction(String type, String name) {
        this.type = type;
        this.name = name;
        this.startTime = System.currentTimeMillis();
        // "0" is the default status when setStatus is never called.
        this.status = "0";
        this.error = null;
        this.data = new StringBuilder();
    }

    @Override
    public void addData(String key, Object value) {
        // A separator is added only between entries, so addData("a", 1) then addData("b", null)
        // gives "a=1&b=null".
        if (data.length() > 0) {
            data.append('&');
        }
        data.append(key).append('=').append(String.valueOf(value));
    }

    @Override
    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public void setStatus(Throwable error) {
        // Status "-1" marks failure; the stored error stays set even if setStatus(String) is
        // called later, so complete still logs at error level.
        this.status = "-1";
        this.error = error;
    }

    @Override
    public void complete() {
        StringBuilder buf = new StringBuilder(128);
        buf.append(type).append(' ').append(name).append(' ').append(status);
        // With type "Lion", name "get", status "0", 12 ms elapsed and data "k=v", the line is
        // "Lion get 0 12ms k=v".
        buf.append(' ').append(System.currentTimeMillis() - startTime).append("ms");
        if (data.length() > 0) {
            buf.append(' ').append(data.toString());
        }
        if (error != null) {
            logger.error(buf.toString(), error);
        } else {
            logger.info(buf.toString());
        }
    }

    @Override
    public void addData(String keyValuePairs) {
        if (data.length() > 0) {
            data.append('&');
        }
        data.append(keyValuePairs);
    }
}
