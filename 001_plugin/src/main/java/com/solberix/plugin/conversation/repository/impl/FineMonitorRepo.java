/*
 * Stores and reads conversation monitoring records: query records, plus the disambiguation words,
 * missing words and feedback linked to each of them by queryId. Reads are submitted to a reader
 * thread pool, and the caller blocks on the returned future through ConcurrentUtils. Most writes
 * are handed to a writer thread pool and return at once. Template-driven reads parse the
 * MonitorQueryTemplateBean with MonitorQueryTemplateParser into a main condition on query records
 * and optional associated conditions; the associated conditions are first resolved to a set of
 * matching query ids, which then narrows the main query. Full reads pass the found entities
 * through associateQuery to attach the linked records to each bean.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.bean.intention.IntentionStatus;
import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTemplateBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorConfirmableWordBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorFeedbackRecordBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorMissingWordRecordBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorQueryRecordBean;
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
import com.solberix.plugin.conversation.monitor.MonitorQueryTemplateParser;
import com.solberix.plugin.conversation.repository.MonitorConfirmableWordRepo;
import com.solberix.plugin.conversation.repository.MonitorFeedbackRepo;
import com.solberix.plugin.conversation.repository.MonitorRepo;
import com.solberix.plugin.conversation.thread.ConversationThreadPool;
import com.solberix.plugin.conversation.thread.ConversationThreadPoolManager;
import com.solberix.plugin.conversation.util.ConcurrentUtils;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.StringUtils;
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Implements MonitorRepo on the conversation database accessor. Read methods submit a task and
 * block until it returns a value; write methods either execute a task without keeping a handle or,
 * in updateError, wait for it.
 */
@AutoBind
public class FineMonitorRepo implements MonitorRepo {

    /**
     * Supplies the confirmable word entities for associateQuery and performs the confirm-field
     * updates that updateConfirmFields schedules.
     */
    private final MonitorConfirmableWordRepo confirmableWordRepo;
    /**
     * Receives the feedback batches passed to addOrUpdateFeedbackRecordWithoutAssociations,
     * running on the writer pool.
     */
    private final MonitorFeedbackRepo feedbackRepo;
    /**
     * Every read in this class runs on this pool, so slow database reads queue here rather than on
     * the writer pool.
     */
    private final ConversationThreadPool monitorReaderThreadPool;
    /**
     * Writes run here. Those started with execute give the caller no future, so failures raised
     * inside them do not reach the caller.
     */
    private final ConversationThreadPool monitorWriterThreadPool;

    /**
     * Looks up both collaborating repos from ConversationContext and takes the reader and writer
     * pools from ConversationThreadPoolManager once, at construction.
     */
    public FineMonitorRepo() {
        confirmableWordRepo = ConversationContext.getBean(MonitorConfirmableWordRepo.class);
        feedbackRepo = ConversationContext.getBean(MonitorFeedbackRepo.class);
        monitorReaderThreadPool = ConversationThreadPoolManager.MONITOR_RECORD_READER.getConversationTreadPool();
        monitorWriterThreadPool = ConversationThreadPoolManager.MONITOR_RECORD_WRITER.getConversationTreadPool();
    }

