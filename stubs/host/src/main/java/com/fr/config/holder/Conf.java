package com.fr.config.holder;

/**
 * Host stand-in: the BI platform's Conf, the holder of one configuration value. The host keeps it
 * in its configuration store; here the value is kept in memory, starting at its default.
 */
public class Conf<T> {

    private volatile T value;

    public Conf(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }

    /**
     * Drops a cached copy so that the next get reads the store; the value here is the store.
     */
    public void invalidateCache() {
    }
}
