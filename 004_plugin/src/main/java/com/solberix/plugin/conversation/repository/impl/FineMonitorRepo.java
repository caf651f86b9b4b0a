/*
 * Stores and reads monitoring records of conversation queries through the conversation database
 * accessor, converting between database entities and bean objects. Reads turn a query template
 * into a base QueryCondition. When the template also filters on disambiguation, missing-word or
 * feedback data, the matching query ids from those tables are intersected and applied to queryId
 * as an IN restriction. Records returned with associations are filled in by associateQuery, which
 * loads confirmable words and feedback for all result ids at once and groups them per queryId.
 * Confirm-field and feedback updates are handed to the two repositories held in fields, and
 * database failures are rethrown as RuntimeException.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.bean.monitor.query.MonitorQueryTemplateBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorConfirmableWordBean;
import com.solberix.plugin.conversation.bean.monitor.record.MonitorDisambiguationRecordBean;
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
import com.solberix.plugin.conversation.monitor.MonitorQueryTemplateParser;
import com.solberix.plugin.conversation.repository.MonitorConfirmableWordRepo;
import com.solberix.plugin.conversation.repository.MonitorFeedbackRepo;
import com.solberix.plugin.conversation.repository.MonitorRepo;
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
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Monitor Repository 默认实现
 */
@AutoBind
public class FineMonitorRepo implements MonitorRepo {
    /**
     * Both repositories are looked up from ConversationContext once, when the instance is built.
     * confirmableWordRepo supplies the confirmable-word rows in associateQuery and takes
     * updateConfirmFields; feedbackRepo takes addOrUpdateFeedbackRecordWithoutAssociations.
     */
    private final MonitorConfirmableWordRepo confirmableWordRepo = ConversationContext.getBean(MonitorConfirmableWordRepo.class);
    private final MonitorFeedbackRepo feedbackRepo = ConversationContext.getBean(MonitorFeedbackRepo.class);

    @Override
    public List<MonitorDisambiguationRecordBean> getDisambiguationRecords(long queryId) {
        return null;
    }

