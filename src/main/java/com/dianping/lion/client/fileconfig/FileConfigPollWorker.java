/*
 * Specializes the shared HTTP poll loop for file configuration. Each worker gets its own
 * single-thread executor, posts to the file-config poll path and decodes responses as lists of
 * ConfigValue. After every completed poll, the loop calls issueLongPoll, which queues whatever
 * long-poll request the manager supplies.
 */
package com.dianping.lion.client.fileconfig;

import com.dianping.lion.client.ConfigValue;
import com.dianping.lion.client.http.AbstractPollWorker;
import com.dianping.lion.client.http.domain.PollFuture;
import com.dianping.lion.client.http.domain.PollResult;
import com.dianping.lion.client.util.JsonUtils;
import com.dianping.lion.client.util.NamedThreadFactory;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class FileConfigPollWorker extends AbstractPollWorker {
    /**
     * Shared by all instances so each worker's poll thread gets a distinct name suffix: 0, 1, 2
     * and so on.
     */
    private static final AtomicInteger workerId = new AtomicInteger(0);

    private FileConfigManager fileConfigManager;
    private String fileConfigPollUrlTemplate = "http://%s/fileconfig/poll";

    public FileConfigPollWorker(FileConfigManager fileConfigManager) {
        super(Executors.newFixedThreadPool(1, new NamedThreadFactory("lion-fileconfig-poll-" + workerId.getAndIncrement(), true)));
        setUrlTemplate(fileConfigPollUrlTemplate);
        // Assigned before start, because the started loop calls issueLongPoll, which reads this
        // field.
        this.fileConfigManager = fileConfigManager;
        start();
    }

    @Override
    protected void issueLongPoll() {
        PollFuture request = fileConfigManager.createLongPollFuture();
        if (request != null) {
            addPollRequest(request);
        }
    }

    @Override
    protected PollResult parsePollResult(String result) throws IOException {
        // The anonymous TypeReference subclass keeps the generic type, so Jackson decodes the
        // result as a List of ConfigValue.
        return JsonUtils.fromJson(result, new TypeReference<PollResult<List<ConfigValue>>>() {});
    }
}
