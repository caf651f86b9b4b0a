package com.solberix.plugin.conversation.session.cache;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * This interface defines a contract for managing and tracking reference counts for cache keys.
 * The cache keys are represented by subject IDs (strings), and the reference counts are managed using AtomicIntegers.
 * The purpose of this interface is to allow implementing classes to provide functionality for incrementing,
 * decrementing, resetting, and retrieving reference counts for specific cache keys.
 *
 */

public interface SessionCacheStatistician {

    /**
     * incrementReferenceCount the reference count for the specified subject ID by one.
     *
     * @param subjectId The subject ID for which the reference count should be incremented.
     */
    void incrementReferenceCount(String subjectId);

    /**
     * Decrements the reference count for the specified subject ID by one.
     *
     * @param subjectId The subject ID for which the reference count should be decremented.
     */
    void decrementReferenceCount(String subjectId);

    /**
     * Retrieves the current reference count for the specified subject ID.
     *
     * @param subjectId The subject ID for which the reference count should be retrieved.
     * @return The AtomicInteger representing the reference count for the specified subject ID.
     */
    AtomicInteger getReferenceCount(String subjectId);

    /**
     * Resets the reference count for the specified subject ID to zero.
     *
     * @param subjectId The subject ID for which the reference count should be reset.
     */
    void resetReferenceCount(String subjectId);

}
