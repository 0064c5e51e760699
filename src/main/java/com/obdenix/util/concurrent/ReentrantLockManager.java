/*
 * Gives each key a ReentrantReadWriteLock held in a concurrent map. A lock is created on first use
 * and removed from the map when its last holder unlocks while no thread is queued.
 */
package com.obdenix.util.concurrent;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ReentrantLockManager<K> implements LockManager<K> {

    private final ConcurrentHashMap<K, ReentrantReadWriteLock> locks = new ConcurrentHashMap<K, ReentrantReadWriteLock>();

    @Override
    public void readLock(K key) {
        tryReadLock(key, new ReentrantReadWriteLock());
    }

    @Override
    public void readUnlock(K key) {
        ReentrantReadWriteLock lock = locks.get(key);
        lock.readLock().unlock();
        // The write lock can only be taken here if no reader or writer still holds the lock, and
        // only then may the entry be dropped.
        if (lock.writeLock().tryLock()) {
            // A hold count of 1 means this thread did not already hold the write lock.
            if (lock.getWriteHoldCount() == 1 && !lock.hasQueuedThreads()) {
                locks.remove(key, lock);
            }
            lock.writeLock().unlock();
        }
    }

    @Override
    public void writeLock(K key) {
        tryWriteLock(key, new ReentrantReadWriteLock());
    }

    @Override
    public void writeUnlock(K key) {
        ReentrantReadWriteLock lock = locks.get(key);
        // The entry is removed before unlocking so no waiting thread acquires a lock that is no
        // longer mapped; remove(key, lock) only drops this exact instance.
        if (lock.getWriteHoldCount() == 1 && !lock.hasQueuedThreads()) {
            locks.remove(key, lock);
        }
        lock.writeLock().unlock();
    }

    // If another lock is already registered for the key, release this one and retry with it.
    private void tryReadLock(K key, ReentrantReadWriteLock lock) {
        lock.readLock().lock();
        ReentrantReadWriteLock oldLock = locks.putIfAbsent(key, lock);
        if (oldLock != null && oldLock != lock) {
            lock.readLock().unlock();
            tryReadLock(key, oldLock);
        }
    }

    private void tryWriteLock(K key, ReentrantReadWriteLock lock) {
        lock.writeLock().lock();
        // The lock is held before it is registered. If a retried lock was removed while this
        // thread waited, putIfAbsent puts it back and the identity check ends the retry.
        ReentrantReadWriteLock oldLock = locks.putIfAbsent(key, lock);
        if (oldLock != null && oldLock != lock) {
            lock.writeLock().unlock();
            tryWriteLock(key, oldLock);
        }
    }
}
