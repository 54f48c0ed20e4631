/*
 * Checks ConfigFuture, a one-shot result holder tied to a config key, and the deduplication scheme
 * built on it, in which concurrent misses for one key share a single load. It also checks that a
 * failure set on a future reaches get as the cause of an ExecutionException, that later results
 * are ignored, and that a timed get throws TimeoutException when no result is set.
 */
package com.dianping.lion.client.util;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

public class ConfigFutureTest {

    /**
     * Loads in progress, by key; an entry exists only while its loader runs.
     */
    private final ConcurrentMap<String, ConfigFuture<String>> futures = new ConcurrentHashMap<String, ConfigFuture<String>>();
    private final AtomicInteger loads = new AtomicInteger();
    /**
     * Counts the three callers that lose putIfAbsent. The loader waits on it so all three are
     * already waiting before the entry is removed.
     */
    private final CountDownLatch waitersIn = new CountDownLatch(3);

    /** The dedup scheme of ConfigManagerImpl.doGet: the putIfAbsent winner loads, the others wait. */
    private String get(String key) throws Exception {
        ConfigFuture<String> future = new ConfigFuture<String>(key);
        ConfigFuture<String> existing = futures.putIfAbsent(key, future);
        if (existing != null) {
            waitersIn.countDown();
            return existing.get(5, TimeUnit.SECONDS);
        }
        try {
            loads.incrementAndGet();
            // Without this wait a slow caller could arrive after the entry is removed and start a
            // second load, making loads 2.
            waitersIn.await(5, TimeUnit.SECONDS);
            future.setResult("v" + loads.get());
            return "v" + loads.get();
        } finally {
            // Removed in finally so a failed load does not leave behind a future that later
            // callers would wait on.
            futures.remove(key);
        }
    }

    @Test
    public void concurrentMissesShareOneLoad() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            // Four callers give one loader and three waiters, which matches the latch count of 3.
            List<Future<String>> results = pool.invokeAll(java.util.Collections.nCopies(4, (Callable<String>) () -> get("k")));
            for (Future<String> r : results) {
                assertEquals("v1", r.get());
            }
            assertEquals(1, loads.get());
        } finally {
            pool.shutdownNow();
        }
    }

    @Test
    public void failureReachesWaitersAndFirstResultWins() throws Exception {
        ConfigFuture<String> failed = new ConfigFuture<String>("k");
        IllegalStateException boom = new IllegalStateException("boom");
        failed.setResult(boom);
        // Ignored; the failure set first stays the result.
        failed.setResult("late");
        try {
            failed.get();
            fail();
        } catch (ExecutionException e) {
            assertSame(boom, e.getCause());
        }
        try {
            new ConfigFuture<String>("k").get(10, TimeUnit.MILLISECONDS);
            fail();
        } catch (TimeoutException expected) {
        }
    }
}