    @Override
    public List<MonitorQueryRecordBean> getAllQueryRecordsWithoutAssociations() {
        // An empty QueryConditionImpl carries no restriction, so every query record row is loaded.
        // associateQuery is not called, so no associated records are attached to the beans built
        // here.
        try {
            // 从数据库中查询所有记录
            List<MonitorQueryRecordEntity> queryRecordEntities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context ->
                            context.getDAO(MonitorQueryRecordDAO.class).find(new QueryConditionImpl())
                    );

            return queryRecordEntities.stream()
                    .map(entity -> new MonitorQueryRecordBean().fromEntity(entity))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException("get query records error", e);
        }
    }

    /**
     * 根据查询获取关联的监控记录
     * 在associateQuery方法中批量查询关联数据
     *
     * @param queryTemplate 查询模板（只有查询条件）
     * @return 监控记录列表（包含关联）
     */
    @Override
    public List<MonitorQueryRecordBean> getQueryRecords(MonitorQueryTemplateBean queryTemplate) {
        // 获取关联的查询条件
        Map<String, QueryCondition> associatedConditions = MonitorQueryTemplateParser.getAssociatedConditions(queryTemplate);
        // 基础查询条件
        QueryCondition queryCondition = MonitorQueryTemplateParser.parse(queryTemplate);

        // With no associated conditions, the base condition alone selects the records. Otherwise
        // the branch below first narrows queryId to the ids found in the associated tables.
        if (associatedConditions.isEmpty()) {
            // 查询所有关联为空
            try {
                List<MonitorQueryRecordEntity> queryRecordEntities = ConversationDBAccessorManager.getDbAccessor()
                        .runQueryAction(context ->
                                context.getDAO(MonitorQueryRecordDAO.class).find(queryCondition)
                        );

                // 在runQueryAction外进行批量关联查询
                return associateQuery(queryRecordEntities);
            } catch (Exception e) {
                throw new RuntimeException("get query records error", e);
            }
        }

        // 查询关联的查询id并去交集
        Set<String> associatedQueryIds = getAssociatedQueryIds(associatedConditions);
        // The intersected id set limits the base condition. For example, if the disambiguation
        // filter matches q1, q2 and q3 and the feedback filter matches q2 and q4, only q2 can be
        // returned, and then only if it also meets the base condition.
        QueryCondition condition = queryCondition.addRestriction(new InRestriction("queryId", associatedQueryIds));
        try {
            List<MonitorQueryRecordEntity> queryRecordEntities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context ->
                            context.getDAO(MonitorQueryRecordDAO.class).find(condition)
                    );

            // 在runQueryAction外进行批量关联查询
            return associateQuery(queryRecordEntities);
        } catch (Exception e) {
            throw new RuntimeException("get query records error", e);
        }
    }

    @Override
    public List<MonitorQueryRecordBean> getQueryRecordsWithoutAssociations(MonitorQueryTemplateBean queryTemplate) {
        // Uses the same template parsing as getQueryRecords but ignores the associated conditions
        // entirely. The result is filtered only by the base condition and comes back without
        // associated lists.
        QueryCondition queryCondition = MonitorQueryTemplateParser.parse(queryTemplate);
        try {
            List<MonitorQueryRecordEntity> queryRecordEntities = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context ->
                            context.getDAO(MonitorQueryRecordDAO.class).find(queryCondition)
                    );

            return queryRecordEntities.stream()
                    .map(entity -> new MonitorQueryRecordBean().fromEntity(entity))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new RuntimeException("get query records error", e);
        }
    }

    @Override
    public long getTotalCount(MonitorQueryTemplateBean queryTemplate) {
        // 获取关联的查询条件
        Map<String, QueryCondition> associatedConditions = MonitorQueryTemplateParser.getAssociatedConditions(queryTemplate);
        // 基础查询条件
        QueryCondition queryCondition = MonitorQueryTemplateParser.parse(queryTemplate);
        // Skip and count parsed from the template are zeroed before counting, so the page settings
        // are not passed into the count query.
        queryCondition.setSkip(0);
        queryCondition.setCount(0);

        // The count follows the same two paths as getQueryRecords, so a total agrees with the
        // records that query would return for the same template.
        if (associatedConditions.isEmpty()) {
            // 查询所有关联为空
            try {
                return ConversationDBAccessorManager.getDbAccessor()
                        .runQueryAction(context ->
                                context.getDAO(MonitorQueryRecordDAO.class).count(queryCondition)
                        );
            } catch (Exception e) {
                throw new RuntimeException("get total count error", e);
            }
        }

        // 查询关联的查询id并去交集
        Set<String> associatedQueryIds = getAssociatedQueryIds(associatedConditions);
        // The same intersection of associated query ids narrows the count as it narrows
        // getQueryRecords.
        QueryCondition condition = queryCondition.addRestriction(new InRestriction("queryId", associatedQueryIds));
        try {
            return ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context ->
                            context.getDAO(MonitorQueryRecordDAO.class).count(condition)
                    );
        } catch (Exception e) {
            throw new RuntimeException("get total count error", e);
        }
    }

    @Override
    public List<String> getAllSubjectIds() {
        // Grouping by subjectId and projecting only that column gives one entry per distinct
        // subject id stored in the query records.
        QueryCondition condition = new QueryConditionImpl()
                .addGroupBy("subjectId");
        try {
            List<Object> objectList = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context ->
                            context.getDAO(MonitorQueryRecordDAO.class).findInProjection(condition, new String[]{"subjectId"})
                    );

            // String.valueOf turns each projected value into text; a null subject id becomes the
            // string "null" rather than being skipped.
            return objectList.stream().map(String::valueOf).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get subject ids error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> getDisambiguations(List<String> authorizedSubjectIds) {
        // Copying authorizedSubjectIds into a HashSet drops duplicates, and a null list fails
        // there with a NullPointerException. Only confirmable words of type Disambiguation under
        // those subjects count, and grouping by word lists each word once.
        QueryCondition condition = new QueryConditionImpl()
                .addGroupBy("word")
                .addRestriction(new InRestriction("subjectId", new HashSet<>(authorizedSubjectIds)))
                .addRestriction(new EqRestriction("wordConfirmType", "Disambiguation"));
        try {
            List<Object> objectList = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context ->
                            context.getDAO(MonitorConfirmableWordDAO.class).findInProjection(condition, new String[]{"word"})
                    );

            return objectList.stream().map(String::valueOf).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get disambiguations error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> getMissingWords(List<String> authorizedSubjectIds) {
        // Same shape as getDisambiguations but keeps words of type Missing, giving each distinct
        // missing word once across the authorized subjects.
        QueryCondition condition = new QueryConditionImpl()
                .addGroupBy("word")
                .addRestriction(new InRestriction("subjectId", new HashSet<>(authorizedSubjectIds)))
                .addRestriction(new EqRestriction("wordConfirmType", "Missing"));
        try {
            List<Object> objectList = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context ->
                            context.getDAO(MonitorConfirmableWordDAO.class).findInProjection(condition, new String[]{"word"})
                    );

            return objectList.stream().map(String::valueOf).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get missing words error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> getUserIds(List<String> authorizedSubjectIds) {
        // Restricts query records to the authorized subjects and groups by userId, so each user
        // who asked under those subjects appears once.
        QueryCondition condition = new QueryConditionImpl()
                .addRestriction(new InRestriction("subjectId", new HashSet<>(authorizedSubjectIds)))
                .addGroupBy("userId");
        try {
            List<Object> objectList = ConversationDBAccessorManager.getDbAccessor()
                    .runQueryAction(context ->
                            context.getDAO(MonitorQueryRecordDAO.class).findInProjection(condition, new String[]{"userId"})
                    );

            return objectList.stream().map(String::valueOf).collect(Collectors.toList());
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get user ids error", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 批量关联查询，将查询记录与其关联的消歧记录、缺词记录和反馈记录批量查询并关联
     *
     * @param queryRecordEntities 查询记录实体列表
     * @return 关联后的查询记录业务对象列表
     */
    @NotNull
    private List<MonitorQueryRecordBean> associateQuery(List<MonitorQueryRecordEntity> queryRecordEntities) throws Exception {
        // 提取所有查询ID用于批量查询关联数据
        Set<String> queryIds = queryRecordEntities.stream()
                .map(MonitorQueryRecordEntity::getQueryId)
                .collect(Collectors.toSet());

        // This IN condition on the result's query ids is used only for the feedback lookup;
        // confirmable words are fetched through confirmableWordRepo with the same id set.
        QueryCondition inQueryIdsCondition = new QueryConditionImpl()
                .addRestriction(new InRestriction("queryId", queryIds));

        // All confirmable words for the ids are read in one call and then split in memory by
        // wordConfirmType; words of any other type are not attached. Example: rows (q1,
        // Disambiguation), (q1, Missing) and (q2, Missing) give q1 one disambiguation and one
        // missing word, and give q2 no disambiguations and one missing word.
        List<MonitorConfirmableWordEntity> confirmableWordEntities = confirmableWordRepo.getMonitorConfirmableWordRecords(queryIds);
        // 消歧记录，按queryId分组
        Map<String, List<MonitorConfirmableWordEntity>> disambiguationEntityMap = confirmableWordEntities.stream()
                .filter((e -> StringUtils.equals(e.getWordConfirmType(), "Disambiguation")))
                .collect(Collectors.groupingBy(MonitorConfirmableWordEntity::getQueryId));

        // 缺词记录，按queryId分组
        Map<String, List<MonitorConfirmableWordEntity>> missingWordEntityMap = confirmableWordEntities.stream()
                .filter((e -> StringUtils.equals(e.getWordConfirmType(), "Missing")))
                .collect(Collectors.groupingBy(MonitorConfirmableWordEntity::getQueryId));

        // 反馈记录，按queryId分组
        Map<String, List<MonitorFeedbackRecordEntity>> monitorFeedbackRecordEntities = ConversationDBAccessorManager.getDbAccessor()
                .runQueryAction(context ->
                        context.getDAO(MonitorFeedbackDAO.class).find(inQueryIdsCondition)
                ).stream()
                .collect(Collectors.groupingBy(MonitorFeedbackRecordEntity::getQueryId));

        // 将内部实体转换为业务数据对象
        List<MonitorQueryRecordBean> monitorQueryRecordBeans = queryRecordEntities.stream()
                .map(item -> new MonitorQueryRecordBean().fromEntity(item))
                .collect(Collectors.toList());

        // 为每个查询记录填充关联的消歧记录、缺词记录和反馈记录
        for (MonitorQueryRecordBean monitorQueryRecordBean : monitorQueryRecordBeans) {
            // 设置消歧记录列表
            monitorQueryRecordBean.setDisambiguationRecordList(disambiguationEntityMap
                    .getOrDefault(monitorQueryRecordBean.getQueryId(), new ArrayList<>())
                    .stream()
                    .map(MonitorConfirmableWordBean::fromEntity)
                    .collect(Collectors.toList()));
            // 设置缺词记录列表
            monitorQueryRecordBean.setMissingWordRecordList(missingWordEntityMap
                    .getOrDefault(monitorQueryRecordBean.getQueryId(), new ArrayList<>())
                    .stream()
                    .map(MonitorConfirmableWordBean::fromEntity)
                    .collect(Collectors.toList()));
            // 设置反馈记录列表
            monitorQueryRecordBean.setFeedbackRecordList(monitorFeedbackRecordEntities
                    .getOrDefault(monitorQueryRecordBean.getQueryId(), new ArrayList<>())
                    .stream()
                    .map(MonitorFeedbackRecordBean::fromEntity)
                    .collect(Collectors.toList()));
        }
        // Beans keep the order of the input entities. Each bean receives non-null lists: a query
        // id with no rows gets empty lists through getOrDefault.
        return monitorQueryRecordBeans;
    }

    /**
     * Collects the query ids matched by each associated condition that is present (keys
     * disambiguation, missingWord and feedback) and returns their intersection. Absent conditions
     * are skipped rather than treated as empty. If none of the three keys is set, the result is an
     * empty set.
     */
    private Set<String> getAssociatedQueryIds(Map<String, QueryCondition> associatedConditions) {
        Set<String> disambiguationQueryIds = null;
        Set<String> missingWordQueryIds = null;
        Set<String> feedbackQueryIds = null;

        try {
            // The type restriction is added to the QueryCondition stored in the map itself, so the
            // caller's map holds the modified condition afterwards.
            if (associatedConditions.get("disambiguation") != null) {
                disambiguationQueryIds = ConversationDBAccessorManager.getDbAccessor()
                        .runDMLAction(context -> {
                            QueryCondition disambiguationCondition = associatedConditions.get("disambiguation");
                            disambiguationCondition.addRestriction(new EqRestriction("wordConfirmType", "Disambiguation"));
                            // 查询消歧记录获取相关查询ID
                            return context.getDAO(MonitorConfirmableWordDAO.class)
                                    .find(disambiguationCondition)
                                    .stream()
                                    .map(MonitorConfirmableWordEntity::getQueryId)
                                    .collect(Collectors.toSet());
                        });
            }

            // Missing words share the confirmable-word table with disambiguations, so the type
            // Missing restriction is what separates the two lookups.
            if (associatedConditions.get("missingWord") != null) {
                missingWordQueryIds = ConversationDBAccessorManager.getDbAccessor()
                        .runDMLAction(context -> {
                            QueryCondition missingWordCondition = associatedConditions.get("missingWord");
                            missingWordCondition.addRestriction(new EqRestriction("wordConfirmType", "Missing"));
                            // 查询缺词记录获取相关查询ID
                            return context.getDAO(MonitorConfirmableWordDAO.class)
                                    .find(missingWordCondition)
                                    .stream()
                                    .map(MonitorConfirmableWordEntity::getQueryId)
                                    .collect(Collectors.toSet());
                        });
            }

            // Feedback records live in their own DAO, so the feedback condition is used as given,
            // with no type restriction added.
            if (associatedConditions.get("feedback") != null) {
                feedbackQueryIds = ConversationDBAccessorManager.getDbAccessor()
                        .runDMLAction(context ->
                                // 查询反馈获取相关查询ID
                                context.getDAO(MonitorFeedbackDAO.class)
                                        .find(associatedConditions.get("feedback"))
                                        .stream()
                                        .map(MonitorFeedbackRecordEntity::getQueryId)
                                        .collect(Collectors.toSet())
                        );
            }
        } catch (Exception e) {
            // 记录错误
            FineLoggerFactory.getLogger().error("get associated query ids error", e);
            throw new RuntimeException(e);
        }
        // 使用Java 8 Stream API找出非null的子查询id集合并求交集
        return Stream.of(disambiguationQueryIds, missingWordQueryIds, feedbackQueryIds)
                .filter(Objects::nonNull)
                .reduce((set1, set2) -> {
                    // retainAll changes the first non-null set in place and passes it on as the
                    // running intersection. Example: disambiguation {q1, q2, q3}, missing word
                    // null and feedback {q2, q4} reduce to {q2}.
                    set1.retainAll(set2);
                    return set1;
                })
                .orElse(new HashSet<>());
    }


    @Override
    public long countMonitorQueryRecord(MonitorQueryTemplateBean queryTemplate) {
        return 0;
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
        // The existing row is looked up by queryId first. That decides between a full insert with
        // associations and an update of the intention fields only.
        try {
            // 首先查询是否已存在相同 queryId 的记录
            MonitorQueryRecordEntity existedEntity = ConversationDBAccessorManager.getDbAccessor()
                    .runDMLAction(context ->
                            context.getDAO(MonitorQueryRecordDAO.class).getById(queryRecord.getQueryId())
                    );
            
            // A new query record is written together with its disambiguation, missing-word and
            // feedback beans inside a single runDMLAction.
            if (existedEntity == null) {
                // 不存在则插入新记录
                ConversationDBAccessorManager.getDbAccessor()
                        .runDMLAction(context -> {
                            // 保存查询记录
                            MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                            MonitorQueryRecordEntity entity = queryRecord.toEntity();
                            // addOrUpdate is used for the record and for each associated bean, so
                            // a row that already exists for the same key is updated rather than
                            // duplicated.
                            queryRecordDAO.addOrUpdate(entity);
                            
                            // 保存消歧记录
                            MonitorConfirmableWordDAO confirmableWordDAO = context.getDAO(MonitorConfirmableWordDAO.class);
                            // ListUtils.emptyIfNull lets a null association list behave as an
                            // empty one, so the record is saved with no associated rows.
                            for (MonitorConfirmableWordBean confirmableWordBean : ListUtils.emptyIfNull(queryRecord.getDisambiguationRecordList())) {
                                confirmableWordDAO.addOrUpdate(confirmableWordBean.toEntity());
                            }
                            
                            // 保存缺词记录
                            for (MonitorConfirmableWordBean confirmableWordBean : ListUtils.emptyIfNull(queryRecord.getMissingWordRecordList())) {
                                confirmableWordDAO.addOrUpdate(confirmableWordBean.toEntity());
                            }
                            
                            // 保存反馈记录
                            MonitorFeedbackDAO feedbackDAO = context.getDAO(MonitorFeedbackDAO.class);
                            for (MonitorFeedbackRecordBean feedbackRecordBean : ListUtils.emptyIfNull(queryRecord.getFeedbackRecordList())) {
                                feedbackDAO.addOrUpdate(feedbackRecordBean.toEntity());
                            }
                            
                            // The DML action must produce a value. The null returned here is
                            // discarded by this method.
                            return null;
                        });
            } else {
                // 存在则只更新 intention 和 intentionStatus 字段
                ConversationDBAccessorManager.getDbAccessor()
                        .runDMLAction(context -> {
                            MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                            // For an existing record only intention and intentionStatus change.
                            // Associated lists in the bean are not written on this path, and other
                            // columns keep their stored values.
                            QueryCondition condition = new QueryConditionImpl()
                                    .addRestriction(new EqRestriction("queryId", queryRecord.getQueryId()));
                            
                            Map<String, Object> map = new HashMap<>();
                            // The intention object is serialized to a string with
                            // ConversationMapper before being stored in the column.
                            map.put("intention", ConversationMapper.write(queryRecord.getIntention()));
                            // The status is stored by its enum constant name, so
                            // getIntentionStatus must be non-null here or name() throws.
                            map.put("intentionStatus", queryRecord.getIntentionStatus().name());
                            
                            queryRecordDAO.update(map, condition);
                            
                            return null;
                        });
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void saveQueryRecordWithoutAssociations(MonitorQueryRecordBean queryRecord) {

    }

    @Override
    public void saveDisambiguationRecordWithoutAssociations(MonitorDisambiguationRecordBean disambiguationRecord) {

    }


    @Override
    public void updateRemark(String queryId, String remark) {
        try {
            ConversationDBAccessorManager.getDbAccessor()
                    .runDMLAction(context -> {
                        // 更新备注
                        MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                        // Matches rows by queryId and overwrites only the remark column; a queryId
                        // with no row changes nothing.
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
    }

    @Override
    public void updateError(String queryId, String error, String errorDetail) {
        try {
            ConversationDBAccessorManager.getDbAccessor()
                    .runDMLAction(context -> {
                        // 更新错误信息
                        MonitorQueryRecordDAO queryRecordDAO = context.getDAO(MonitorQueryRecordDAO.class);
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new EqRestriction("queryId", queryId));
                        Map<String, Object> updatedMap = new HashMap<>();
                        updatedMap.put("errorCode", error);
                        updatedMap.put("errorDetail", errorDetail);
                        // Recording an error also sets success to false, so the error code and
                        // detail are always stored alongside a failed status.
                        updatedMap.put("success", false);
                        queryRecordDAO.update(updatedMap, condition);
                        return null;
                    });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("update error", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void updateConfirmFields(String queryId, List<DisambiguationBean> disambiguationBeanList) {
        // Confirm-field changes apply to confirmable-word rows, so the call goes to
        // confirmableWordRepo with the same query id and beans.
        confirmableWordRepo.updateConfirmFields(queryId, disambiguationBeanList);
    }

    @Override
    public void addOrUpdateFeedbackRecordWithoutAssociations(List<MonitorFeedbackRecordBean> feedbackRecords) {
        // The feedback list is passed unchanged to feedbackRepo; no query record or other
        // association is touched.
        feedbackRepo.addOrUpdateFeedbacks(feedbackRecords);
    }

    @Override
    public void saveMissingWordRecordWithoutAssociations(MonitorMissingWordRecordBean monitorMissingWordRecordBean) {

    }

    @Override
    public void deleteQueryRecord(long queryId) {

    }

    @Override
    public Set<String> getQueryIdsBefore(long timestamp) {
        try {
            // LteRestriction makes the bound inclusive: a record whose queryTime equals timestamp
            // is included. Projecting only queryId and collecting into a set gives each matching
            // id once.
            QueryCondition condition = new QueryConditionImpl()
                    .addRestriction(new LteRestriction("queryTime", timestamp));
            return ConversationDBAccessorManager.getDbAccessor().runDMLAction(context ->
                    context.getDAO(MonitorQueryRecordDAO.class)
                            .findInProjection(condition, new String[]{"queryId"})
                            .stream()
                            .map(Object::toString)
                            .collect(Collectors.toSet())
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("get QueryIdsBefore error", e);
            throw new RuntimeException(e);
        }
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

    @Override
    public void updateDisambiguationRecord(MonitorDisambiguationRecordBean disambiguationRecord) {

    }
}
