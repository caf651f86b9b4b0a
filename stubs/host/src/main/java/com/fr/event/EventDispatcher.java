package com.fr.event;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;


/**
 * Host stand-in: the BI platform's EventDispatcher, with only the members the plug-in calls.
 */
public class EventDispatcher {

    private static final Map<Event<?>, List<Listener<?>>> LISTENERS = new ConcurrentHashMap<>();

    public static <T> void listen(Event<T> event, Listener<T> listener) {
        LISTENERS.computeIfAbsent(event, key -> new CopyOnWriteArrayList<>()).add(listener);
    }

    public static <T> void listen(Event<T>[] events, Listener<T> listener) {
        for (Event<T> event : events) {
            listen(event, listener);
        }
    }

    /**
     * Removes the listener from every event it was registered for.
     */
    public static void stopListen(Listener<?> listener) {
        for (List<Listener<?>> listeners : LISTENERS.values()) {
            listeners.remove(listener);
        }
    }

    /**
     * Hands the parameter to every listener of the event, in registration order, on the calling
     * thread.
     */
    @SuppressWarnings("unchecked")
    public static <T> void fire(Event<T> event, T param) {
        for (Listener<?> listener : LISTENERS.getOrDefault(event, Collections.emptyList())) {
            ((Listener<T>) listener).on(event, param);
        }
    }
}
