/*
 * A single-use Future for one poll. The poller calls setResult, which stores the value and passes
 * it to the optional callback: a Throwable goes to onError, null goes to onFailed, and anything
 * else goes to onSuccess. It then opens the latch so that threads blocked in get wake up. get
 * waits up to the poll timeout from MetaConfigManager and returns null on timeout or on a null
 * result. A Throwable result is rethrown wrapped in ExecutionException. setPost registers the HTTP
 * request so that cancel can abort it.
 */
package com.dianping.lion.client.http.domain;

import com.dianping.lion.client.meta.MetaConfigManager;
import org.apache.http.client.methods.HttpPost;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class PollFuture implements Future<Object> {

	private AbstractPollParams params;
	private PollCallback callback;
	private CountDownLatch latch;
	private Object result = null;
	private HttpPost post = null;
	private boolean canceled = false;

	private static MetaConfigManager metaConfig = MetaConfigManager
			.getInstance();

	public PollFuture(AbstractPollParams params) {
		this(params, null);
	}

	public PollFuture(AbstractPollParams params,
			PollCallback callback) {
		this.params = params;
		this.callback = callback;
		// A count of one, so a single setResult call releases all waiters.
		this.latch = new CountDownLatch(1);
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		// post stays null until setPost runs, so cancelling before then only sets the flag.
		this.canceled = true;
		if (post != null)
			post.abort();
		return true;
	}

	@Override
	public boolean isCancelled() {
		return canceled;
	}

	@Override
	public boolean isDone() {
		return result != null;
	}

	@Override
	public Object get() throws InterruptedException, ExecutionException {
		// Bounded by the configured poll timeout, in milliseconds, instead of waiting
		// indefinitely.
		return get(metaConfig.getPollTimeout(), TimeUnit.MILLISECONDS);
	}

	@Override
	public Object get(long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException {
		// The boolean from await is not checked, so on timeout result is still null and the caller
		// gets null, the same as a failed poll.
		latch.await(timeout, unit);
		if (result == null)
			return null;
		else if (result instanceof Throwable) // be seen as exception
			throw new ExecutionException((Throwable) result);
		return result;
	}

	public AbstractPollParams getPollParams() {
		return params;
	}

	public PollCallback getCallback() {
		return callback;
	}

	public void setResult(Object result) {
		try {
			// Stored before the callback runs and before the latch opens, so waiters woken by
			// countDown read it.
			this.result = result;

			if (callback == null) {
				return;
			}

			if (result != null) {
				if (result instanceof Throwable) {
					callback.onError((Throwable) result);
				} else {
					callback.onSuccess(result);
				}
			} else {
				callback.onFailed();
			}
		} finally {
			// Done in finally so that a callback which throws still releases waiting get callers.
			latch.countDown();
		}
	}

	public void setPost(HttpPost post) {
		this.post = post;
	}

}
