/*
 * Persists and reads monitoring records of conversation queries, together with the confirmable
 * words (of type Disambiguation or Missing) and the feedback rows linked to each query by queryId.
 * Reads turn a query template into a QueryCondition on the query-record table. When the template
 * also filters the linked tables, the matching queryIds are looked up per table, intersected, and
 * added as an IN restriction before the main read. Returned records then get their linked rows
 * attached in one batched pass. Writes to a single query take a LockUtil lock keyed by a fixed
 * prefix plus queryId, do their work through runDMLAction and release the lock in finally.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.monitor.MonitorQueryTemplateParser;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTemplateBean;
import com.solberix.plugin.ai.base.monitor.record.MonitorConfirmableWordBean;
import com.solberix.plugin.ai.base.monitor.record.MonitorFeedbackRecordBean;
import com.solberix.plugin.ai.base.monitor.record.MonitorMissingWordRecordBean;
import com.solberix.plugin.ai.base.monitor.record.MonitorQueryRecordBean;
import com.solberix.plugin.ai.base.repository.MonitorFeedbackRepo;
import com.solberix.plugin.ai.base.repository.MonitorRepo;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.session.DisambiguationBean;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.monitor.MonitorConfirmableWordDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorFeedbackDAO;
import com.solberix.plugin.conversation.dao.monitor.MonitorQueryRecordDAO;
import com.solberix.plugin.conversation.entity.monitor.MonitorConfirmableWordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorFeedbackRecordEntity;
import com.solberix.plugin.conversation.entity.monitor.MonitorQueryRecordEntity;
import com.solberix.plugin.conversation.exception.DismatchUserIdUpdateError;
import com.solberix.plugin.conversation.exception.ErrorQueryIdException;
import com.solberix.plugin.conversation.repository.MonitorConfirmableWordRepo;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;
import com.fr.stable.query.restriction.impl.LteRestriction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Registered through AutoBind; both repository fields below are looked up from ConversationContext
 * once, when an instance is built.
 */
@AutoBind
public class FineMonitorRepo implements MonitorRepo {
    /**
     * Lock keys are this prefix plus the queryId, e.g. queryId "q1" gives
     * "Conversation_Monitor_Repo_q1", so every locking write for the same query uses one key.
     */
    private final String MONITOR_REPO_LOCK_PREFIX = "Conversation_Monitor_Repo_";
    /**
     * Used for batch reads of confirmable words in associateQuery and for updateConfirmFields.
     */
    private final MonitorConfirmableWordRepo confirmableWordRepo = ConversationContext.getBean(MonitorConfirmableWordRepo.class);
    /**
     * Receives feedback upserts from addOrUpdateFeedbackRecordWithoutAssociations.
     */
    private final MonitorFeedbackRepo feedbackRepo = ConversationContext.getBean(MonitorFeedbackRepo.class);

