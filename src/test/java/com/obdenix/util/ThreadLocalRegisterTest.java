/*
 * Checks that ThreadLocalRegister keeps attributes per thread. The first test covers removing
 * attributes and the set of names, then shows that a new thread sees no names and that its write
 * leaves the main thread's value untouched. The second expects destroy() to leave the calling
 * thread with no names.
 */
package com.obdenix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class ThreadLocalRegisterTest {

    @Test(timeout = 5000)
    public void attributesAreKeptPerThread() throws Exception {
        ThreadLocalRegister.setAttribute("a", "1");
        ThreadLocalRegister.setAttribute("b", "2");
        ThreadLocalRegister.removeAttribute("a");
        assertNull(ThreadLocalRegister.getAttribute("a"));
        assertEquals(Collections.singleton("b"), ThreadLocalRegister.getAttributeNames());
        // Removing from the returned set is expected to remove the attribute itself, so the set
        // must be a live view, not a copy.
        ThreadLocalRegister.getAttributeNames().remove("b");
        assertNull(ThreadLocalRegister.getAttribute("b"));

        ThreadLocalRegister.setAttribute("name", "main");
        FutureTask<Boolean> other = new FutureTask<Boolean>(() -> {
            // Emptiness is read before the thread sets anything, so it reflects only what the
            // thread inherited.
            boolean empty = ThreadLocalRegister.getAttributeNames().isEmpty();
            ThreadLocalRegister.setAttribute("name", "other");
            return empty;
        });
        new Thread(other).start();
        // get() waits for the other thread to finish, so the check below runs after its
        // setAttribute.
        assertTrue(other.get());
        assertEquals("main", ThreadLocalRegister.getAttribute("name"));
    }

    @Test
    public void destroyDropsTheThreadsAttributes() {
        ThreadLocalRegister.setAttribute("a", "1");
        ThreadLocalRegister.destroy();
        assertTrue(ThreadLocalRegister.getAttributeNames().isEmpty());
    }
}
