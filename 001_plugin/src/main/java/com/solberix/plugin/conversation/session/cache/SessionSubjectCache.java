package com.solberix.plugin.conversation.session.cache;

import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

/**
 * Session subject cache
 */
public interface SessionSubjectCache<T> {

    /**
     * Get the subject information in the cache
     *
     * @param subjectId Subject id
     * @return Subject information
     */
    Optional<T> getSessionCache(String subjectId);

    /**
     * Get the subject information in the cache
     *
     * @param subjectId        Subject id
     * @param loadFunction Function to load subject information
     * @return Subject information
     */
    T getSessionCache(String subjectId, Function<String, T> loadFunction);

    /**
     * Put the subject information into the cache
     *
     * @param subjectId Subject id
     * @param cacheValue  Subject information
     */
    boolean putSessionCache(String subjectId, T cacheValue);

    /**
     * Remove the subject information from the cache
     *
     * @param subjectId Subject id
     */
    void removeSessionCache(String subjectId);

    /**
     * Clear all subject information from the cache
     */
    void clearSessionCache();

    /**
     * Clean up the cache
     */
    void cleanUpSessionCache();

    /**
     * Get the key set of the cache
     *
     * @return Key set of the cache
     */
    Set<String> getCacheKeySet();

}
