package com.fr.event;

/**
 * Host stand-in: the BI platform's Listener, with only the members the plug-in calls.
 */
public abstract class Listener<T> {

    /**
     * Listeners of one event are called in descending priority.
     */
    private final int priority;

    public Listener() {
        this(0);
    }

    public Listener(int priority) {
        this.priority = priority;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Called for every event this listener was registered for, with the event's parameter.
     */
    public abstract void on(Event event, T param);
}
