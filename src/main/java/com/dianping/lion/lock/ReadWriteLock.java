/*
 * Supplies the read and write Lock views of one lock.
 */
package com.dianping.lion.lock;

public interface ReadWriteLock {
	abstract Lock readLock();
	abstract Lock writeLock();
}
