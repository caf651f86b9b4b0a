/*
 * Caches one word index per subject id, at most 20 entries, each dropped after 30 minutes without
 * access. It keeps ConversationMemoryManager's used-memory total in step with what is held. The
 * index size is checked before a put and added after it. The removal listener subtracts it again
 * whenever an entry leaves.
 */
package com.solberix.plugin.conversation.session.cache;

import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.PreloadMemoryException;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryManager;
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

public class SessionWordIndexCache implements SessionSubjectCache<SubjectWordIndexBean> {

    /**
     * Idle minutes before an entry expires; public, so other code can read the same limit.
     */
    public static final int SUBJECT_DURATION_MINUTES = 30;

    private final Cache<String, SubjectWordIndexBean> sessionWordIndexCache;

    private final ConversationMemoryManager memoryManager = ConversationContext.getBean(ConversationMemoryManager.class);


    /**
     * Each instance starts its own single-thread scheduler running SessionIndexCacheScheduleJob
     * every 5 minutes after a 5-minute delay; that job works on the INDEX enum's cache, not on
     * whichever instance started it.
     */
    public SessionWordIndexCache() {
        // build cache
        this.sessionWordIndexCache = buildSessionWordIndexCache();

        // inject job
        ScheduledExecutorService scheduleService = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("Word-Index-Schedule-Service"));
        scheduleService.scheduleAtFixedRate(new SessionIndexCacheScheduleJob(), 5, 5, TimeUnit.MINUTES);
    }

    @Override
    public Optional<SubjectWordIndexBean> getSessionCache(String subjectId) {
        // getIfPresent counts as an access, so a hit also restarts the expiry timer; a miss is
        // logged and returned as empty.
        SubjectWordIndexBean subjectWordIndexBean = sessionWordIndexCache.getIfPresent(subjectId);
        if (subjectWordIndexBean == null) {
            FineLoggerFactory.getLogger().info("Failed to get subject word index in session cache, subject id is : " + subjectId);
            return Optional.empty();
        }
        return Optional.of(subjectWordIndexBean);
    }

    @Override
    public boolean putSessionCache(String subjectId, SubjectWordIndexBean subjectWordIndexBean) {
        FineLoggerFactory.getLogger().info("Put subject word index in session cache, subject id is : " + subjectId);
        try {
            // If restrictive or checkUsedMemory throws PreloadMemoryException, nothing is stored,
            // no memory is added and false is returned.
            memoryManager.restrictive(subjectWordIndexBean);
            memoryManager.checkUsedMemory(subjectWordIndexBean.getIndexSize());
            sessionWordIndexCache.put(subjectId, subjectWordIndexBean);
            // Memory is added only after the put; replacing an existing key fires the removal
            // listener for the old value, which subtracts its size, so the total stays matched.
            memoryManager.addUsedMemory(subjectWordIndexBean.getIndexSize());
            return true;
        } catch (PreloadMemoryException e) {
            FineLoggerFactory.getLogger().error("Failed to put subject word index in session cache, subject id is : " + subjectId, e);
            return false;
        }
    }

    @Override
    public void removeSessionCache(String subjectId) {
        sessionWordIndexCache.invalidate(subjectId);
        // cleanUp runs pending maintenance at once, so the removal listener releases the memory
        // now rather than during a later cache operation.
        sessionWordIndexCache.cleanUp();
    }

    @Override
    public void clearSessionCache() {
        sessionWordIndexCache.invalidateAll();
        sessionWordIndexCache.cleanUp();
    }

    @Override
    public void cleanUpSessionCache() {
        sessionWordIndexCache.cleanUp();
    }

    @Override
    public Set<String> getCacheKeySet() {
        // A live view of the cache's keys; entries can expire or be evicted while it is being
        // iterated.
        return sessionWordIndexCache.asMap().keySet();
    }

    @NotNull
    private Cache<String, SubjectWordIndexBean> buildSessionWordIndexCache() {
        return Caffeine.newBuilder()
                .initialCapacity(10)
                .maximumSize(20)
                .expireAfterAccess(SUBJECT_DURATION_MINUTES, TimeUnit.MINUTES)
                .removalListener((String key, SubjectWordIndexBean value, RemovalCause cause) -> {
                    // The listener runs for every removal cause, including eviction beyond 20
                    // entries, expiry, invalidation and replacement.
                    FineLoggerFactory.getLogger().info("remove subject index, subject id: " + key + ", cause: " + cause);
                    memoryManager.removeUsedMemory(value.getIndexSize());
                })
                .build();
    }


}
