package com.solberix.event.trace.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Host stand-in: the BI platform's ThreadLocalContextShelf, with only the members the plug-in calls.
 */
public class ThreadLocalContextShelf {
    public static final ThreadLocalContextShelf SHELF = new ThreadLocalContextShelf();

    private final ThreadLocal<Map<Object, Object>> contexts = ThreadLocal.withInitial(HashMap::new);

    /**
     * Drops every context kept for the current thread.
     */
    public void releaseAll() {
        contexts.remove();
    }

    /**
     * Keeps the value for the current thread under its class (an enum constant under its enum).
     */
    public void setForThread(Object value) {
        if (value != null) {
            contexts.get().put(keyOf(value), value);
        }
    }

    /**
     * The value the current thread keeps under the class, or null.
     */
    public Object get(Class<?> type) {
        return contexts.get().get(type);
    }

    public void release(Class<?> type) {
        contexts.get().remove(type);
    }

    private static Class<?> keyOf(Object value) {
        return value instanceof Enum ? ((Enum<?>) value).getDeclaringClass() : value.getClass();
    }
}
