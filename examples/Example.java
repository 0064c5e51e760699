/*
 * Shows how a caller uses per-thread attributes and per-key read/write locks, printing each step.
 * A helper thread sets its own "user" and then main reads its own value back, calls destroy() and
 * prints the names left. Next, main holds a read lock on "k" while a second reader takes the same
 * key. A writer thread waits on "k" while main write-locks the unrelated key "other" without
 * waiting. Releasing main's read lock lets the writer proceed, and join waits for it.
 */
import com.obdenix.util.ThreadLocalRegister;
import com.obdenix.util.concurrent.ReentrantLockManager;

// Uses the library as a caller would; the README says how to run it.
public class Example {

    public static void main(String[] args) throws Exception {
        ThreadLocalRegister.setAttribute("user", "main");
        runToEnd(() -> {
            ThreadLocalRegister.setAttribute("user", "other");
            System.out.println("other thread reads back user = " + ThreadLocalRegister.getAttribute("user"));
        });
        System.out.println("main reads back user = " + ThreadLocalRegister.getAttribute("user"));
        ThreadLocalRegister.destroy();
        System.out.println("main after destroy(): names " + ThreadLocalRegister.getAttributeNames());

        ReentrantLockManager<String> locks = new ReentrantLockManager<String>();
        locks.readLock("k");
        System.out.println("main holds the read lock on k");
        runToEnd(() -> {
            locks.readLock("k");
            System.out.println("reader holds the read lock on k too");
            locks.readUnlock("k");
        });
        Thread writer = new Thread(() -> {
            System.out.println("writer waits for the write lock on k");
            locks.writeLock("k");
            System.out.println("writer holds the write lock on k");
            locks.writeUnlock("k");
        });
        writer.start();
        // This pause only gives the writer time to reach writeLock("k") first; it does not
        // guarantee it.
        Thread.sleep(300);
        locks.writeLock("other");
        System.out.println("main holds the write lock on other at once");
        locks.writeUnlock("other");
        System.out.println("main releases the read lock on k");
        // The writer prints its "holds" line only after this release, so the join below depends on
        // it.
        locks.readUnlock("k");
        writer.join();
    }

    /**
     * Starting and joining at once runs the body on a separate thread but keeps its output in
     * order with main's.
     */
    private static void runToEnd(Runnable body) throws InterruptedException {
        Thread thread = new Thread(body);
        thread.start();
        thread.join();
    }
}
