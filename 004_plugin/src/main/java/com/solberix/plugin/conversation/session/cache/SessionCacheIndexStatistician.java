/*
 * Counts, per subject id, how many open sessions use the cached word index, keeping an
 * AtomicInteger per key in a ConcurrentHashMap.
 */
package com.solberix.plugin.conversation.session.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class SessionCacheIndexStatistician implements SessionCacheStatistician{

    private final Map<String, AtomicInteger> indexReferenceMap = new ConcurrentHashMap<>();
    /**
     * increase reference count
     *
     * @param subjectId subject id
     */
    @Override
    public void incrementReferenceCount(String subjectId) {
        // compute creates a counter at 0 when the key is absent and increments it, atomically for
        // that key.
        indexReferenceMap.compute(subjectId, (id, count) -> {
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
        // An entry that falls to 0 is removed; for example two increments then two decrements
        // leave no key, and decrementing an absent subject does nothing.
        indexReferenceMap.computeIfPresent(subjectId, (id, count) -> count.decrementAndGet() == 0 ? null : count);
    }

    /**
     * reset reference count
     *
     * @param subjectId subject id
     */
    @Override
    public void resetReferenceCount(String subjectId) {
        indexReferenceMap.put(subjectId, new AtomicInteger(0));
    }

    /**
     * get reference count
     *
     * @param subjectId subject id
     */
    @Override
    public AtomicInteger getReferenceCount(String subjectId) {
        // An absent subject yields a fresh 0 counter that is not stored in the map, so changing it
        // affects no count.
        if (indexReferenceMap.get(subjectId) == null) {
            return new AtomicInteger(0);
        }
        return indexReferenceMap.get(subjectId);
    }
}
