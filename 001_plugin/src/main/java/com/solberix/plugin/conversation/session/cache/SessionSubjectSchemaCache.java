/*
 * Keeps up to 20 subject schemas in a Caffeine cache keyed by subject id, with entries expiring 30
 * minutes after last access, and keeps the shared ConversationMemoryManager's used-memory count in
 * step with what is cached. Both insert paths, put and the loader-backed get, estimate the
 * schema's size, have the manager check it, and add it only once the entry is accepted. The
 * removal listener subtracts the re-estimated size whenever Caffeine drops an entry. A
 * PreloadMemoryException from the check means the schema is not cached.
 */
package com.solberix.plugin.conversation.session.cache;

import com.solberix.plugin.conversation.bean.subject.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.PreloadMemoryException;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryManager;
import com.solberix.plugin.conversation.util.ConversationMemoryEstimator;
import com.fr.essential.caffeine.cache.Cache;
import com.fr.essential.caffeine.cache.Caffeine;
import com.fr.log.FineLoggerFactory;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Session subject schema cache.
 */
public class SessionSubjectSchemaCache implements SessionSubjectCache<SubjectSchemaBean> {

    /**
     * The duration time of subject in the session. The last access time will be refreshed when accessed.
     */
    private static final int SUBJECT_DURATION_MINUTES = 30;

    /**
     * Entries give their memory back only through this cache's removal listener.
     */
    private final Cache<String, SubjectSchemaBean> sessionSchemaCache;
    private final ConversationMemoryManager memoryManager;

    {
        // An instance initializer runs before the constructor body, so the manager is set before
        // the cache whose listener calls it is built.
        memoryManager = ConversationContext.getBean(ConversationMemoryManager.class);
    }

    public SessionSubjectSchemaCache() {
        sessionSchemaCache = buildSessionSchemaCache();
    }

    @Override
    public Optional<SubjectSchemaBean> getSessionCache(String subjectId) {
        // getIfPresent neither loads nor counts memory. A miss is logged and reported as empty.
        SubjectSchemaBean subjectSchemaBean = sessionSchemaCache.getIfPresent(subjectId);
        if (subjectSchemaBean == null) {
            FineLoggerFactory.getLogger().info("Failed to get subject schema in session cache, subject id is : "
                    + subjectId);
            return Optional.empty();
        }
        return Optional.of(subjectSchemaBean);
    }

    @Override
    public SubjectSchemaBean getSessionCache(String subjectId, Function<String, SubjectSchemaBean> loadFunction) {
        // The loader runs inside Caffeine's atomic compute, at most once per absent key; if it
        // returns null, nothing is cached and null is returned. A loaded schema that does not fit
        // in memory is returned without being cached or counted.
        SubjectSchemaBean[] uncached = new SubjectSchemaBean[1];
        SubjectSchemaBean result = sessionSchemaCache.get(subjectId, key -> {
            SubjectSchemaBean loaded = loadFunction.apply(key);
            if (loaded == null) {
                return null;
            }
            try {
                memoryManager.restrictive(loaded);
                long deltaMemory = ConversationMemoryEstimator.calculateObjectSize(loaded);
                memoryManager.checkUsedMemory(deltaMemory);
                memoryManager.addUsedMemory(deltaMemory);
                return loaded;
            } catch (PreloadMemoryException e) {
                uncached[0] = loaded;
                return null;
            }
        });
        // When the loader caught PreloadMemoryException, Caffeine received null and stored
        // nothing, so the schema comes back from the one-element array instead. For example, a
        // schema that fails checkUsedMemory is still returned to this caller, but the next call
        // for the same id runs the loader again.
        return result != null ? result : uncached[0];
    }

    @Override
    public boolean putSessionCache(String subjectId, SubjectSchemaBean subjectSchemaBean) {
        FineLoggerFactory.getLogger().info("Put subject schema in session cache, subject id is : "
                + subjectId);
        try {
            // The steps run in the order restrictive, estimate, check, put, add, so if any step
            // before the put throws PreloadMemoryException, nothing is stored or counted and false
            // is returned. Putting an id that is already cached makes Caffeine report the old
            // entry to the listener as REPLACED, so its size is subtracted while the new size is
            // added.
            memoryManager.restrictive(subjectSchemaBean);
            long deltaMemory = ConversationMemoryEstimator.calculateObjectSize(subjectSchemaBean);
            memoryManager.checkUsedMemory(deltaMemory);
            sessionSchemaCache.put(subjectId, subjectSchemaBean);
            FineLoggerFactory.getLogger().info("[MemoryStaticsAdd]Put subject schema in session cache, subject id is : "
                    + subjectId + ", memory size is : " + deltaMemory);
            memoryManager.addUsedMemory(deltaMemory);
            return true;
        } catch (PreloadMemoryException e) {
            FineLoggerFactory.getLogger().info("Failed to put subject schema in session cache, subject id is : "
                    + subjectId);
            return false;
        }
    }

    @Override
    public void removeSessionCache(String subjectId) {
        // invalidate hands the entry to the removal listener, which subtracts its size. cleanUp
        // then runs pending maintenance, such as expiry, so those removals reach the listener as
        // well.
        sessionSchemaCache.invalidate(subjectId);
        sessionSchemaCache.cleanUp();
    }

    @Override
    public void clearSessionCache() {
        sessionSchemaCache.invalidateAll();
        sessionSchemaCache.cleanUp();
    }

    @Override
    public void cleanUpSessionCache() {
        sessionSchemaCache.cleanUp();
    }

    @Override
    public Set<String> getCacheKeySet() {
        // This is the live key view of the cache's map, so it changes as entries are added, expire
        // or are evicted.
        return sessionSchemaCache.asMap().keySet();
    }

    @NotNull
    private Cache<String, SubjectSchemaBean> buildSessionSchemaCache() {
        // Beyond 20 entries Caffeine evicts by its size policy, and idle entries expire after 30
        // minutes. Every removal, whatever its cause, goes through the listener below.
        return Caffeine.newBuilder()
                .initialCapacity(10)
                .maximumSize(20)
                .expireAfterAccess(SUBJECT_DURATION_MINUTES, TimeUnit.MINUTES)
                .removalListener((subjectId, schema, cause) -> {
                    // 在内存统计中移除占用空间
                    SubjectSchemaBean subjectSchemaBean = (SubjectSchemaBean) schema;
                    long deltaMemory = ConversationMemoryEstimator.calculateObjectSize(subjectSchemaBean);
                    FineLoggerFactory.getLogger().info("[MemoryStaticsRemove]remove subject schema, subject id: "
                            + subjectId + ", cause: " + cause + ", memory size is : " + deltaMemory);
                    // Releases the entry's size for every removal cause: explicit invalidation,
                    // expiry, size eviction and replacement.
                    memoryManager.removeUsedMemory(deltaMemory);
                })
                .build();
    }
}
