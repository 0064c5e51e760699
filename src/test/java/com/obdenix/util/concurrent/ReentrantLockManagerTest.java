/*
 * Tests ReentrantLockManager on String keys: read locks are shared, a write lock blocks only its
 * own key, the write holder may lock the key again, and a stress run checks exclusion. The stress
 * run also checks that the private "locks" map ends up empty. Each helper runs a lock/unlock pair
 * on a new thread inside a FutureTask. Its get() waits and rethrows any failure, and the test
 * timeouts turn a deadlock into a failure.
 */
package com.obdenix.util.concurrent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class ReentrantLockManagerTest {

    private final ReentrantLockManager<String> manager = new ReentrantLockManager<String>();

    @Test(timeout = 5000)
    public void readLocksAreShared() throws Exception {
        manager.readLock("k");
        // Returns only if a second thread gets the read lock while this thread still holds one.
        lockOnNewThread("k", false).get();
        manager.readUnlock("k");
    }

    @Test(timeout = 5000)
    public void writeLockExcludesOthersOnItsKeyOnly() throws Exception {
        manager.writeLock("k");
        FutureTask<Void> writer = lockOnNewThread("k", true);
        FutureTask<Void> reader = lockOnNewThread("k", false);
        // A writer on another key must finish while "k" is write-locked.
        lockOnNewThread("other", true).get();
        Thread.sleep(200);
        // After the pause, both tasks on "k" must still be blocked behind the held write lock.
        assertFalse(writer.isDone() || reader.isDone());
        manager.writeUnlock("k");
        writer.get();
        reader.get();
    }

    @Test(timeout = 5000)
    public void writeHolderLocksTheKeyAgain() throws Exception {
        manager.writeLock("k");
        manager.writeLock("k");
        // Each of the three locks taken here needs its own unlock before another thread can
        // write-lock "k" below.
        manager.readLock("k");
        manager.readUnlock("k");
        manager.writeUnlock("k");
        manager.writeUnlock("k");
        lockOnNewThread("k", true).get();
    }

    @Test(timeout = 60000)
    public void contendedKeyExcludesWritersAndIsRemovedAfterUse() throws Exception {
        AtomicInteger readers = new AtomicInteger();
        AtomicInteger writers = new AtomicInteger();
        Runnable rounds = () -> {
            for (int i = 0; i < 200000; i++) {
                // With i % 10 == 0, each thread does 20000 writes (i = 0, 10, 20, ...) and 180000
                // reads.
                if (i % 10 == 0) {
                    manager.writeLock("k");
                    // The counters are changed only while the lock is held, so alone is false if
                    // any reader or second writer is inside.
                    boolean alone = writers.incrementAndGet() == 1 && readers.get() == 0;
                    writers.decrementAndGet();
                    manager.writeUnlock("k");
                    // Asserting after the unlock keeps a failure from leaving "k" locked for the
                    // other threads.
                    assertTrue(alone);
                } else {
                    manager.readLock("k");
                    readers.incrementAndGet();
                    // Staying inside lets the other threads lock and unlock the key meanwhile.
                    Thread.yield();
                    boolean noWriter = writers.get() == 0;
                    readers.decrementAndGet();
                    manager.readUnlock("k");
                    assertTrue(noWriter);
                }
            }
        };
        FutureTask<?>[] tasks = {start(rounds), start(rounds), start(rounds), start(rounds)};
        for (FutureTask<?> task : tasks) {
            task.get();
        }
        // Reads the private field by reflection to check that no per-key entry outlives its last
        // user.
        Field locks = ReentrantLockManager.class.getDeclaredField("locks");
        locks.setAccessible(true);
        assertTrue(((Map<?, ?>) locks.get(manager)).isEmpty());
    }

    // Locks and unlocks the key on a new thread.
    private FutureTask<Void> lockOnNewThread(String key, boolean write) {
        return start(() -> {
            if (write) {
                manager.writeLock(key);
                manager.writeUnlock(key);
            } else {
                manager.readLock(key);
                manager.readUnlock(key);
            }
        });
    }

    private static FutureTask<Void> start(Runnable body) {
        // The null result makes get() a plain wait that rethrows the body's exception wrapped in
        // ExecutionException.
        FutureTask<Void> task = new FutureTask<Void>(body, null);
        new Thread(task).start();
        return task;
    }
}
