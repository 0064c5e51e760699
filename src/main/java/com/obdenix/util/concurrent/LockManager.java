/*
 * Declares per-key read and write locking; each lock call is paired with an unlock for the same
 * key.
 */
package com.obdenix.util.concurrent;

public interface LockManager<K> {

	void readLock(K key);

	void readUnlock(K key);

	void writeLock(K key);

	void writeUnlock(K key);

}
