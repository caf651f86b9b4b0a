/*
 * Keeps per-subject word counts in an in-memory Caffeine cache, where each subject id maps to a
 * concurrent map from a composed word key to its counting bean. A subject's records are loaded
 * from the database on first read or increment. Every bean is written back through addOrUpdate
 * when the subject's entry leaves the cache. Loads and new-bean creation take a lock on the cache
 * object after a lock-free check, so concurrent callers do not load a subject twice. One shared
 * instance is exposed through getStatistician.
 */
package com.solberix.plugin.conversation.recommand.statistician;

import com.solberix.plugin.conversation.bean.session.SubjectWordFrequencyBean;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.SubjectWordFrequencyDAO;
import com.solberix.plugin.conversation.entity.SubjectWordFrequencyEntity;
import com.solberix.plugin.conversation.type.WordType;
import com.fr.essential.caffeine.cache.Cache;
import com.fr.essential.caffeine.cache.Caffeine;
import com.fr.essential.caffeine.cache.RemovalCause;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FineSubjectWordFrequencyStatistician implements SubjectWordFrequencyStatistician {

    /**
     * A subject entry that is not accessed for this many minutes expires, which triggers the
     * write-back to the database.
     */
    public static final int SUBJECT_DURATION_MINUTES = 30;

    private final Cache<String, Map<String, SubjectWordFrequencyBean>> subjectWordFrequencyCache =
            buildSubjectWordFrequencyCache();

    /**
     * Private constructor: the STATISTICIAN field below creates the instance used through
     * getStatistician.
     */
    private FineSubjectWordFrequencyStatistician() {
    }

    @Override
    @NotNull
    public List<SubjectWordFrequencyBean> getSubjectWordFrequencyList(String subjectId) {
        List<SubjectWordFrequencyBean> wordFrequencyBeanList = new ArrayList<>();
        // Fast path without the lock; a cached subject is read directly.
        Map<String, SubjectWordFrequencyBean> subjectWordFrequencyBeanMap = subjectWordFrequencyCache.getIfPresent(subjectId);
        if (subjectWordFrequencyBeanMap == null) {
            synchronized (subjectWordFrequencyCache) {
                // Checked again under the lock because another thread may have loaded the subject
                // in the meantime.
                subjectWordFrequencyBeanMap = subjectWordFrequencyCache.getIfPresent(subjectId);
                if (subjectWordFrequencyBeanMap == null) {
                    subjectWordFrequencyBeanMap = loadSubjectMapFromDBIfNotExist(subjectId);
                }
            }
        }
        // The map is null only when the database load failed. The caller then gets an empty list,
        // and nothing is cached, so the next call tries again.
        if (subjectWordFrequencyBeanMap != null) {
            // The returned list is new but holds the same bean objects the cache counts with.
            wordFrequencyBeanList.addAll(subjectWordFrequencyBeanMap.values());
        }
        return wordFrequencyBeanList;
    }

    @Override
    public Optional<SubjectWordFrequencyBean> getFieldWordFrequency(String subjectId, String tableId, String fieldName, String word, WordType type) {
        // Unlike the list lookup, this never loads from the database; a subject that is not cached
        // simply yields empty.
        Map<String, SubjectWordFrequencyBean> subjectWordFrequencyBeanMap = subjectWordFrequencyCache.getIfPresent(subjectId);
        if (subjectWordFrequencyBeanMap == null) {
            FineLoggerFactory.getLogger().debug("getSubjectWordFrequency but without subject: " + subjectId);
            return Optional.empty();
        }
        // The key must be built exactly as when the bean was stored, so a null tableId uses the
        // short key form.
        return Optional.ofNullable(subjectWordFrequencyBeanMap.get(getWordKey(tableId, fieldName, word, type)));
    }

    @Override
    public void incrementWordFrequency(String subjectId, @Nullable String tableId, @Nullable String fieldName, String word, WordType type) {
        Optional<SubjectWordFrequencyBean> subjectWordFrequency = getFieldWordFrequency(subjectId, tableId, fieldName, word, type);
        if (subjectWordFrequency.isPresent()) {
            // An existing bean is counted in place without taking the cache lock.
            subjectWordFrequency.get().addCount();
        } else {
            synchronized (subjectWordFrequencyCache) {
                Map<String, SubjectWordFrequencyBean> subjectWordFrequencyBeanMapInSync = subjectWordFrequencyCache.getIfPresent(subjectId);
                // Subject is not cached, so it is loaded first and then the word is counted in
                // whichever map results.
                if (subjectWordFrequencyBeanMapInSync == null) {
                    Map<String, SubjectWordFrequencyBean> subjectWordFrequencyBeanMap = loadSubjectMapFromDBIfNotExist(subjectId);
                    // Null means the database load failed; an empty map is cached instead so
                    // counting can still go on for this subject.
                    if (subjectWordFrequencyBeanMap == null) {
                        subjectWordFrequencyBeanMap = new ConcurrentHashMap<>();
                        subjectWordFrequencyCache.put(subjectId, subjectWordFrequencyBeanMap);
                    }
                    addWordCountInMap(subjectId, tableId, fieldName, word, type, subjectWordFrequencyBeanMap);
                } else {
                    addWordCountInMap(subjectId, tableId, fieldName, word, type, subjectWordFrequencyBeanMapInSync);
                }
            }
        }
    }

    @Override
    public void incrementBasicWordFrequency(String subjectId, String word, WordType type) {
        incrementWordFrequency(subjectId, null, null, word, type);
    }

    @Nullable
    public Map<String, SubjectWordFrequencyBean> loadSubjectMapFromDBIfNotExist(String subjectId) {
        try {
            // Returns the cached map when the subject is already present, so a second load never
            // replaces live counts.
            if (subjectWordFrequencyCache.asMap().containsKey(subjectId)) {
                return subjectWordFrequencyCache.getIfPresent(subjectId);
            }
            List<SubjectWordFrequencyEntity> wordFrequencyEntities = getSubjectWordFrequencyFromDB(subjectId);
            Map<String, SubjectWordFrequencyBean> subjectWordFrequencyBeanMap
                    = wordFrequencyEntities.stream()
                    .map(SubjectWordFrequencyBean::transferFrom)
                    .collect(Collectors.toConcurrentMap(FineSubjectWordFrequencyStatistician::getWordKey, e1 -> e1));
            FineLoggerFactory.getLogger().info("load subject word count from db: " + subjectId);
            subjectWordFrequencyCache.put(subjectId, subjectWordFrequencyBeanMap);
            return subjectWordFrequencyBeanMap;
        } catch (Exception e) {
            // Any failure, from the query or from building the map, ends in null instead of an
            // exception.
            FineLoggerFactory.getLogger().error("loadSubjectMapFromDB error, subject id is " + subjectId, e);
            return null;
        }
    }

    private List<SubjectWordFrequencyEntity> getSubjectWordFrequencyFromDB(String subjectId) {
        try {
            // Reads only the rows whose subjectId equals the requested subject.
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                SubjectWordFrequencyDAO dao = context.getDAO(SubjectWordFrequencyDAO.class);
                return dao.find(queryCondition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get SubjectWordFrequencyBean from db error: ", e);
            // A query failure is passed on, so no empty result gets cached in its place.
            throw new RuntimeException(e);
        }
    }

    private static void addWordCountInMap(String subjectId, String tableId, String fieldName, String word,
            WordType type,
            Map<String, SubjectWordFrequencyBean> subjectWordFrequencyBeanMapInSync) {
        String wordKey = getWordKey(tableId, fieldName, word, type);
        SubjectWordFrequencyBean subjectWordFrequencyBean = subjectWordFrequencyBeanMapInSync.get(wordKey);
        if (subjectWordFrequencyBean == null) {
            // A new bean is stamped with the current time and counted once right away, so its
            // first increment is not lost.
            SubjectWordFrequencyBean newSubjectWordFrequencyBean = new SubjectWordFrequencyBean(subjectId, tableId,
                    fieldName, word, type, System.currentTimeMillis());
            newSubjectWordFrequencyBean.addCount();
            subjectWordFrequencyBeanMapInSync.put(wordKey, newSubjectWordFrequencyBean);
        } else {
            subjectWordFrequencyBean.addCount();
        }
    }

    @NotNull
    private Cache<String, Map<String, SubjectWordFrequencyBean>> buildSubjectWordFrequencyCache() {
        // Holds at most 20 subjects. An entry that leaves by size eviction or after 30 minutes
        // without access passes through refreshRecordInDB, which persists its counts.
        return Caffeine.newBuilder()
                .initialCapacity(10)
                .maximumSize(20)
                .expireAfterAccess(SUBJECT_DURATION_MINUTES, TimeUnit.MINUTES)
                .removalListener(this::refreshRecordInDB)
                .build();
    }

    /**
     * Runs for each removed subject and writes every bean in its map, whatever the removal cause.
     */
    private void refreshRecordInDB(String subjectId, Map<String, SubjectWordFrequencyBean> wordFrequency,
            RemovalCause cause) {
        FineLoggerFactory.getLogger().info("remove subject id: " + subjectId + " cause: " + cause.toString());
        // The beans are converted to entities before the database action, and the type is stored
        // in its toString form.
        List<SubjectWordFrequencyEntity> subjectWordFrequencyEntities = wordFrequency.values().stream().map(
                        subjectWordFrequencyBean -> new SubjectWordFrequencyEntity(
                                subjectWordFrequencyBean.getSubjectId(),
                                subjectWordFrequencyBean.getTableId(),
                                subjectWordFrequencyBean.getFieldName(),
                                subjectWordFrequencyBean.getWord(),
                                subjectWordFrequencyBean.getType().toString(),
                                subjectWordFrequencyBean.getCount(),
                                subjectWordFrequencyBean.getUpdateTime()))
                .collect(Collectors.toList());
        try {
            // All entities are written in one DML action; a failure on any addOrUpdate is rethrown
            // so the whole action fails.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                subjectWordFrequencyEntities.forEach(entity -> {
                    try {
                        SubjectWordFrequencyDAO dao = context.getDAO(SubjectWordFrequencyDAO.class);
                        dao.addOrUpdate(entity);
                    } catch (Exception e1) {
                        throw new RuntimeException(e1);
                    }
                });
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("refreshRecordInDB error, cause: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the key shared by cache lookups and database-loaded beans. Table "t1", field "f",
     * word "w" and type X give "t1-f-w-X". With no table the order changes to word, field, type,
     * so a basic word gives "w-null-X", because %s prints null as "null".
     */
    public static String getWordKey(@Nullable String tableId, @Nullable String fieldName, @NotNull String word,
            @NotNull WordType wordType) {
        if (tableId == null) {
            return String.format("%s-%s-%s", word, fieldName, wordType);
        }
        return String.format("%s-%s-%s-%s", tableId, fieldName, word, wordType);
    }

    /**
     * Beans loaded from the database get keys through the same format as live increments, so both
     * land on the same map entry.
     */
    public static String getWordKey(SubjectWordFrequencyBean bean) {
        return getWordKey(bean.getTableId(), bean.getFieldName(), bean.getWord(), bean.getType());
    }

    /**
     * The single shared instance, created when the class loads.
     */
    private static final SubjectWordFrequencyStatistician STATISTICIAN = new FineSubjectWordFrequencyStatistician();

    public static SubjectWordFrequencyStatistician getStatistician() {
        return STATISTICIAN;
    }


}
