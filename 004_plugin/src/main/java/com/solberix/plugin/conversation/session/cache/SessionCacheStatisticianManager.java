package com.solberix.plugin.conversation.session.cache;

/**
 * The SessionCacheStatisticianManager enum acts as a manager
 * for the session cache statisticians.
 * It provides a convenient way to access and manage
 * the statisticians associated with SCHEMA and INDEX session caches.
 */
public enum SessionCacheStatisticianManager {

    /**
     * Enum constant representing the statistician for SCHEMA session cache.
     */
    SCHEMA(new SessionCacheSchemaStatistician()),

    /**
     * Enum constant representing the statistician for INDEX session cache.
     */
    INDEX(new SessionCacheIndexStatistician());

    /**
     * One shared instance per kind, so every session and renewal job sees the same counts.
     */
    private final SessionCacheStatistician statistician;

    SessionCacheStatisticianManager(SessionCacheStatistician statistician) {
        this.statistician = statistician;
    }

    /**
     * Retrieves the associated statistician for the specified session cache type.
     *
     * @param <T> The specific type of statistician to be retrieved (subtype of SessionCacheStatistician).
     * @return The statistician instance of the specified type.
     */
    @SuppressWarnings("unchecked")
    public <T extends SessionCacheStatistician> T getStatistician() {
        // Unchecked cast; the caller's declared type must match the real class, or the assignment
        // throws ClassCastException.
        return (T) statistician;
    }

}
