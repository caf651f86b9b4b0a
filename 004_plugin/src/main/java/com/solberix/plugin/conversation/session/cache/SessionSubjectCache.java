package com.solberix.plugin.conversation.session.cache;

import java.util.Optional;
import java.util.Set;

/**
 * This is the definition of an interface for cache entries for the indexing and mode subject of the session
 *
 */
public interface SessionSubjectCache<T> {

    /**
     * get session cache
     *
     * @param subjectId subject id
     * @return Optional<T>, this type depends on the actual implementation class
     */
    Optional<T> getSessionCache(String subjectId);

    /**
     * put session cache
     *
     * @param subjectId subject id
     * @param t should implement {@link com.solberix.plugin.conversation.session.memory.ConversationMemoryOccupied}
     * @return Returns true if put session cache successfully, false otherwise
     */
    boolean putSessionCache(String subjectId, T t);

    /**
     * remove session cache
     *
     * @param subjectId subject id
     */
    void removeSessionCache(String subjectId);

    /**
     * clear all session cache
     */
    void clearSessionCache();

    /**
     * clean up session cache
     */
    void cleanUpSessionCache();

    /**
     * get cache key set
     *
     * @return Set<String> contain all the cached keys
     */
    Set<String> getCacheKeySet();


}
