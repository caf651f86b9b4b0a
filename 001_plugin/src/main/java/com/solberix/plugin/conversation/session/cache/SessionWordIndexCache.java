/*
 * Caches up to 20 subject word indexes by subject id, with 30-minute access expiry, and reports
 * each one's getIndexSize value to the shared ConversationMemoryManager. putSessionCache checks
 * the size with the manager before storing and adds it afterwards, returning false on
 * PreloadMemoryException. The loader-backed getSessionCache adds the size of whatever the loader
 * returns without a check. The removal listener subtracts getIndexSize on each removal, so adds
 * and subtracts match as long as a bean's index size stays fixed while it is cached.
 */
package com.solberix.plugin.conversation.session.cache;

import com.solberix.plugin.conversation.bean.session.word.index.SubjectWordIndexBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.exception.PreloadMemoryException;
import com.solberix.plugin.conversation.session.memory.ConversationMemoryManager;
import com.fr.essential.caffeine.cache.Cache;
import com.fr.essential.caffeine.cache.Caffeine;
import com.fr.log.FineLoggerFactory;

import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

/**
 * Session word index cache.
 */
public class SessionWordIndexCache implements SessionSubjectCache<SubjectWordIndexBean> {

    /**
     * The duration time of subject in the session. The last access time will be refreshed when accessed.
     */
    public static final int SUBJECT_DURATION_MINUTES = 30;


    /**
     * Memory for these entries is released only through this cache's removal listener.
     */
    private final Cache<String, SubjectWordIndexBean> sessionWordIndexCache;

    private final ConversationMemoryManager memoryManager;

    {
        // Set in an instance initializer, which runs before the constructor body, so it is ready
        // before the cache that uses it is built.
        memoryManager = ConversationContext.getBean(ConversationMemoryManager.class);
    }

    public SessionWordIndexCache() {
        sessionWordIndexCache = buildSessionWordIndexCache();
    }

    @Override
    public Optional<SubjectWordIndexBean> getSessionCache(String subjectId) {
        // A miss is logged and returned as empty. Nothing is loaded or counted.
        SubjectWordIndexBean subjectWordIndexBean = sessionWordIndexCache.getIfPresent(subjectId);
        if (subjectWordIndexBean == null) {
            FineLoggerFactory.getLogger().info("Failed to get subject word index in session cache, subject id is : "
                    + subjectId);
            return Optional.empty();
        }
        return Optional.of(subjectWordIndexBean);
    }

    @Override
    public SubjectWordIndexBean getSessionCache(String subjectId, Function<String, SubjectWordIndexBean> loadFunction) {
        // Caffeine runs the loader at most once per absent key inside its atomic compute. A null
        // result is neither cached nor counted and comes back as null. A non-null index has its
        // size added to used memory before Caffeine stores it, with no checkUsedMemory call first.
        return sessionWordIndexCache.get(subjectId, key -> {
            SubjectWordIndexBean loaded = loadFunction.apply(key);
            if (loaded != null) {
                memoryManager.addUsedMemory(loaded.getIndexSize());
            }
            return loaded;
        });
    }

    @Override
    public boolean putSessionCache(String subjectId, SubjectWordIndexBean subjectWordIndexBean) {
        FineLoggerFactory.getLogger().info("Put subject word index in session cache, subject id is : "
                + subjectId);
        try {
            // The check comes before the put and addUsedMemory after it, so a rejected index is
            // neither stored nor counted. Overwriting an existing id sends the old entry to the
            // listener as REPLACED, which subtracts its size.
            memoryManager.restrictive(subjectWordIndexBean);
            memoryManager.checkUsedMemory(subjectWordIndexBean.getIndexSize());
            sessionWordIndexCache.put(subjectId, subjectWordIndexBean);
            FineLoggerFactory.getLogger().info("[MemoryStaticsAdd]Put subject word index in session cache, subject id is : "
                    + subjectId + ", memory size is : " + subjectWordIndexBean.getIndexSize());
            memoryManager.addUsedMemory(subjectWordIndexBean.getIndexSize());
            return true;
        } catch (PreloadMemoryException e) {
            FineLoggerFactory.getLogger().error("Failed to put subject word index in session cache, subject id is : "
                    + subjectId, e);
            return false;
        }
    }

    @Override
    public void removeSessionCache(String subjectId) {
        // invalidate triggers the removal listener, and cleanUp flushes pending expiry so those
        // entries reach the listener too.
        sessionWordIndexCache.invalidate(subjectId);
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
        // A live view that changes as entries come and go.
        return sessionWordIndexCache.asMap().keySet();
    }

    @NotNull
    private Cache<String, SubjectWordIndexBean> buildSessionWordIndexCache() {
        return Caffeine.newBuilder()
                .initialCapacity(10)
                .maximumSize(20)
                .expireAfterAccess(SUBJECT_DURATION_MINUTES, TimeUnit.MINUTES)
                .removalListener((subjectId, index, cause) -> {
                    // 在内存统计中移除占用空间
                    FineLoggerFactory.getLogger().info("[MemoryStaticsRemove]remove subject index, subject id: "
                            + subjectId + ", cause: " + cause + ", memory size is : " + ((SubjectWordIndexBean) index).getIndexSize());
                    // Subtracts the same getIndexSize value that the put and load paths added, for
                    // every removal cause.
                    memoryManager.removeUsedMemory(((SubjectWordIndexBean) index).getIndexSize());
                })
                .build();
    }
}