    @Override
    public List<MonitorQueryRecordBean> getAllQueryRecordsWithoutAssociations() {
        // An empty QueryConditionImpl carries no restriction, so the DAO is asked for every query
        // record. The beans come back without disambiguation, missing word or feedback lists.
        Future<List<MonitorQueryRecordBean>> queryRecords = monitorReaderThreadPool.submit(() -> {
            try {
                List<MonitorQueryRecordEntity> queryRecordEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                    return queryRecordDAO.find(new QueryConditionImpl());
                });
                return queryRecordEntities.stream()
                        .map(entity -> (MonitorQueryRecordBean) new MonitorQueryRecordBean().fromEntity(entity))
                        .collect(Collectors.toList());
            } catch (Exception e) {
                // Any failure inside the accessor is wrapped so the lambda can throw it. It then
                // reaches the caller through the future.
                throw new RuntimeException("get query records error", e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(queryRecords);
    }

    /**
     * Returns query records matching the template, each with its associated records attached.
     */
    @Override
    public List<MonitorQueryRecordBean> getQueryRecords(MonitorQueryTemplateBean queryTemplate) {
        Future<List<MonitorQueryRecordBean>> future = monitorReaderThreadPool.submit(() -> {
            // The associated conditions are keyed by the names that getAssociatedQueryIds reads:
            // disambiguation, missingWord and feedback. An empty map means the template only
            // constrains the query record table itself.
            Map<String, QueryCondition> associatedConditions = MonitorQueryTemplateParser.getAssociatedConditions(queryTemplate);
            QueryCondition queryCondition = MonitorQueryTemplateParser.parse(queryTemplate);
            if (associatedConditions.isEmpty()) {
                try {
                    List<MonitorQueryRecordEntity> queryRecordEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                        MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                        return queryRecordDAO.find(queryCondition);
                    });
                    // With no associated conditions, the parsed condition alone selects the
                    // records, and associateQuery fills in their linked lists.
                    return associateQuery(queryRecordEntities);
                } catch (Exception e) {
                    throw new RuntimeException("get query records error", e);
                }
            }
            // Example: a disambiguation condition that matches query ids {q1,q2} and a feedback
            // condition that matches {q2,q3} give {q2}. The main query is then restricted to
            // queryId q2 in addition to its own restrictions.
            Set<String> associatedQueryIds = getAssociatedQueryIds(associatedConditions);
            QueryCondition condition = queryCondition.addRestriction(new InRestriction("queryId", associatedQueryIds));
            try {
                List<MonitorQueryRecordEntity> queryRecordEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                    return queryRecordDAO.find(condition);
                });
                return associateQuery(queryRecordEntities);
            } catch (Exception e) {
                throw new RuntimeException("get query records error", e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    @Override
    public List<MonitorQueryRecordBean> getQueryRecordsWithoutAssociations(MonitorQueryTemplateBean queryTemplate) {
        Future<List<MonitorQueryRecordBean>> future = monitorReaderThreadPool.submit(() -> {
            QueryCondition queryCondition = MonitorQueryTemplateParser.parse(queryTemplate);
            try {
                List<MonitorQueryRecordEntity> queryRecordEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                    return queryRecordDAO.find(queryCondition);
                });
                return queryRecordEntities.stream()
                        .map(entity -> (MonitorQueryRecordBean) new MonitorQueryRecordBean().fromEntity(entity))
                        .collect(Collectors.toList());
            } catch (Exception e) {
                throw new RuntimeException("get query records error", e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    /**
     * Counts query records matching the template, using the same two paths as getQueryRecords: a
     * plain count, or a count narrowed by the query ids resolved from the associated conditions.
     */
    @Override
    public long getTotalCount(MonitorQueryTemplateBean queryTemplate) {
        Future<Long> future = monitorReaderThreadPool.submit(() -> {
            Map<String, QueryCondition> associatedConditions = MonitorQueryTemplateParser.getAssociatedConditions(queryTemplate);
            QueryCondition queryCondition = MonitorQueryTemplateParser.parse(queryTemplate);
            // Skip and count are reset to 0 after parsing, so any paging values the template
            // carried are not passed on to the count as parsed.
            queryCondition.setSkip(0);
            queryCondition.setCount(0);
            if (associatedConditions.isEmpty()) {
                try {
                    return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                        MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                        return queryRecordDAO.count(queryCondition);
                    });
                } catch (Exception e) {
                    throw new RuntimeException("get total count error", e);
                }
            }
            Set<String> associatedQueryIds = getAssociatedQueryIds(associatedConditions);
            QueryCondition condition = queryCondition.addRestriction(new InRestriction("queryId", associatedQueryIds));
            try {
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                    return queryRecordDAO.count(condition);
                });
            } catch (Exception e) {
                throw new RuntimeException("get total count error", e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    @Override
    public List<String> getAllSubjectIds() {
        Future<List<String>> future = monitorReaderThreadPool.submit(() -> {
            QueryCondition condition = new QueryConditionImpl().addGroupBy("subjectId");
            try {
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorQueryRecordDAO dao = context.getDAO(MonitorQueryRecordDAO.class);
                    // The raw List cast lets each projected value be mapped with String.valueOf. A
                    // null value would therefore become the four-letter string "null" rather than
                    // a null element.
                    return (List<String>) ((List) dao.findInProjection(condition, new String[]{"subjectId"}))
                            .stream().map(String::valueOf).collect(Collectors.toList());
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("get subject ids error", e);
                throw new RuntimeException(e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    @Override
    public List<String> getSubjectIds(MonitorQueryTemplateBean monitorQueryTemplateBean) {
        Future<List<String>> future = monitorReaderThreadPool.submit(() -> {
            QueryCondition queryCondition = MonitorQueryTemplateParser.parse(monitorQueryTemplateBean);
            // The return value of addGroupBy is not kept here; the grouping is expected to land on
            // the same queryCondition object that the lambda passes to the DAO.
            queryCondition.addGroupBy("subjectId");
            try {
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorQueryRecordDAO dao = context.getDAO(MonitorQueryRecordDAO.class);
                    return (List<String>) ((List) dao.findInProjection(queryCondition, new String[]{"subjectId"}))
                            .stream().map(String::valueOf).collect(Collectors.toList());
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("get subject ids error", e);
                throw new RuntimeException(e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    /**
     * Returns the distinct words that have disambiguation entries in the confirmable word table,
     * limited to the authorized subjects.
     */
    @Override
    public List<String> getDisambiguations(List<String> authorizedSubjectIds) {
        Future<List<String>> future = monitorReaderThreadPool.submit(() -> {
            QueryCondition condition = new QueryConditionImpl()
                    .addGroupBy("word")
                    .addRestriction(new InRestriction("subjectId", new HashSet<>(authorizedSubjectIds)))
                    .addRestriction(new EqRestriction("wordConfirmType", "Disambiguation"));
            try {
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorConfirmableWordDAO dao = context.getDAO(MonitorConfirmableWordDAO.class);
                    return (List<String>) ((List) dao.findInProjection(condition, new String[]{"word"}))
                            .stream().map(String::valueOf).collect(Collectors.toList());
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("get disambiguations error", e);
                throw new RuntimeException(e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    /**
     * Same query as getDisambiguations, but selects confirmable words whose wordConfirmType is
     * Missing.
     */
    @Override
    public List<String> getMissingWords(List<String> authorizedSubjectIds) {
        Future<List<String>> future = monitorReaderThreadPool.submit(() -> {
            QueryCondition condition = new QueryConditionImpl()
                    .addGroupBy("word")
                    .addRestriction(new InRestriction("subjectId", new HashSet<>(authorizedSubjectIds)))
                    .addRestriction(new EqRestriction("wordConfirmType", "Missing"));
            try {
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorConfirmableWordDAO dao = context.getDAO(MonitorConfirmableWordDAO.class);
                    return (List<String>) ((List) dao.findInProjection(condition, new String[]{"word"}))
                            .stream().map(String::valueOf).collect(Collectors.toList());
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("get missing words error", e);
                throw new RuntimeException(e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    /**
     * Returns the distinct user ids that have query records under any of the authorized subjects,
     * by grouping on userId and projecting only that column.
     */
    @Override
    public List<String> getUserIds(List<String> authorizedSubjectIds) {
        Future<List<String>> future = monitorReaderThreadPool.submit(() -> {
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new InRestriction("subjectId", new HashSet<>(authorizedSubjectIds)))
                    .addGroupBy("userId");
            try {
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorQueryRecordDAO dao = context.getDAO(MonitorQueryRecordDAO.class);
                    return (List<String>) ((List) dao.findInProjection(condition, new String[]{"userId"}))
                            .stream().map(String::valueOf).collect(Collectors.toList());
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("get user ids error", e);
                throw new RuntimeException(e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    /**
     * Reads at most limit query records, sorted on queryTime, and returns the distinct user ids
     * among those whose subject is authorized.
     */
    @Override
    public List<String> getLimitRecordsUserIds(List<String> authorizedSubjectIds, int limit) {
        Future<List<String>> future = monitorReaderThreadPool.submit(() -> {
            QueryCondition condition = new QueryConditionImpl()
                    .addSort("queryTime", true)
                    .count(limit);
            try {
                List<MonitorQueryRecordEntity> res = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorQueryRecordDAO dao = context.getDAO(MonitorQueryRecordDAO.class);
                    return dao.find(condition);
                });

                // Because filtering happens after the limit, the result can hold fewer user ids
                // than limit. Example: with limit 10, where 4 of the 10 records belong to
                // authorized subjects and share 2 users, the result has 2 ids.
                Set<String> authorizedSubjectSet = new HashSet<>(authorizedSubjectIds);
                Set<String> userIdSet = res.stream()
                        .filter(record -> authorizedSubjectSet.contains(record.getSubjectId()))
                        .map(MonitorQueryRecordEntity::getUserId)
                        .collect(Collectors.toSet());

                // Collecting into a Set removes repeated users, and the order of the returned list
                // follows no sort.
                return new ArrayList<>(userIdSet);
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("get user ids by limit error", e);
                throw new RuntimeException(e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
    }

    /**
     * Builds beans for the given entities and attaches their disambiguation, missing word and
     * feedback records. It runs on the calling thread, which is the reader pool thread in
     * getQueryRecords.
     */
    @NotNull
    private List<MonitorQueryRecordBean> associateQuery(List<MonitorQueryRecordEntity> queryRecordEntities) throws Exception {
        // The distinct query ids of the page drive both the confirmable word lookup and the
        // feedback lookup, so each linked table is read once per call rather than once per record.
        Set<String> queryIds = queryRecordEntities.stream().map(MonitorQueryRecordEntity::getQueryId).collect(Collectors.toSet());
        QueryCondition inQueryIdsCondition = new QueryConditionImpl().addRestriction(new InRestriction("queryId", queryIds));
        List<MonitorConfirmableWordEntity> confirmableWordEntities = confirmableWordRepo.getMonitorConfirmableWordRecords(queryIds);
        // Only entities whose wordConfirmType is exactly Disambiguation or Missing are kept. Those
        // of any other type are not attached to any bean.
        Map<String, List<MonitorConfirmableWordEntity>> disambiguationEntityMap = confirmableWordEntities.stream().filter(e -> StringUtils.equals(e.getWordConfirmType(), "Disambiguation")).collect(Collectors.groupingBy(MonitorConfirmableWordEntity::getQueryId));
        Map<String, List<MonitorConfirmableWordEntity>> missingWordEntityMap = confirmableWordEntities.stream().filter(e -> StringUtils.equals(e.getWordConfirmType(), "Missing")).collect(Collectors.groupingBy(MonitorConfirmableWordEntity::getQueryId));
        // Feedback is read directly through MonitorFeedbackDAO with an IN condition on the same
        // query ids, then grouped by queryId.
        Map<String, List<MonitorFeedbackRecordEntity>> monitorFeedbackRecordEntities = ((List<MonitorFeedbackRecordEntity>) ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            MonitorFeedbackDAO feedbackDAO = context.getDAO(MonitorFeedbackDAO.class);
            return feedbackDAO.find(inQueryIdsCondition);
        })).stream().collect(Collectors.groupingBy(MonitorFeedbackRecordEntity::getQueryId));
        // Beans keep the order of the entity list, so any sort applied by the caller's condition
        // carries through to the result.
        List<MonitorQueryRecordBean> monitorQueryRecordBeans = queryRecordEntities.stream().map(entity -> (MonitorQueryRecordBean) new MonitorQueryRecordBean().fromEntity(entity)).collect(Collectors.toList());

        for (MonitorQueryRecordBean monitorQueryRecordBean : monitorQueryRecordBeans) {
            // getOrDefault supplies an empty list for records with no linked rows, so every bean
            // gets non-null association lists.
            monitorQueryRecordBean.setDisambiguationRecordList(disambiguationEntityMap.getOrDefault(monitorQueryRecordBean.getQueryId(), new ArrayList<>()).stream().map(MonitorConfirmableWordBean::fromEntity).collect(Collectors.toList()));
            monitorQueryRecordBean.setMissingWordRecordList(missingWordEntityMap.getOrDefault(monitorQueryRecordBean.getQueryId(), new ArrayList<>()).stream().map(MonitorConfirmableWordBean::fromEntity).collect(Collectors.toList()));
            monitorQueryRecordBean.setFeedbackRecordList(monitorFeedbackRecordEntities.getOrDefault(monitorQueryRecordBean.getQueryId(), new ArrayList<>()).stream().map(MonitorFeedbackRecordBean::fromEntity).collect(Collectors.toList()));
        }
        return monitorQueryRecordBeans;
    }

    /**
     * Resolves each associated condition present in the map to the query ids it matches, and
     * returns the intersection of those sets. It runs synchronously on the calling thread.
     */
    private Set<String> getAssociatedQueryIds(Map<String, QueryCondition> associatedConditions) {
        Supplier<Set<String>> task = () -> {
            Set<String> disambiguationQueryIds = null;
            Set<String> missingWordQueryIds = null;
            Set<String> feedbackQueryIds = null;
            try {
                // A missing key skips that table entirely, and the set stays null so the
                // intersection step ignores it.
                if (associatedConditions.get("disambiguation") != null) {
                    disambiguationQueryIds = ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                        QueryCondition disambiguationCondition = associatedConditions.get("disambiguation");
                        // The type restriction is added to the condition taken from the map. This
                        // keeps a disambiguation search from matching missing word rows in the
                        // shared confirmable word table.
                        disambiguationCondition.addRestriction(new EqRestriction("wordConfirmType", "Disambiguation"));
                        MonitorConfirmableWordDAO dao = context.getDAO(MonitorConfirmableWordDAO.class);
                        return (Set<String>) dao.find(disambiguationCondition).stream().map(MonitorConfirmableWordEntity::getQueryId).collect(Collectors.toSet());
                    });
                }
                if (associatedConditions.get("missingWord") != null) {
                    missingWordQueryIds = ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                        QueryCondition missingWordCondition = associatedConditions.get("missingWord");
                        // Same as the disambiguation branch, but restricted to rows whose
                        // wordConfirmType is Missing.
                        missingWordCondition.addRestriction(new EqRestriction("wordConfirmType", "Missing"));
                        MonitorConfirmableWordDAO dao = context.getDAO(MonitorConfirmableWordDAO.class);
                        return (Set<String>) dao.find(missingWordCondition).stream().map(MonitorConfirmableWordEntity::getQueryId).collect(Collectors.toSet());
                    });
                }
                if (associatedConditions.get("feedback") != null) {
                    feedbackQueryIds = ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                        MonitorFeedbackDAO dao = context.getDAO(MonitorFeedbackDAO.class);
                        // Feedback rows need no type restriction because they live in their own
                        // table. The feedback condition from the map is used exactly as parsed.
                        return (Set<String>) ((List<MonitorFeedbackRecordEntity>) dao.find(associatedConditions.get("feedback"))).stream().map(MonitorFeedbackRecordEntity::getQueryId).collect(Collectors.toSet());
                    });
                }
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("get associated query ids error", e);
                throw new RuntimeException(e);
            }

            // intersection of the query ids matched by every present associated condition
            return Stream.of(disambiguationQueryIds, missingWordQueryIds, feedbackQueryIds)
                    .filter(Objects::nonNull)
                    .reduce((set1, set2) -> {
                        // retainAll keeps only ids present in both sets, changing the first set in
                        // place. The reduction therefore ends with ids matched by every present
                        // condition. If none of the three keys is present, the result is a new
                        // empty set.
                        set1.retainAll(set2);
                        return set1;
                    }).orElse(new HashSet<>());
        };
        return task.get();
    }

    @Override
    public long countMonitorQueryRecord(MonitorQueryTemplateBean queryTemplate) {
        Future<?> future = monitorReaderThreadPool.submit(() -> {
            QueryCondition queryCondition = MonitorQueryTemplateParser.parse(queryTemplate);
            try {
                return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorQueryRecordDAO dao = context.getDAO(MonitorQueryRecordDAO.class);
                    return dao.count(queryCondition);
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("count monitor query record group by error", e);
                // Unlike the other reads, a failure here is logged and turned into a count of 0
                // instead of being thrown to the caller.
                return 0L;
            }
        });
        // The future is untyped, so the Long produced by the DAO count is cast back before being
        // unboxed to long.
        return (Long) ConcurrentUtils.futureGetWithTimeout(future);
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

    @Override
    public void saveQueryRecordWithAssociations(MonitorQueryRecordBean queryRecord) {
        monitorWriterThreadPool.execute(
                () -> {
                    try {
                        // The existence check and the following write are two separate accessor
                        // actions.
                        MonitorQueryRecordEntity existedEntity = ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                            MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                            return queryRecordDAO.getById(queryRecord.getQueryId());
                        });
                        if (existedEntity == null) {
                            // The query record, its confirmable words and its feedback are all
                            // written inside this one DML action. ListUtils.emptyIfNull lets a
                            // bean with null association lists still be saved.
                            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                                MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                                MonitorQueryRecordEntity entity = queryRecord.toEntity();
                                queryRecordDAO.add(entity);
                                MonitorConfirmableWordDAO confirmableWordDAO = context.getDAO(MonitorConfirmableWordDAO.class);
                                for (MonitorConfirmableWordBean confirmableWordBean : ListUtils.emptyIfNull(queryRecord.getDisambiguationRecordList())) {
                                    // Disambiguation and missing word beans both go to the
                                    // confirmable word table through addOrUpdate. Entries with a
                                    // key that already exists are updated rather than added twice.
                                    confirmableWordDAO.addOrUpdate(confirmableWordBean.toEntity());
                                }
                                for (MonitorConfirmableWordBean confirmableWordBean : ListUtils.emptyIfNull(queryRecord.getMissingWordRecordList())) {
                                    confirmableWordDAO.addOrUpdate(confirmableWordBean.toEntity());
                                }
                                MonitorFeedbackDAO feedbackDAO = context.getDAO(MonitorFeedbackDAO.class);
                                for (MonitorFeedbackRecordBean feedbackRecordBean : ListUtils.emptyIfNull(queryRecord.getFeedbackRecordList())) {
                                    feedbackDAO.addOrUpdate((MonitorFeedbackRecordEntity) feedbackRecordBean.toEntity());
                                }
                                return null;
                            });
                        } else {
                            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                                MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                                // For an existing record, only intention and intentionStatus are
                                // rewritten. Association lists on the bean are not written in this
                                // branch.
                                QueryCondition condition = new QueryConditionImpl().addRestriction(new EqRestriction("queryId", queryRecord.getQueryId()));
                                Map<String, Object> map = new HashMap<>();
                                // The intention object is stored in its serialized form from
                                // ConversationMapper.write.
                                map.put("intention", ConversationMapper.write(queryRecord.getIntention()));
                                IntentionStatus intentionStatus = queryRecord.getIntentionStatus();
                                // A null status leaves the stored intentionStatus as it was. A
                                // non-null one is stored by its enum constant name.
                                if (intentionStatus != null) {
                                    map.put("intentionStatus", intentionStatus.name());
                                }

                                queryRecordDAO.update(map, condition);
                                return null;
                            });
                        }
                    } catch (Exception e) {
                        // The wrapped exception is thrown inside the writer task, so it does not
                        // reach the caller of saveQueryRecordWithAssociations.
                        throw new RuntimeException(e);
                    }
                }
        );
    }


    @Override
    public void saveQueryRecordWithoutAssociations(MonitorQueryRecordBean queryRecord) {

    }

    @Override
    public void updateRemark(String queryId, String remark) {
        monitorWriterThreadPool.execute(
                () -> {
                    try {
                        ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                            MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                            QueryCondition condition = new QueryConditionImpl()
                                    .addRestriction(new EqRestriction("queryId", queryId));

                            Map<String, Object> remarkMap = new HashMap<>();
                            remarkMap.put("remark", remark);

                            queryRecordDAO.update(remarkMap, condition);
                            return null;
                        });
                    } catch (Exception e) {
                        FineLoggerFactory.getLogger().error("update remark error", e);
                        throw new RuntimeException(e);
                    }
                });
    }


    @Override
    public void updateError(String queryId, String error, String errorDetail, UserAuthority userAuthority) {
        Future<?> future = monitorWriterThreadPool.submit(() -> {
            try {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("queryId", queryId));

                List<MonitorQueryRecordEntity> queryRecordEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                    MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                    return queryRecordDAO.find(condition);
                });

                // An unknown queryId is reported with ErrorQueryIdException before any update is
                // attempted.
                if (queryRecordEntities.isEmpty()) {
                    throw new ErrorQueryIdException("No record found for queryId: " + queryId);
                }

                // Only the first matching record's owner is checked, and the update condition
                // still covers every record with this queryId.
                MonitorQueryRecordEntity record = queryRecordEntities.get(0);
                String recordUserId = record.getUserId();

                // The owner check compares the stored userId with the id from userAuthority. A
                // mismatch throws before any change is made.
                if (!recordUserId.equals(userAuthority.getUserId())) {
                    throw new DismatchUserIdUpdateError("Unauthorized: User ID does not match for queryId " + queryId);
                }

                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                    Map<String, Object> updatedMap = new HashMap<>();
                    updatedMap.put("errorCode", error);
                    updatedMap.put("errorDetail", errorDetail);
                    // success is forced to false together with the error fields, so a record given
                    // an error is never left marked successful.
                    updatedMap.put("success", false);
                    queryRecordDAO.update(updatedMap, condition);
                    return null;
                });
                return null;
            } catch (Exception e1) {
                // Any exception in the task is logged, then rethrown wrapped in a
                // RuntimeException.
                FineLoggerFactory.getLogger().error("update error", e1);
                throw new RuntimeException(e1);
            }
        });
        try {
            // future.get waits without a time limit, unlike the reads, which go through
            // ConcurrentUtils.
            future.get();
        } catch (ExecutionException e) {
            // Unwraps the task's failure: a cause of either of these two types is rethrown as its
            // own type, and any other cause is wrapped in a new RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof DismatchUserIdUpdateError) {
                throw (DismatchUserIdUpdateError) cause;
            } else if (cause instanceof ErrorQueryIdException) {
                throw (ErrorQueryIdException) cause;
            } else {
                throw new RuntimeException(cause);
            }
        } catch (InterruptedException e) {
            // On interruption, the interrupt flag is restored and the method returns normally,
            // without knowing whether the update ran.
            Thread.currentThread().interrupt();
        }
    }


    @Override
    public void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationBeanList) {
        // Delegates to the confirmable word repo on the writer pool. The call returns at once and
        // gives no result or failure back.
        monitorWriterThreadPool.execute(() -> confirmableWordRepo.updateConfirmFields(queryId, disambiguationBeanList));
    }

    @Override
    public void addOrUpdateFeedbackRecordWithoutAssociations(List<MonitorFeedbackRecordBean> feedbackRecords) {
        // Hands the whole batch to the feedback repo on the writer pool. The caller does not wait
        // for the feedback to be stored.
        monitorWriterThreadPool.execute(() -> feedbackRepo.addOrUpdateFeedbacks(feedbackRecords));

    }

    @Override
    public void saveMissingWordRecordWithoutAssociations(MonitorMissingWordRecordBean monitorMissingWordRecordBean) {

    }

    @Override
    public void deleteQueryRecord(long queryId) {

    }

    @Override
    public Set<String> getQueryIdsBefore(long timestamp) {
        Future<Set<String>> future = monitorReaderThreadPool.submit(() -> {
            try {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new LteRestriction("queryTime", timestamp));

                return ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                    // Only the queryId column is projected. Each value is turned into a string and
                    // collected into a set, which removes any repeats.
                    return (Set<String>) ((List) queryRecordDAO.findInProjection(condition, new String[]{"queryId"}))
                            .stream()
                            .map(Object::toString)
                            .collect(Collectors.toSet());
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("get QueryIdsBefore error", e);
                throw new RuntimeException(e);
            }
        });
        return ConcurrentUtils.futureGetWithTimeout(future);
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
}
