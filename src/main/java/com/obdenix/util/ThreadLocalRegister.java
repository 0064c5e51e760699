/*
 * Keeps a separate map of named attributes for each thread. A thread gets its own empty HashMap
 * the first time it touches the map, and every static method acts only on the calling thread's
 * map. destroy drops that map, so the next call on the same thread starts with a fresh, empty one.
 */
package com.obdenix.util;

import java.util.HashMap;
import java.util.Set;

public final class ThreadLocalRegister {
    private ThreadLocalRegister() {

    }

    private static final ThreadLocal<HashMap<String, Object>> threadLocal = new ThreadLocal<HashMap<String, Object>>() {
        @Override
        protected HashMap<String, Object> initialValue() {
            return new HashMap<String, Object>();
        }
    };
    
    public static void init() {
        threadLocal.get();
    }

    public static Object getAttribute(String name) {
        return threadLocal.get().get(name);
    }

    public static Set<String> getAttributeNames() {
        // This is the map's live key set, so removing a name through it also removes that
        // attribute.
        return threadLocal.get().keySet();
    }

    public static void removeAttribute(String name) {
        threadLocal.get().remove(name);
    }

    public static void setAttribute(String name, Object value) {
        threadLocal.get().put(name, value);
    }

    public static void destroy() {
        threadLocal.remove();
    }

}
