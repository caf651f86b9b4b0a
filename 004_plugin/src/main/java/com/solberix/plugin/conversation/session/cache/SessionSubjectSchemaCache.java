package com.solberix.plugin.conversation.session.cache;

import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.PreloadMemoryException;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryManager;
import com.solberix.plugin.conversation.util.ConversationMemoryEstimator;
import com.fr.concurrent.NamedThreadFactory;
import com.fr.essential.caffeine.cache.Cache;
import com.fr.essential.caffeine.cache.Caffeine;
import com.fr.essential.caffeine.cache.RemovalCause;
import com.fr.log.FineLoggerFactory;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;

/**
 * This class implements a session subject schema cache for managing subject schemas in the conversation plugin.
 *
 */
public class SessionSubjectSchemaCache implements SessionSubjectCache<SubjectSchemaBean> {

    // Constants
    private static final int SUBJECT_DURATION_MINUTES = 30;

    // Cache instance
    private final Cache<String, SubjectSchemaBean> sessionSchemaCache;

    /**
     * Tracks memory across caches; every put adds the estimated size, and the removal listener
     * subtracts it.
     */
    private final ConversationMemoryManager memoryManager = ConversationContext.getBean(ConversationMemoryManager.class);

    /**
     * Constructor initializes the session schema cache and schedules a background task for cache management.
     */
    public SessionSubjectSchemaCache() {
        // build cache
        this.sessionSchemaCache = buildSessionSchemaCache();

        // Initialize a ScheduledExecutorService with a named thread factory
        ScheduledExecutorService sessionSchemaCacheExecutorService = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Schema-Cache-Schedule-Service"));

        // Schedule the SessionSchemaCacheScheduleJob to run every 5 minutes with an initial delay of 5 minutes
        sessionSchemaCacheExecutorService.scheduleAtFixedRate(new SessionSchemaCacheScheduleJob(), 5, 5, TimeUnit.MINUTES);
    }

    /**
     * Retrieves the subject schema bean from the session cache for the given subjectId.
     *
     * @param subjectId the ID of the subject
     * @return Optional containing the SubjectSchemaBean if present, empty otherwise
     */
    @Override
    public Optional<SubjectSchemaBean> getSessionCache(String subjectId) {
        // getIfPresent counts as an access and restarts the 30-minute expiry. The renewal job
        // relies on this.
        SubjectSchemaBean subjectSchemaBean = sessionSchemaCache.getIfPresent(subjectId);
        if (subjectSchemaBean == null) {
            FineLoggerFactory.getLogger().info("Failed to get subject schema in session cache, subject id is : " + subjectId);
            return Optional.empty();
        }
        return Optional.of(subjectSchemaBean);
    }

    /**
     * Stores the subject schema in the session cache for the given subjectId and returns a boolean indicating success.
     *
     * @param subjectId       the ID of the subject
     * @param subjectSchemaBean the subject schema bean to be cached
     * @return true if the subject schema was successfully stored, false if there was a PreloadMemoryException
     */
    @Override
    public boolean putSessionCache(String subjectId, SubjectSchemaBean subjectSchemaBean) {
        FineLoggerFactory.getLogger().info("Put subject schema in session cache, subject id is : " + subjectId);
        try {
            // The memory checks run before the put, so a rejected schema is neither cached nor
            // counted.
            memoryManager.restrictive(subjectSchemaBean);
            memoryManager.checkUsedMemory(ConversationMemoryEstimator.calculateObjectSize(subjectSchemaBean));
            // Putting over an existing key fires the removal listener with cause REPLACED, which
            // subtracts the old schema's size.
            sessionSchemaCache.put(subjectId, subjectSchemaBean);
            // Must add the same estimate the removal listener later subtracts, or the tracked
            // usage drifts.
            memoryManager.addUsedMemory(ConversationMemoryEstimator.calculateObjectSize(subjectSchemaBean));
            return true;
        } catch (PreloadMemoryException e) {
            FineLoggerFactory.getLogger().info("Failed to put subject schema in session cache, subject id is : " + subjectId);
            return false;
        }
    }

    /**
     * Removes the subject schema from the session cache for the given subjectId.
     *
     * @param subjectId the ID of the subject
     */
    @Override
    public void removeSessionCache(String subjectId) {
        // cleanUp runs pending maintenance at once, so the removal listener is triggered now
        // instead of on a later cache operation.
        sessionSchemaCache.invalidate(subjectId);
        sessionSchemaCache.cleanUp();
    }

    /**
     * Clears all the entries from the session cache.
     */
    @Override
    public void clearSessionCache() {
        sessionSchemaCache.invalidateAll();
        sessionSchemaCache.cleanUp();
    }

    /**
     * Cleans up the session cache.
     */
    @Override
    public void cleanUpSessionCache() {
        sessionSchemaCache.cleanUp();
    }

    /**
     * Retrieves the cache key set from the session cache.
     *
     * @return a set containing the keys of the cached subject schemas
     */
    @Override
    public Set<String> getCacheKeySet() {
        // This is a live, weakly consistent view, so the renewal job can iterate it while entries
        // are being evicted.
        return sessionSchemaCache.asMap().keySet();
    }


    @NotNull
    private Cache<String, SubjectSchemaBean> buildSessionSchemaCache() {
        // Holds at most 20 subjects, counted by entries rather than memory. An entry idle for 30
        // minutes expires. Every removal cause, including size eviction and replacement, runs the
        // listener.
        return Caffeine.newBuilder()
                .initialCapacity(10)
                .maximumSize(20)
                .expireAfterAccess(SUBJECT_DURATION_MINUTES, TimeUnit.MINUTES)
                .removalListener((String key, SubjectSchemaBean value, RemovalCause cause) -> {
                    FineLoggerFactory.getLogger().info("remove subject schema, subject id: " + key + ", cause: " + cause);
                    // Recomputes the estimate from the removed value, so it only cancels the
                    // addition if the bean is unchanged since the put.
                    memoryManager.removeUsedMemory(ConversationMemoryEstimator.calculateObjectSize(value));
                })
                .build();
    }

}
