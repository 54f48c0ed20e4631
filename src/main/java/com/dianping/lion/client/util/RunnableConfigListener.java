package com.dianping.lion.client.util;

import com.dianping.lion.client.ConfigEvent;
import com.dianping.lion.client.ConfigListener;
import com.dianping.lion.client.log.Logger;
import com.dianping.lion.client.log.LoggerFactory;

/**
 * Delivers one event to one listener on an executor; a failing listener is logged, since the
 * executor would otherwise keep its exception unseen in the discarded future.
 */
public class RunnableConfigListener implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(RunnableConfigListener.class);

    private final ConfigListener listener;
    private final ConfigEvent event;

    public RunnableConfigListener(ConfigListener listener, ConfigEvent event) {
        this.listener = listener;
        this.event = event;
    }

    @Override
    public void run() {
        try {
            listener.configChanged(event);
        } catch (Throwable t) {
            logger.error("config listener " + listener + " failed on " + event, t);
        }
    }

}
