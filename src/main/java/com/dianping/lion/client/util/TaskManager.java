package com.dianping.lion.client.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs background chores (persisting last-working values, node health checks) on one shared daemon
 * thread, in submission order, so a delete and a later write of the same file never swap.
 */
public class TaskManager {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("lion-task", true));

    public static Future<?> submit(Runnable task) {
        return executor.submit(task);
    }

}
