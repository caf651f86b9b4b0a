/*
 * Keeps per-subject word usage counts in memory and persists them. A Caffeine cache holds up to 20
 * subjects, each mapped to a map from word key to count bean. A subject is loaded from the
 * database the first time a list or an increment needs it, and its whole map is written back when
 * the cache drops the entry. getFieldWordFrequency only reads what is already cached. Increments
 * change existing beans in place and add new keys under the cache lock. The single instance is
 * reached through getStatistician.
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FineSubjectWordFrequencyStatistician implements SubjectWordFrequencyStatistician {

    /**
     * subject加载至内存中的时间，30分钟
     */
    public static final int SUBJECT_DURATION_MINUTES = 30;
    /**
     * Key is the subject id; each value is keyed by getWordKey so that database rows and
     * increments land on the same entries.
     */
    private final Cache<String, Map<String, SubjectWordFrequencyBean>> subjectWordFrequencyCache = buildSubjectWordFrequencyCache();

    /**
     * Private, so STATISTICIAN is the only instance.
     */
    private FineSubjectWordFrequencyStatistician() {

    }

    @NotNull
    @Override
    public List<SubjectWordFrequencyBean> getSubjectWordFrequencyList(String subjectId) {

        List<SubjectWordFrequencyBean> wordFrequencyBeanList = new ArrayList<>();
        // Lock-free fast path for subjects already cached.
        Map<String, SubjectWordFrequencyBean> subjectWordFrequencyBeanMap = subjectWordFrequencyCache.getIfPresent(subjectId);

        if (subjectWordFrequencyBeanMap == null) {

            // Same lock as in incrementWordFrequency, so a subject is not loaded twice and new
            // keys are not added while a load is in progress.
            synchronized (subjectWordFrequencyCache) {

                //加锁后再次检查，避免重复从数据库加载
                subjectWordFrequencyBeanMap = subjectWordFrequencyCache.getIfPresent(subjectId);
                if (subjectWordFrequencyBeanMap == null) {
                    subjectWordFrequencyBeanMap = loadSubjectMapFromDBIfNotExist(subjectId);
                }
            }
        }

        // Null only when loading failed; the caller then gets an empty list. The list is new, but
        // it holds the cached beans themselves.
        if (subjectWordFrequencyBeanMap != null) {

            wordFrequencyBeanList.addAll(subjectWordFrequencyBeanMap.values());
        }

        return wordFrequencyBeanList;
    }

    @Override
    public Optional<SubjectWordFrequencyBean> getFieldWordFrequency(String subjectId, String tableId, String fieldName, String word, WordType type) {

        // Never loads; an uncached subject gives an empty result.
        Map<String, SubjectWordFrequencyBean> subjectWordFrequencyBeanMap = subjectWordFrequencyCache.getIfPresent(subjectId);

        if (subjectWordFrequencyBeanMap == null) {

            FineLoggerFactory.getLogger().debug("getSubjectWordFrequency but without subject: " + subjectId);
            return Optional.empty();
        }
        return Optional.ofNullable(subjectWordFrequencyBeanMap.get(getWordKey(tableId, fieldName, word, type)));
    }

    /**
     * 对subject中的词进行频率加一
     */
    @Override
    public void incrementWordFrequency(String subjectId, @Nullable String tableId, @Nullable String fieldName, String word, WordType type) {
        // An existing bean is counted without taking the lock; only a missing key goes through the
        // synchronized path.
        Optional<SubjectWordFrequencyBean> subjectWordFrequency = getFieldWordFrequency(subjectId, tableId, fieldName, word, type);

        if (subjectWordFrequency.isPresent()) {

            subjectWordFrequency.get().addCount();
        } else {

            //回话内词汇与频率缓存的更新
            synchronized (subjectWordFrequencyCache) {

                // Read again under the lock, because the subject may have been loaded or evicted
                // since the check above.
                Map<String, SubjectWordFrequencyBean> subjectWordFrequencyBeanMapInSync = subjectWordFrequencyCache.getIfPresent(subjectId);
                if (subjectWordFrequencyBeanMapInSync == null) {
                    // If loading failed, nothing is cached and this count is skipped, so the
                    // stored counts are kept.
                    subjectWordFrequencyBeanMapInSync = loadSubjectMapFromDBIfNotExist(subjectId);

                    if (subjectWordFrequencyBeanMapInSync == null) {

                        return;
                    }

                    addWordCountInMap(subjectId, tableId, fieldName, word, type, subjectWordFrequencyBeanMapInSync);
                } else {

                    addWordCountInMap(subjectId, tableId, fieldName, word, type, subjectWordFrequencyBeanMapInSync);
                }
            }
        }
    }

    @Override
    public void incrementBasicWordFrequency(String subjectId, String word, WordType type) {

        // A null table and field give the three-part key; for example, word "sales" with METRIC
        // becomes "sales-null-METRIC".
        incrementWordFrequency(subjectId, null, null, word, type);
    }

    /**
     * 加载subject对应的缓存，如果缓存中没有，则加载快速词条列表至缓存中
     */
    @Nullable
    public Map<String, SubjectWordFrequencyBean> loadSubjectMapFromDBIfNotExist(String subjectId) {

        try {
            // Returns the cached map without touching the database, so a call for a subject that
            // is already loaded is cheap.
            if (subjectWordFrequencyCache.asMap().containsKey(subjectId)) {

                return subjectWordFrequencyCache.getIfPresent(subjectId);
            }

            List<SubjectWordFrequencyEntity> wordFrequencyEntities = this.getSubjectWordFrequencyFromDB(subjectId);
            // Above 50 rows, keeps only rows counted more than once, at most 100 of them in query
            // order. For example, 60 rows of which 30 have count 1 leave 30; 50 or fewer rows are
            // all kept.
            if (wordFrequencyEntities.size() > 50) {
                wordFrequencyEntities = wordFrequencyEntities.stream().filter((SubjectWordFrequencyEntity e) -> e.getCount() > 1).limit(100).collect(Collectors.toList());
            }

            // Rows whose type isFrequentWordType rejects are dropped. Two rows with the same key
            // make toConcurrentMap throw, which lands in the catch below.
            Map<String, SubjectWordFrequencyBean> subjectWordFrequencyBeanMap = wordFrequencyEntities.
                    stream()
                    .map(SubjectWordFrequencyBean::transferFrom)
                    .filter(bean -> isFrequentWordType(bean.getType()))
                    .collect(Collectors.toConcurrentMap(FineSubjectWordFrequencyStatistician::getWordKey, e -> e));

            FineLoggerFactory.getLogger().info("load subject word count from db: " + subjectId);
            // Cached even when empty.
            subjectWordFrequencyCache.put(subjectId, subjectWordFrequencyBeanMap);
            return subjectWordFrequencyBeanMap;
        } catch (Exception e) {

            // Any failure, including one from the database query, yields null, and nothing is
            // cached, so the next call tries again.
            FineLoggerFactory.getLogger().error("loadSubjectMapFromDB error, subject id is " + subjectId, e);
            return null;
        }
    }

    /**
     * 读取对应subject中存在的词权信息
     */
    private List<SubjectWordFrequencyEntity> getSubjectWordFrequencyFromDB(String subjectId) {

        List<SubjectWordFrequencyEntity> wordFrequencyEntities;

        try {

            // All rows stored for this subject. A query error is logged and rethrown.
            wordFrequencyEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {

                QueryConditionImpl queryCondition = new QueryConditionImpl();
                queryCondition.addRestriction(new EqRestriction("subjectId", subjectId));
                return context.getDAO(SubjectWordFrequencyDAO.class).find(queryCondition);
            });
        } catch (Exception e) {

            FineLoggerFactory.getLogger().error("get SubjectWordFrequencyBean from db error: ", e);
            throw new RuntimeException(e);
        }
        return wordFrequencyEntities;
    }

    private static void addWordCountInMap(String subjectId, String tableId, String fieldName, String word, WordType type, Map<String, SubjectWordFrequencyBean> subjectWordFrequencyBeanMapInSync) {
        // New beans get the current time and one addCount call; increments are not filtered by
        // isFrequentWordType.
        String wordKey = getWordKey(tableId, fieldName, word, type);
        SubjectWordFrequencyBean subjectWordFrequencyBean = subjectWordFrequencyBeanMapInSync.get(wordKey);
        if (subjectWordFrequencyBean == null) {

            SubjectWordFrequencyBean newSubjectWordFrequencyBean = new SubjectWordFrequencyBean(subjectId, tableId, fieldName, word, type, System.currentTimeMillis());
            newSubjectWordFrequencyBean.addCount();
            subjectWordFrequencyBeanMapInSync.put(wordKey, newSubjectWordFrequencyBean);
        } else {

            subjectWordFrequencyBean.addCount();
        }
    }

    @NotNull
    private Cache<String, Map<String, SubjectWordFrequencyBean>> buildSubjectWordFrequencyCache() {

        // Caps the cache at 20 subjects and drops a subject after 30 minutes without access. Each
        // removed map is passed to refreshRecordInDB.
        return Caffeine.newBuilder()
                .initialCapacity(10)
                .maximumSize(20)
                .expireAfterAccess(SUBJECT_DURATION_MINUTES, TimeUnit.MINUTES)
                .removalListener((subjectId, wordFrequency, cause) -> refreshRecordInDB((String) subjectId, (Map<String, SubjectWordFrequencyBean>) wordFrequency, cause))
                .build();
    }


    /**
     * 缓存移除subject时，将其词频写回数据库
     */
    private void refreshRecordInDB(String subjectId, Map<String, SubjectWordFrequencyBean> wordFrequency, RemovalCause cause) {

        // Writes every bean of the removed map, changed or not, with addOrUpdate in one DML
        // action. The type is stored as its string form. A failure on any entity is wrapped,
        // logged and rethrown.
        FineLoggerFactory.getLogger().info("remove subject id: " + subjectId + " cause: " + cause.toString());
        final List<SubjectWordFrequencyEntity> subjectWordFrequencyEntities = wordFrequency.values().stream().map(subjectWordFrequencyBean -> {
                    return new SubjectWordFrequencyEntity(
                            subjectWordFrequencyBean.getSubjectId(),
                            subjectWordFrequencyBean.getTableId(),
                            subjectWordFrequencyBean.getFieldName(),
                            subjectWordFrequencyBean.getWord(),
                            subjectWordFrequencyBean.getType().toString(),
                            subjectWordFrequencyBean.getCount(),
                            subjectWordFrequencyBean.getUpdateTime());
                }
        ).collect(Collectors.toList());

        try {

            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {

                subjectWordFrequencyEntities.forEach(entity -> {
                    try {

                        context.getDAO(SubjectWordFrequencyDAO.class).addOrUpdate(entity);
                    } catch (Exception e) {

                        throw new RuntimeException(e);
                    }
                });
                return null;
            });
        } catch (Exception e) {

            FineLoggerFactory.getLogger().error("refreshRecordInDB error, cause: ", e);
            throw new RuntimeException(e);
        }
    }

    public static String getWordKey(@Nullable String tableId, @Nullable String fieldName, @NotNull String word, @NotNull WordType wordType) {
        // With a table: "t1-f-w-METRIC" for table t1, field f, word w. Without one, the word comes
        // first: "w-f-METRIC".
        if (tableId == null) {
            return String.format("%s-%s-%s", word, fieldName, wordType);
        } else {
            return String.format("%s-%s-%s-%s", tableId, fieldName, word, wordType);
        }
    }

    public static String getWordKey(SubjectWordFrequencyBean bean) {

        return getWordKey(bean.getTableId(), bean.getFieldName(), bean.getWord(), bean.getType());
    }

    /**
     * Created when the class loads; StatisticianSessionListener obtains this same instance.
     */
    private static final SubjectWordFrequencyStatistician STATISTICIAN = new FineSubjectWordFrequencyStatistician();

    public static SubjectWordFrequencyStatistician getStatistician() {

        return STATISTICIAN;
    }

    /**
     * Only these five types survive loading from the database.
     */
    public static boolean isFrequentWordType(WordType type) {
        return type == WordType.DIMENSION_ENUM ||
                type == WordType.DIMENSION ||
                type == WordType.METRIC ||
                type == WordType.DATE_DIMENSION ||
                type == WordType.SLANG;
    }
}
