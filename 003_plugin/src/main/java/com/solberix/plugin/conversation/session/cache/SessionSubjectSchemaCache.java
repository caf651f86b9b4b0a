/*
 * Keeps subject schemas in a per-session Caffeine cache and charges each entry's estimated size
 * against a shared memory manager. Entries come in through putSessionCache or the loading
 * getSessionCache. Both paths call restrictive on the schema, estimate its size, check the budget
 * and then record the usage. The removal listener subtracts a fresh estimate whenever an entry
 * leaves, whether by invalidation, replacement, size eviction or expiry. Usage therefore balances
 * only if a schema's estimated size does not change while it is cached.
 */
package com.solberix.plugin.conversation.session.cache;

import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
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
 * 主题模型schema会话内缓存
 **/
public class SessionSubjectSchemaCache implements SessionSubjectCache<SubjectSchemaBean> {
    private static final int SUBJECT_DURATION_MINUTES = 30;
    /**
     * Keyed by subject id. The cache is built once per instance, so every session cache object has
     * its own store but shares memoryManager's accounting.
     */
    private final Cache<String, SubjectSchemaBean> sessionSchemaCache;

    /**
     * Resolved from ConversationContext when the object is created, so that context must be able
     * to supply the bean before any instance is constructed.
     */
    private final ConversationMemoryManager memoryManager = ConversationContext.getBean(ConversationMemoryManager.class);

    public SessionSubjectSchemaCache() {
        this.sessionSchemaCache = buildSessionSchemaCache();
    }

    @Override
    public Optional<SubjectSchemaBean> getSessionCache(String subjectId) {
        // getIfPresent never triggers loading, so a miss here only logs and yields an empty
        // Optional.
        SubjectSchemaBean subjectSchemaBean = sessionSchemaCache.getIfPresent(subjectId);
        if (subjectSchemaBean == null) {
            FineLoggerFactory.getLogger().info("Failed to get subject schema in session cache, subject id is : " + subjectId);
            return Optional.empty();
        }
        return Optional.of(subjectSchemaBean);
    }

    @Override
    public SubjectSchemaBean getSessionCache(String subjectId, Function<String, SubjectSchemaBean> loadFunction) {
        // Caffeine runs loadFunction at most once per absent key, even under concurrent calls; a
        // null result is returned and nothing is stored. A loaded schema that does not fit in
        // memory is returned without being cached or counted.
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
        // A null result with uncached[0] set means the budget check rejected the schema, and the
        // caller still gets it uncached. If the loader returned null, both are null and null is
        // returned.
        return result != null ? result : uncached[0];
    }

    @Override
    public boolean putSessionCache(String subjectId, SubjectSchemaBean subjectSchemaBean) {
        FineLoggerFactory.getLogger().info("Put subject schema in session cache, subject id is : " + subjectId);
        try {
            // 1. 尝试删除多余元素
            memoryManager.restrictive(subjectSchemaBean);
            // 2. 存入缓存
            long deltaMemory = ConversationMemoryEstimator.calculateObjectSize(subjectSchemaBean);
            // checkUsedMemory signals an over-budget entry by throwing PreloadMemoryException
            // before put, so a rejected schema is neither stored nor counted.
            memoryManager.checkUsedMemory(deltaMemory);
            // If subjectId is already present, the old value is replaced and the removal listener
            // subtracts its size, so the add below keeps the total consistent.
            sessionSchemaCache.put(subjectId, subjectSchemaBean);
            FineLoggerFactory.getLogger().info("[MemoryStaticsAdd]Put subject schema in session cache, subject id is : " + subjectId + ", memory size is : " + deltaMemory);
            // 4. 记录占用内存
            memoryManager.addUsedMemory(deltaMemory);
            return true;
        } catch (PreloadMemoryException e) {
            FineLoggerFactory.getLogger().info("Failed to put subject schema in session cache, subject id is : " + subjectId);
            return false;
        }
    }

    @Override
    public void removeSessionCache(String subjectId) {
        // cleanUp forces Caffeine's pending maintenance to run now instead of waiting for later
        // cache activity.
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
        // The returned set is a view backed by the cache map, so it reflects later changes rather
        // than a snapshot.
        return sessionSchemaCache.asMap().keySet();
    }

    @NotNull
    private Cache<String, SubjectSchemaBean> buildSessionSchemaCache() {
        // The limit is 20 entries by count, not by memory. Adding a 21st entry evicts one with
        // cause SIZE, and the listener then releases that entry's memory.
        return Caffeine.newBuilder()
                .initialCapacity(10)
                .maximumSize(20)
                .expireAfterAccess(SUBJECT_DURATION_MINUTES, TimeUnit.MINUTES)
                .removalListener((subjectId, schema, cause) -> {
                    // The size is recomputed at removal time instead of stored, so it matches the
                    // amount added only if the schema was not changed while cached.
                    long deltaMemory = ConversationMemoryEstimator.calculateObjectSize(schema);
                    FineLoggerFactory.getLogger().info("[MemoryStaticsRemove]remove subject schema, subject id: " + subjectId + ", cause: " + cause + ", memory size is : " + deltaMemory);
                    memoryManager.removeUsedMemory(deltaMemory);
                }).build();
    }

}
