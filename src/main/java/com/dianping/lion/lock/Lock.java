/*
 * Distributed lock contract: blocking lock, unlock, and trylock with or without a wait.
 */
package com.dianping.lion.lock;

import java.util.concurrent.TimeUnit;

public interface Lock {
	abstract void lock() throws Exception;
	abstract void unlock() throws Exception;
	abstract boolean trylock(long time,TimeUnit unit) throws Exception;
	abstract boolean trylock() throws Exception;
}
