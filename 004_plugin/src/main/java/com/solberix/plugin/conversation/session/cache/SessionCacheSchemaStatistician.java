package com.solberix.plugin.conversation.session.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A class that records the count of active Schema sessions
 *
 */
public class SessionCacheSchemaStatistician implements SessionCacheStatistician{

    /**
     * Subject id to number of open sessions using the cached schema; only positive counts stay in
     * the map.
     */
    private final Map<String, AtomicInteger> schemaReferenceMap = new ConcurrentHashMap<>();


    /**
     * increase reference count
     *
     * @param subjectId subject id
     */
    @Override
    public void incrementReferenceCount(String subjectId) {
        schemaReferenceMap.compute(subjectId, (key, count) -> {
            AtomicInteger counter = count == null ? new AtomicInteger(0) : count;
            counter.incrementAndGet();
            return counter;
        });
    }

    /**
     * decrease reference count
     *
     * @param subjectId subject id
     */
    @Override
    public void decrementReferenceCount(String subjectId) {
        // Decrementing an unknown id is ignored. When the count reaches zero the entry is removed,
        // so the renewal job stops refreshing that schema.
        schemaReferenceMap.computeIfPresent(subjectId,
                (key, count) -> count.decrementAndGet() == 0 ? null : count);
    }

    /**
     * reset reference count
     *
     * @param subjectId subject id
     */
    @Override
    public void resetReferenceCount(String subjectId) {
        // Replaces any existing counter, so earlier increments are lost.
        schemaReferenceMap.put(subjectId, new AtomicInteger(0));
    }

    /**
     * get reference count
     *
     * @param subjectId subject id
     */
    @Override
    public AtomicInteger getReferenceCount(String subjectId) {
        // Returns an unstored zero counter for unknown ids, so callers can read a count without a
        // null check.
        if (schemaReferenceMap.get(subjectId) == null) {
            return new AtomicInteger(0);
        }
        return schemaReferenceMap.get(subjectId);
    }


}