    /**
     * Reads every query record with an empty condition and maps each to a bean; the three linked
     * lists are left as the bean's fromEntity sets them, since no linked table is read.
     */
    @Override
    public List<MonitorQueryRecordBean> getAllQueryRecordsWithoutAssociations() {
        try {
            List<MonitorQueryRecordEntity> queryRecordEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context -> context.getDAO(MonitorQueryRecordDAO.class).find(new QueryConditionImpl())));
            return queryRecordEntities.stream()
                    .map(entity -> (MonitorQueryRecordBean) new MonitorQueryRecordBean().fromEntity(entity))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException("get query records error", e);
        }
    }

    /**
     * Returns the records matching the template with their disambiguation, missing-word and
     * feedback lists attached, applying any filters the template puts on those linked tables
     * first.
     */
    @Override
    public List<MonitorQueryRecordBean> getQueryRecords(MonitorQueryTemplateBean queryTemplate) {
        // Filters on linked tables, keyed "disambiguation", "missingWord" and "feedback" as read
        // by getAssociatedQueryIds; they are kept apart from the main condition because they
        // target other tables.
        Map<String, QueryCondition> associatedConditions = MonitorQueryTemplateParser.getAssociatedConditions(queryTemplate);
        QueryCondition queryCondition = MonitorQueryTemplateParser.parse(queryTemplate);
        // No linked-table filter, so the parsed condition alone selects the records.
        if (associatedConditions.isEmpty()) {
            try {
                List<MonitorQueryRecordEntity> queryRecordEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context -> context.getDAO(MonitorQueryRecordDAO.class).find(queryCondition)));
                return associateQuery(queryRecordEntities);
            } catch (Exception e) {
                throw new RuntimeException("get query records error", e);
            }
        }
        // QueryIds satisfying every present linked filter at once; an empty set here means no
        // record passed them all.
        Set<String> associatedQueryIds = getAssociatedQueryIds(associatedConditions);
        // Narrows the main query to those queryIds while keeping the template's own restrictions.
        QueryCondition condition = queryCondition.addRestriction(new InRestriction("queryId", associatedQueryIds));
        try {
            List<MonitorQueryRecordEntity> queryRecordEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context -> context.getDAO(MonitorQueryRecordDAO.class).find(condition)));
            return associateQuery(queryRecordEntities);
        } catch (Exception e) {
            throw new RuntimeException("get query records error", e);
        }
    }

    /**
     * Applies only the template's main condition: linked-table filters are not looked up and no
     * linked rows are attached.
     */
    @Override
    public List<MonitorQueryRecordBean> getQueryRecordsWithoutAssociations(MonitorQueryTemplateBean queryTemplate) {
        QueryCondition queryCondition = MonitorQueryTemplateParser.parse(queryTemplate);
        try {
            List<MonitorQueryRecordEntity> queryRecordEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context -> context.getDAO(MonitorQueryRecordDAO.class).find(queryCondition)));
            return queryRecordEntities.stream()
                    .map(entity -> (MonitorQueryRecordBean) new MonitorQueryRecordBean().fromEntity(entity))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException("get query records error", e);
        }
    }

    /**
     * Counts records with the same filtering as getQueryRecords, including the linked-table
     * queryId intersection.
     */
    @Override
    public long getTotalCount(MonitorQueryTemplateBean queryTemplate) {
        Map<String, QueryCondition> associatedConditions = MonitorQueryTemplateParser.getAssociatedConditions(queryTemplate);
        QueryCondition queryCondition = MonitorQueryTemplateParser.parse(queryTemplate);
        // Skip and count are reset to zero so the parsed paging does not limit the count; the
        // count should cover every matching row, not one page.
        queryCondition.setSkip(0L);
        queryCondition.setCount(0L);
        if (associatedConditions.isEmpty()) {
            try {
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction((context -> context.getDAO(MonitorQueryRecordDAO.class).count(queryCondition)));
            } catch (Exception e) {
                throw new RuntimeException("get total count error", e);
            }
        }
        // Same intersection step as in getQueryRecords, so the count and the listed records apply
        // the same filters.
        Set<String> associatedQueryIds = getAssociatedQueryIds(associatedConditions);
        QueryCondition condition = queryCondition.addRestriction(new InRestriction("queryId", associatedQueryIds));
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((context -> context.getDAO(MonitorQueryRecordDAO.class).count(condition)));
        } catch (Exception e) {
            throw new RuntimeException("get total count error", e);
        }
    }

    /**
     * Groups the query-record table by subjectId and projects that column, giving each subjectId
     * once, converted to strings.
     */
    @Override
    public List<String> getAllSubjectIds() {
        QueryCondition condition = new QueryConditionImpl().addGroupBy("subjectId");
        try {
            // Errors are logged here and rethrown wrapped, unlike the record readers above, which
            // only wrap.
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((con) -> con.getDAO(MonitorQueryRecordDAO.class).findInProjection(condition, "subjectId")).stream().map(String::valueOf).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get subject ids error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Same distinct subjectId projection as getAllSubjectIds, limited to rows matching the
     * template's main condition; linked-table filters are not applied.
     */
    @Override
    public List<String> getSubjectIds(MonitorQueryTemplateBean monitorQueryTemplateBean) {
        QueryCondition queryCondition = MonitorQueryTemplateParser.parse(monitorQueryTemplateBean);
        queryCondition.addGroupBy("subjectId");

        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((con) -> con.getDAO(MonitorQueryRecordDAO.class).findInProjection(queryCondition, "subjectId")).stream().map(String::valueOf).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get subject ids error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns each distinct word of Disambiguation-type confirmable-word rows whose subjectId is
     * in the given list.
     */
    @Override
    public List<String> getDisambiguations(List<String> authorizedSubjectIds) {
        // The subject list is copied into a HashSet, so repeated ids collapse before they reach
        // the IN restriction.
        QueryCondition condition = new QueryConditionImpl().addGroupBy("word")
                .addRestriction(new InRestriction("subjectId", new HashSet<>(authorizedSubjectIds)))
                .addRestriction((new EqRestriction("wordConfirmType", "Disambiguation")));

        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((con) -> con.getDAO(MonitorConfirmableWordDAO.class).findInProjection(condition, "word")).stream().map(String::valueOf).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get disambiguations error", e);
            throw new RuntimeException(e);
        }

    }

    /**
     * Same as getDisambiguations but for rows of type Missing.
     */
    @Override
    public List<String> getMissingWords(List<String> authorizedSubjectIds) {
        QueryCondition condition = new QueryConditionImpl()
                .addGroupBy("word")
                .addRestriction(new InRestriction("subjectId", new HashSet<>(authorizedSubjectIds)))
                .addRestriction((new EqRestriction("wordConfirmType", "Missing")));

        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((con) -> con.getDAO(MonitorConfirmableWordDAO.class).findInProjection(condition, "word")).stream().map(String::valueOf).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get missing words error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns each distinct userId found on query records of the given subjects, via group-by and
     * projection.
     */
    @Override
    public List<String> getUserIds(List<String> authorizedSubjectIds) {
        QueryCondition condition = new QueryConditionImpl()
                .addRestriction(new InRestriction("subjectId", new HashSet<>(authorizedSubjectIds)))
                .addGroupBy("userId");
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((con) -> con.getDAO(MonitorQueryRecordDAO.class).findInProjection(condition, "userId")).stream().map(String::valueOf).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get user ids error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads a limited batch of records sorted on queryTime, then filters that batch by subject in
     * memory. The result can therefore draw on fewer than limit records: with limit 100, if 30 of
     * the fetched rows belong to authorized subjects and were sent by 4 users, 4 ids come back.
     */
    @Override
    public List<String> getLimitRecordsUserIds(List<String> authorizedSubjectIds, int limit) {
        // The subject filter is not part of this condition, so the count applies to records from
        // all subjects.
        QueryCondition condition = new QueryConditionImpl()
                .addSort("queryTime", true)
                .count(limit);
        try {
            List<MonitorQueryRecordEntity> res = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction((con) -> con.getDAO(MonitorQueryRecordDAO.class).find(condition));
            Set<String> authorizedSubjectSet = new HashSet<>(authorizedSubjectIds);
            // Collecting into a Set removes repeated users; the returned list follows the set's
            // iteration order, not queryTime.
            Set<String> userIdSet = res.stream().filter(record -> authorizedSubjectSet.contains(record.getSubjectId()))
                    .map(MonitorQueryRecordEntity::getUserId)
                    .collect(Collectors.toSet());
            return new ArrayList<>(userIdSet);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get user ids by limit error", e);
            throw new RuntimeException(e);
        }

    }


    /**
     * Attaches linked rows to a page of records in a fixed number of reads, not one per record:
     * collect the queryIds, read their confirmable words and feedback rows in bulk, group each by
     * queryId, then give every bean its three lists. A record with no linked rows gets empty lists
     * rather than null.
     */
    @NotNull
    private List<MonitorQueryRecordBean> associateQuery(List<MonitorQueryRecordEntity> queryRecordEntities) throws Exception {
        // A Set, so repeated queryIds appear once in the IN restrictions used below.
        Set<String> queryIds = queryRecordEntities.stream().map(MonitorQueryRecordEntity::getQueryId).collect(Collectors.toSet());
        // Only the feedback read below uses this condition; confirmable words are read through
        // confirmableWordRepo with the same ids.
        QueryCondition inQueryIdsCondition = new QueryConditionImpl().addRestriction(new InRestriction("queryId", queryIds));
        List<MonitorConfirmableWordEntity> confirmableWordEntities = confirmableWordRepo.getMonitorConfirmableWordRecords(queryIds);
        // Confirmable words are split by wordConfirmType; rows whose type is neither
        // Disambiguation nor Missing land in no list.
        Map<String, List<MonitorConfirmableWordEntity>> disambiguationEntityMap = confirmableWordEntities.stream().filter(e -> StringUtils.equals(e.getWordConfirmType(), "Disambiguation"))
                .collect(Collectors.groupingBy(MonitorConfirmableWordEntity::getQueryId));

        Map<String, List<MonitorConfirmableWordEntity>> missingWordEntityMap = confirmableWordEntities.stream().filter(e -> StringUtils.equals(e.getWordConfirmType(), "Missing"))
                .collect(Collectors.groupingBy(MonitorConfirmableWordEntity::getQueryId));

        // Feedback rows for the whole batch are read in one call and grouped by queryId so each
        // bean's lookup below is a map access.
        Map<String, List<MonitorFeedbackRecordEntity>> monitorFeedbackRecordEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context -> context.getDAO(MonitorFeedbackDAO.class).find(inQueryIdsCondition))).stream().collect(Collectors.groupingBy(MonitorFeedbackRecordEntity::getQueryId));
        List<MonitorQueryRecordBean> monitorQueryRecordBeans = queryRecordEntities.stream()
                .map(entity -> (MonitorQueryRecordBean) new MonitorQueryRecordBean().fromEntity(entity))
                .collect(Collectors.toList());
        // Each bean takes its lists by its own queryId; getOrDefault keeps records with nothing
        // linked from getting null.
        for (MonitorQueryRecordBean monitorQueryRecordBean : monitorQueryRecordBeans) {
            monitorQueryRecordBean.setDisambiguationRecordList(
                    disambiguationEntityMap.getOrDefault(monitorQueryRecordBean.getQueryId(), new ArrayList<>())
                            .stream()
                            .map(MonitorConfirmableWordBean::fromEntity)
                            .collect(Collectors.toList())
            );

            monitorQueryRecordBean.setMissingWordRecordList(missingWordEntityMap.getOrDefault(monitorQueryRecordBean.getQueryId(), new ArrayList<>()).stream().map(MonitorConfirmableWordBean::fromEntity).collect(Collectors.toList()));
            monitorQueryRecordBean.setFeedbackRecordList(monitorFeedbackRecordEntities.getOrDefault(monitorQueryRecordBean.getQueryId(), new ArrayList<>()).stream().map(entity -> MonitorFeedbackRecordBean.fromEntity(entity)).collect(Collectors.toList()));
        }
        return monitorQueryRecordBeans;
    }

    /**
     * Each linked filter present in the map yields the queryIds it matches, and the sets are
     * intersected so a record must satisfy all of them. Example: disambiguation {a, b, c},
     * feedback {b, c, d}, missingWord absent gives {b, c}. If no filter is present the result is
     * an empty set.
     */
    private Set<String> getAssociatedQueryIds(Map<String, QueryCondition> associatedConditions) {
        // Null means the filter was absent and must not constrain; an empty set means the filter
        // matched nothing and empties the intersection.
        Set<String> disambiguationQueryIds = null, missingWordQueryIds = null, feedbackQueryIds = null;
        // A failure in any lookup is logged and rethrown, so no filter is silently dropped.
        try {
            if (associatedConditions.get("disambiguation") != null) {
                disambiguationQueryIds = (Set<String>) ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    QueryCondition disambiguationCondition = associatedConditions.get("disambiguation");
                    // The type restriction is added to the condition object taken from the map, so
                    // that object carries it after this call.
                    disambiguationCondition.addRestriction(new EqRestriction("wordConfirmType", "Disambiguation"));
                    return context.getDAO(MonitorConfirmableWordDAO.class).find(disambiguationCondition).stream().map(MonitorConfirmableWordEntity::getQueryId).collect(Collectors.toSet());
                });
            }
            // Same lookup as above, restricted to Missing-type rows.
            if (associatedConditions.get("missingWord") != null) {
                missingWordQueryIds = (Set<String>) ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    QueryCondition missingWordCondition = associatedConditions.get("missingWord");
                    missingWordCondition.addRestriction(new EqRestriction("wordConfirmType", "Missing"));
                    return context.getDAO(MonitorConfirmableWordDAO.class).find(missingWordCondition).stream().map(MonitorConfirmableWordEntity::getQueryId).collect(Collectors.toSet());
                });
            }
            // Feedback rows have no type column to add, so the caller's condition is used as it
            // is.
            if (associatedConditions.get("feedback") != null) {
                feedbackQueryIds = (Set<String>) ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> ((List<MonitorFeedbackRecordEntity>) context.getDAO(MonitorFeedbackDAO.class).find(associatedConditions.get("feedback"))).stream().map(MonitorFeedbackRecordEntity::getQueryId).collect(Collectors.toSet()));
            }
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get associated query ids error", e);
            throw new RuntimeException(e);
        }
        // Absent filters are dropped, then the rest are folded with retainAll; the first set is
        // changed in place, which is harmless because each set was freshly collected above.
        return Stream.of(disambiguationQueryIds, missingWordQueryIds, feedbackQueryIds)
                .filter(Objects::nonNull)
                .reduce((set1, set2) -> {
                    set1.retainAll(set2);
                    return set1;
                })
                .orElse(new HashSet<>());
    }

    /**
     * Counts records matching the template's main condition only. Skip and count are not reset as
     * in getTotalCount, and linked-table filters are ignored. A failure is logged and reported as
     * 0 rather than thrown.
     */
    @Override
    public long countMonitorQueryRecord(MonitorQueryTemplateBean queryTemplate) {
        QueryCondition queryCondition = MonitorQueryTemplateParser.parse(queryTemplate);
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((context -> context.getDAO(MonitorQueryRecordDAO.class).count(queryCondition)));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("count monitor query record group by error", e);
            return 0;
        }
    }

    @Override
    public long countMonitorDisambiguationRecord(MonitorQueryTemplateBean queryTemplate) {
        return 0;
    }

    @Override
    public long countMonitorFeedbackRecord(MonitorQueryTemplateBean queryTemplate) {
        return 0;
    }

    @Override
    public long countMonitorMissingWordRecord(MonitorQueryTemplateBean queryTemplate) {
        return 0;
    }

    /**
     * Inserts a new record with all its linked rows, or, if a record with this queryId already
     * exists, updates only its intention and intentionStatus columns; linked rows in the bean are
     * not written on that second path.
     */
    @Override
    public void saveQueryRecordWithAssociations(MonitorQueryRecordBean queryRecord) {
        final String queryId = queryRecord.getQueryId();
        try {
            LockUtil.lock(MONITOR_REPO_LOCK_PREFIX + queryId);
            // The existence check and the following write are separate accessor calls; the lock is
            // held across both so other locking methods here on the same queryId cannot run
            // between them.
            MonitorQueryRecordEntity existedEntity = ConversationDBAccessorManager.getDbAccessor().runDMLAction(context ->
                    context.getDAO(MonitorQueryRecordDAO.class).getById(queryRecord.getQueryId()));
            if (existedEntity == null) {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                    MonitorQueryRecordEntity entity = queryRecord.toEntity();
                    queryRecordDAO.add(entity);
                    // The linked rows are written through the same context as the record insert.
                    saveAssociations(queryRecord, context);
                    return null;
                });
            } else {
                // Built before the DML call so serialization of the intention happens outside the
                // database action.
                Map<String, Object> map = createIntentionFieldsMap(queryRecord);
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                    QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("queryId", queryRecord.getQueryId()));
                    queryRecordDAO.update(map, condition);
                    return null;
                });
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            LockUtil.unlock(MONITOR_REPO_LOCK_PREFIX + queryId);
        }
    }

    /**
     * Serializes the intention with ConversationMapper. intentionStatus is added only when
     * non-null, so a record without a status leaves the stored column untouched instead of
     * clearing it.
     */
    @NotNull
    private static Map<String, Object> createIntentionFieldsMap(MonitorQueryRecordBean queryRecord) {
        Map<String, Object> map = new HashMap<>();
        map.put("intention", ConversationMapper.write(queryRecord.getIntention()));
        IntentionStatus intentionStatus = queryRecord.getIntentionStatus();
        if (intentionStatus != null) {
            map.put("intentionStatus", intentionStatus.name());
        }
        return map;
    }

    /**
     * Rewrites a record's main fields and replaces its confirmable words with those in the bean.
     * Feedback rows are only added or updated, never removed, because the clearing step touches
     * the confirmable-word table alone.
     */
    @Override
    public void updateQueryRecordWithAssociations(MonitorQueryRecordBean queryRecord) {
        final String queryId = queryRecord.getQueryId();
        try {
            LockUtil.lock(MONITOR_REPO_LOCK_PREFIX + queryId);
            // The field map is built under the lock but before the DML action, so a serialization
            // failure happens before any row is changed.
            Map<String, Object> map = createNeedUpdateFieldsMap(queryRecord);
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("queryId", queryRecord.getQueryId()));
                queryRecordDAO.update(map, condition);
                // The queryId condition built for the record table is reused on the
                // confirmable-word table. It must run before saveAssociations, otherwise the
                // freshly written words would be removed.
                clearSavedAssociationsByQueryCondition(context, condition);
                saveAssociations(queryRecord, context);
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            LockUtil.unlock(MONITOR_REPO_LOCK_PREFIX + queryId);
        }
    }

    /**
     * Extends the intention map with subjectId, the serialized sentence and multipleTurn. The two
     * flags follow the bean's lists, so an empty disambiguation list stores hasDisambiguation as
     * false even if rows for the query existed earlier.
     */
    @NotNull
    private static Map<String, Object> createNeedUpdateFieldsMap(MonitorQueryRecordBean queryRecord) {
        Map<String, Object> map = createIntentionFieldsMap(queryRecord);
        map.put("subjectId", queryRecord.getSubjectId());
        map.put("sentence", ConversationMapper.write(queryRecord.getSentence()));
        map.put("multipleTurn", queryRecord.isMultipleTurn());
        map.put("hasDisambiguation", CollectionUtils.isNotEmpty(queryRecord.getDisambiguationRecordList()));
        map.put("hasMissingWord", CollectionUtils.isNotEmpty(queryRecord.getMissingWordRecordList()));
        return map;
    }

    /**
     * Removes every confirmable-word row matching the condition, of both types; checked failures
     * are rethrown unchecked so they propagate out of the caller's DML lambda.
     */
    private void clearSavedAssociationsByQueryCondition(DAOContext context, QueryCondition condition) {
        MonitorConfirmableWordDAO confirmableWordDAO = context.getDAO(MonitorConfirmableWordDAO.class);
        try {
            confirmableWordDAO.remove(condition);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Upserts each disambiguation word, missing word and feedback row of the bean through the
     * caller's context; emptyIfNull makes a null list write nothing instead of failing.
     */
    private static void saveAssociations(MonitorQueryRecordBean queryRecord, DAOContext context) {
        try {
            MonitorConfirmableWordDAO confirmableWordDAO = context.getDAO(MonitorConfirmableWordDAO.class);
            for (MonitorConfirmableWordBean confirmableWordBean : ListUtils.emptyIfNull(queryRecord.getDisambiguationRecordList())) {
                confirmableWordDAO.addOrUpdate(confirmableWordBean.toEntity());
            }
            for (MonitorConfirmableWordBean confirmableWordBean : ListUtils.emptyIfNull(queryRecord.getMissingWordRecordList())) {
                confirmableWordDAO.addOrUpdate(confirmableWordBean.toEntity());
            }

            // Feedback beans map to entities through a cast, since toEntity here is used as
            // returning a general type.
            MonitorFeedbackDAO feedbackDAO = context.getDAO(MonitorFeedbackDAO.class);
            for (MonitorFeedbackRecordBean feedbackRecordBean : ListUtils.emptyIfNull(queryRecord.getFeedbackRecordList())) {
                feedbackDAO.addOrUpdate((MonitorFeedbackRecordEntity) feedbackRecordBean.toEntity());
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls add for the record directly, without the existence check made in
     * saveQueryRecordWithAssociations, and writes no linked rows.
     */
    @Override
    public void saveQueryRecordWithoutAssociations(MonitorQueryRecordBean queryRecord) {
        final String queryId = queryRecord.getQueryId();
        try {
            LockUtil.lock(MONITOR_REPO_LOCK_PREFIX + queryId);
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                MonitorQueryRecordEntity entity = queryRecord.toEntity();
                queryRecordDAO.add(entity);
                return null;
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            LockUtil.unlock(MONITOR_REPO_LOCK_PREFIX + queryId);
        }
    }

    /**
     * Sets only the remark column on rows whose queryId matches; no check is made that such a row
     * exists, so an unknown queryId changes nothing.
     */
    @Override
    public void updateRemark(String queryId, String remark) {
        try {
            final String lockId = MONITOR_REPO_LOCK_PREFIX + queryId;
            LockUtil.lock(lockId);
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((context -> {
                MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("queryId", queryId));
                Map<String, Object> remarkMap = new HashMap<>();
                remarkMap.put("remark", remark);
                queryRecordDAO.update(remarkMap, condition);
                return null;
            }));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("update remark error", e);
            throw new RuntimeException(e);
        } finally {
            // Unlocks with the same key as lockId above.
            LockUtil.unlock((MONITOR_REPO_LOCK_PREFIX + queryId));
        }
    }

    /**
     * Marks a query as failed by storing the error code and detail and setting success to false,
     * but only for the user who owns the record.
     */
    @Override
    public void updateError(String queryId, String error, String errorDetail, UserAuthority userAuthority) {
        try {
            LockUtil.lock(MONITOR_REPO_LOCK_PREFIX + queryId);
            QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("queryId", queryId));
            List<MonitorQueryRecordEntity> queryRecordEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((context -> context.getDAO(MonitorQueryRecordDAO.class).find(condition)));
            // Both this check and the owner check throw inside the try block, so callers receive
            // them wrapped in RuntimeException after logging.
            if (queryRecordEntities.isEmpty()) {
                throw new ErrorQueryIdException("No record found for queryId: " + queryId);
            }
            // Only the first matching row is checked for ownership; the update below still applies
            // to every row with this queryId.
            MonitorQueryRecordEntity record = queryRecordEntities.get(0);
            String recordUserId = record.getUserId();
            // The stored userId is compared with the caller's; any difference rejects the update
            // before anything is written.
            if (!recordUserId.equals(userAuthority.getUserId())) {
                throw new DismatchUserIdUpdateError("Unauthorized: User ID does not match for queryId " + queryId);
            }
            // The condition from the lookup is reused, so the update targets exactly the rows that
            // were checked.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((context -> {
                MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                Map<String, Object> updatedMap = new HashMap<>();
                updatedMap.put("errorCode", error);
                updatedMap.put("errorDetail", errorDetail);
                updatedMap.put("success", false);
                queryRecordDAO.update(updatedMap, condition);
                return null;
            }));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("update error", e);
            throw new RuntimeException(e);
        } finally {
            LockUtil.unlock(MONITOR_REPO_LOCK_PREFIX + queryId);
        }
    }

    /**
     * Delegates to confirmableWordRepo while holding this query's lock, so the confirmation update
     * cannot interleave with other locking writes to the same queryId here.
     */
    @Override
    public void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationBeanList) {
        try {
            LockUtil.lock(MONITOR_REPO_LOCK_PREFIX + queryId);
            confirmableWordRepo.updateConfirmFields(queryId, disambiguationBeanList);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("update confirm fields error", e);
            throw new RuntimeException(e);
        } finally {
            LockUtil.unlock(MONITOR_REPO_LOCK_PREFIX + queryId);
        }
    }


    /**
     * Delegates straight to the feedback repository without taking a per-query lock.
     */
    @Override
    public void addOrUpdateFeedbackRecordWithoutAssociations(List<MonitorFeedbackRecordBean> feedbackRecords) {
        feedbackRepo.addOrUpdateFeedbacks(feedbackRecords);
    }

    @Override
    public void saveMissingWordRecordWithoutAssociations(MonitorMissingWordRecordBean monitorMissingWordRecordBean) {

    }

    @Override
    public void deleteQueryRecord(long queryId) {

    }

    @Override
    public void deleteQueryRecords(List<Long> queryIds) {

    }

    @Override
    public void deleteDisambiguationRecord(long queryId) {

    }

    @Override
    public void deleteDisambiguationRecords(List<Long> queryIds) {

    }

    @Override
    public void updateQueryRecord(MonitorQueryRecordBean queryRecord) {

    }


    /**
     * Returns the queryIds of records whose queryTime is at or before the timestamp; the bound is
     * inclusive, so a record stamped exactly at timestamp is included.
     */
    @Override
    public Set<String> getQueryIdsBefore(long timestamp) {
        try {
            QueryCondition condition = new QueryConditionImpl().addRestriction(new LteRestriction("queryTime", timestamp));
            // Projected ids are converted with toString and collected into a Set, so each id
            // appears once.
            return ConversationDBAccessorManager.getDbAccessor().runDMLAction((context -> context.getDAO(MonitorQueryRecordDAO.class).findInProjection(condition,"queryId").stream().map(Object::toString).collect(Collectors.toSet())));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get QueryIdsBefore error", e);
            throw new RuntimeException(e);
        }

    }
}
