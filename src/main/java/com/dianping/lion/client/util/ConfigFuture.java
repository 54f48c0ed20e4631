package com.dianping.lion.client.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The pending load of one key, shared by the threads that miss the same key at once: the loading
 * thread calls setResult with the value or with the Throwable it hit, the others wait in get. Only
 * the first result counts; it cannot be cancelled.
 */
public class ConfigFuture<T> implements Future<T> {

    private final String key;
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Holds either the T value or a Throwable. It is written once, before the latch opens.
     */
    private volatile Object result;

    public ConfigFuture(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /**
     * A Throwable fails the future: waiters get an ExecutionException with it as the cause.
     */
    public synchronized void setResult(Object result) {
        // The check and the write happen under one lock, so only the first call counts and later
        // calls are ignored.
        if (done.getCount() > 0) {
            this.result = result;
            done.countDown();
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // The load cannot be cancelled, and isCancelled always stays false.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        done.await();
        return report();
    }

    @Override
    public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        if (!done.await(timeout, unit)) {
            // For example, a timeout of 2 SECONDS reads "timed out after 2000 ms". The load keeps
            // running, and a later get may still succeed.
            throw new TimeoutException("timed out after " + unit.toMillis(timeout) + " ms waiting for the load of " + key);
        }
        return report();
    }

    @SuppressWarnings("unchecked")
    private T report() throws ExecutionException {
        // A null result is a normal success, not a failure.
        if (result instanceof Throwable) {
            throw new ExecutionException((Throwable) result);
        }
        // The cast is unchecked, so a value of the wrong type fails at the caller.
        return (T) result;
    }

}
