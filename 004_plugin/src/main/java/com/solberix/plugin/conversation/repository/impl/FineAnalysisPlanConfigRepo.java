/*
 * Stores analysis plan configurations through two DAOs: a plan row carrying id, title, field id, a
 * JSON trigger list and conclusion data, and chart rows linked to it by configId. save and delete
 * are the write paths and both lock on the instance. save first runs checkDuplicate, then replaces
 * each plan by removing its plan and chart rows and writing them again. findAll and findById load
 * plan and chart rows and rebuild beans through getAnalysisPlanConfigBean, which resolves the
 * field through SubjectConstructor and orders charts by index. Every database failure is rethrown
 * as a RuntimeException, and all but findAllPlanNames log it first.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanChartConfigBean;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanConfigBean;
import com.solberix.plugin.conversation.bean.subject.TableFieldInfo;
import com.solberix.plugin.conversation.bean.subject.construct.SubjectConstructor;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dao.AnalysisPlanChartConfigDAO;
import com.solberix.plugin.conversation.dao.AnalysisPlanConfigDAO;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.entity.config.analysis.AnalysisPlanChartConfigEntity;
import com.solberix.plugin.conversation.entity.config.analysis.AnalysisPlanConfigEntity;
import com.solberix.plugin.conversation.exception.analysis.AnalysisPlanTriggerDuplicateException;
import com.solberix.plugin.conversation.model.sentence.QuerySentence;
import com.solberix.plugin.conversation.repository.AnalysisPlanConfigRepo;
import com.solberix.plugin.conversation.util.ConversationMapper;
import com.solberix.utils.CollectionUtils;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@AutoBind
public class FineAnalysisPlanConfigRepo implements AnalysisPlanConfigRepo {

    /**
     * Fetched from ConversationContext when the repository is constructed, so that bean has to be
     * available before this class is instantiated.
     */
    private final SubjectConstructor subjectConstructor = ConversationContext.getBean(SubjectConstructor.class);


    @Override
    public void save(List<AnalysisPlanConfigBean> analysisPlanConfigBeans) {
        // The lock keeps one save's duplicate check and writes from interleaving with another save
        // or a delete on this same instance; it does not reach other instances.
        synchronized (this) {
            try {
                // Runs before the DML action, so a duplicate trigger stops the save before any row
                // is removed. Its exception is wrapped by the catch below, so callers receive
                // AnalysisPlanTriggerDuplicateException as the cause of a RuntimeException.
                checkDuplicate(analysisPlanConfigBeans);

                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    AnalysisPlanConfigDAO contextDAO = context.getDAO(AnalysisPlanConfigDAO.class);
                    AnalysisPlanChartConfigDAO chartConfigDAO = context.getDAO(AnalysisPlanChartConfigDAO.class);
                    for (AnalysisPlanConfigBean analysisPlanConfigBean : analysisPlanConfigBeans) {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        queryCondition.addRestriction(new EqRestriction("id", analysisPlanConfigBean.getConfigId()));
                        // The plan row is removed here and re-added at the end of this iteration,
                        // so saving an existing id replaces that plan instead of adding a second
                        // row.
                        contextDAO.remove(queryCondition);


                        AnalysisPlanConfigBean.AnalysisConfigEntityCollection entityCollection = analysisPlanConfigBean.toEntities();
                        List<AnalysisPlanChartConfigEntity> entities = entityCollection.getChartConfigEntities();
                        // Every chart row of the plan is dropped before the new ones are written,
                        // so a chart left out of the bean is gone from storage afterwards.
                        chartConfigDAO.remove(new QueryConditionImpl().addRestriction(new EqRestriction("configId", analysisPlanConfigBean.getConfigId())));
                        entities.forEach((entity) -> {
                            try {
                                // Each save assigns every chart row a fresh random id, so chart
                                // ids change on every save; only configId ties the charts to their
                                // plan.
                                entity.setId(UUID.randomUUID().toString());

                                chartConfigDAO.addOrUpdate(entity);

                            } catch (Exception e) {
                                // A forEach lambda cannot throw checked exceptions, so a DAO
                                // failure is rethrown unchecked and ends up in the outer catch.
                                throw new RuntimeException(e);
                            }
                        });
                        contextDAO.addOrUpdate(entityCollection.getConfigEntity());
                    }
                    // The action's result is not used; null just satisfies its return type.
                    return null;
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("save analysis plan config error: ", e);
                throw new RuntimeException(e);
            }


        }
    }

    /**
     * Throws AnalysisPlanTriggerDuplicateException when a plan whose id is not yet stored has a
     * trigger query that some stored plan already uses. Plans whose id is already stored skip the
     * check, and triggers are compared only with stored plans, not with other beans in the same
     * list. Matching is exact string equality on QuerySentence.getQuery. Example: stored plan A
     * has trigger "sales by region"; a new plan B with that trigger throws, while re-saving A with
     * it passes because A's id is in allId.
     */
    private static void checkDuplicate(List<AnalysisPlanConfigBean> analysisPlanConfigBeans) throws Exception {
        // allMatch is true for an empty list, so an empty input, or one where no plan has
        // triggers, returns without querying the database.
        boolean emptyTrigger = analysisPlanConfigBeans
                .stream()
                .allMatch(analysisPlanConfigBean -> CollectionUtils.isEmpty(analysisPlanConfigBean.getTriggers()));
        if (emptyTrigger) {
            return;
        }
        List<AnalysisPlanConfigEntity> analysisPlanConfigEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            AnalysisPlanConfigDAO contextDAO = context.getDAO(AnalysisPlanConfigDAO.class);
            return contextDAO.find(new QueryConditionImpl());
        });

        List<String> allId = analysisPlanConfigEntities
                .stream()
                .map(AnalysisPlanConfigEntity::getId)
                .collect(Collectors.toList());
        // Each stored plan keeps its triggers as a JSON list of QuerySentence, so each row is
        // parsed and only the query texts are kept, pooled across all stored plans.
        List<String> allTriggers = analysisPlanConfigEntities
                .stream()
                .flatMap((analysisPlanConfigEntity) -> ConversationMapper
                        .readList(analysisPlanConfigEntity.getTriggers(), new TypeReference<List<QuerySentence>>() {
                        }).stream())
                .map(QuerySentence::getQuery)
                .collect(Collectors.toList());

        for (AnalysisPlanConfigBean analysisPlanConfigBean : analysisPlanConfigBeans) {
            for (QuerySentence trigger : analysisPlanConfigBean.getTriggers()) {
                if (!allId.contains(analysisPlanConfigBean.getConfigId()) && allTriggers.contains(trigger.getQuery())) {
                    throw new AnalysisPlanTriggerDuplicateException(trigger.getQuery());
                }
            }
        }
    }

    /**
     * Loads every plan row and every chart row in two separate query actions and pairs them in
     * memory by configId. Chart rows whose configId matches no plan are ignored. For each plan all
     * chart rows are scanned, so the cost grows with plans times charts, and the result follows
     * the DAO's find order.
     */
    @Override
    public List<AnalysisPlanConfigBean> findAll() {
        List<AnalysisPlanConfigEntity> analysisPlanConfigEntities;
        List<AnalysisPlanChartConfigEntity> analysisPlanChartConfigEntities;
        try {
            analysisPlanConfigEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                AnalysisPlanConfigDAO contextDAO = context.getDAO(AnalysisPlanConfigDAO.class);
                return contextDAO.find(new QueryConditionImpl());
            });

            analysisPlanChartConfigEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction((daoContext) -> {
                AnalysisPlanChartConfigDAO chartConfigDAO = daoContext.getDAO(AnalysisPlanChartConfigDAO.class);
                return chartConfigDAO.find(new QueryConditionImpl());
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("find all analysis plan config error: ", e);
            throw new RuntimeException(e);
        }
        List<AnalysisPlanConfigBean> analysisPlanConfigBeanList = new ArrayList<>();
        for (AnalysisPlanConfigEntity analysisPlanConfigEntity : analysisPlanConfigEntities) {
            String configId = analysisPlanConfigEntity.getId();
            List<AnalysisPlanChartConfigEntity> planChartConfigEntities = analysisPlanChartConfigEntities.stream()
                    .filter((entity) -> configId.equals(entity.getConfigId()))
                    .collect(Collectors.toList());
            AnalysisPlanConfigBean analysisPlanConfigBean = getAnalysisPlanConfigBean(configId, planChartConfigEntities, analysisPlanConfigEntity);
            analysisPlanConfigBeanList.add(analysisPlanConfigBean);
        }
        return analysisPlanConfigBeanList;
    }

    /**
     * Returns the title of every stored plan in DAO order, keeping duplicates; unlike the other
     * reads it rethrows a failure without logging it.
     */
    @Override
    public List<String> findAllPlanNames() {
        List<AnalysisPlanConfigEntity> analysisPlanConfigEntities = null;
        try {
            analysisPlanConfigEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                AnalysisPlanConfigDAO contextDAO = context.getDAO(AnalysisPlanConfigDAO.class);
                return contextDAO.find(new QueryConditionImpl());
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return analysisPlanConfigEntities.stream().map(AnalysisPlanConfigEntity::getTitle).collect(Collectors.toList());
    }

    /**
     * Builds one plan bean from its plan row and chart rows. Chart entities without an index get
     * -1 written into them, so the passed entities are changed.
     */
    @NotNull
    private AnalysisPlanConfigBean getAnalysisPlanConfigBean(String configId, List<AnalysisPlanChartConfigEntity> configEntities, AnalysisPlanConfigEntity analysisPlanConfigEntity) {
        AnalysisPlanConfigBean analysisPlanConfigBean = new AnalysisPlanConfigBean();
        analysisPlanConfigBean.setConfigId(configId);
        // The assert only runs when JVM assertions are enabled; a plan with no chart rows then
        // fails here, and without assertions it gets an empty chart list.
        assert CollectionUtils.isNotEmpty(configEntities);

        String fieldId = analysisPlanConfigEntity.getFieldId();
        Optional<TableFieldInfo> tableFieldInfo = subjectConstructor.constructFieldInfoFromIndexId(fieldId);
        // A field id that SubjectConstructor cannot resolve gives
        // TableFieldInfo.getExceptionalField(fieldId), so the bean always carries a field.
        TableFieldInfo fieldInfo = tableFieldInfo.orElseGet(() -> TableFieldInfo.getExceptionalField(fieldId));

        analysisPlanConfigBean.setField(fieldInfo);
        analysisPlanConfigBean.setTitle(analysisPlanConfigBean.getTitle());
        analysisPlanConfigBean.setTriggers(ConversationMapper.readList(analysisPlanConfigEntity.getTriggers(), new TypeReference<List<QuerySentence>>() {
        }));
        analysisPlanConfigBean.setTitle(analysisPlanConfigEntity.getTitle());
        analysisPlanConfigBean.setConclusionTitle(analysisPlanConfigEntity.getConclusionTitle());
        // Conclusion content may be absent; getNullableQuerySentence keeps that null instead of
        // parsing it.
        analysisPlanConfigBean.setConclusionContent(getNullableQuerySentence(analysisPlanConfigEntity.getConclusionContent()));

        List<AnalysisPlanChartConfigBean> charConfigs = new ArrayList<>();
        configEntities.forEach((entity) -> {
            // Comparator.comparing would throw on a null Integer index, so a missing index becomes
            // -1 and sorts ahead of every indexed chart. Example: indexes 2, null, 0 become 2, -1,
            // 0 and sort to -1, 0, 2.
            if (entity.getIndex() == null) {
                entity.setIndex(-1);
            }
        });
        // The sort builds a new list, so the caller's list keeps its order, and it is stable:
        // charts with the same index stay in load order.
        configEntities = configEntities
                .stream()
                .sorted(Comparator.comparing(AnalysisPlanChartConfigEntity::getIndex))
                .collect(Collectors.toList());
        for (AnalysisPlanChartConfigEntity configEntity : configEntities) {
            // The chart query, description and conclusion are kept as JSON strings, and any of
            // them may be null.
            AnalysisPlanChartConfigBean analysisPlanChartConfigBean = new AnalysisPlanChartConfigBean(
                    configEntity.getChartType(),
                    getNullableQuerySentence(configEntity.getQuery()),
                    getNullableQuerySentence(configEntity.getChartDescription()),
                    configEntity.isAutoChart(),
                    configEntity.isConclusionEnabled(),
                    getNullableQuerySentence(configEntity.getConclusionContent())
            );
            charConfigs.add(analysisPlanChartConfigBean);
        }
        analysisPlanConfigBean.setChartConfigs(charConfigs);
        return analysisPlanConfigBean;
    }

    /**
     * Returns null for a null string and otherwise parses the string as JSON into a QuerySentence.
     */
    @Nullable
    private static QuerySentence getNullableQuerySentence(String configEntity) {
        return configEntity == null ? null : ConversationMapper.read(configEntity, QuerySentence.class);
    }

    @Override
    public void delete(String configId) {
        // Takes the same lock as save. The plan row and then every chart row with this configId
        // are removed within one DML action.
        synchronized (this) {
            try {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                    AnalysisPlanConfigDAO contextDAO = daoContext.getDAO(AnalysisPlanConfigDAO.class);
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("id", configId));
                    contextDAO.remove(queryCondition);

                    AnalysisPlanChartConfigDAO chartConfigDAO = daoContext.getDAO(AnalysisPlanChartConfigDAO.class);
                    chartConfigDAO.remove(new QueryConditionImpl().addRestriction(new EqRestriction("configId", configId)));
                    return null;
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("delete analysis plan config error: ", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Loads the plan row and its chart rows in a single query action. An unknown id yields
     * Optional.empty, although its chart rows are still queried. A found plan with no chart rows
     * reaches the assert in getAnalysisPlanConfigBean.
     */
    @Override
    public Optional<AnalysisPlanConfigBean> findById(String configId) {
        try {
            AnalysisPlanConfigBean analysisPlanConfigBean = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                AnalysisPlanConfigDAO contextDAO = context.getDAO(AnalysisPlanConfigDAO.class);
                AnalysisPlanConfigEntity configEntity = contextDAO.findOne(new QueryConditionImpl().addRestriction(new EqRestriction("id", configId)));
                AnalysisPlanChartConfigDAO chartConfigDAO = context.getDAO(AnalysisPlanChartConfigDAO.class);
                List<AnalysisPlanChartConfigEntity> configEntities = chartConfigDAO.find(new QueryConditionImpl().addRestriction(new EqRestriction("configId", configId)));
                if (configEntity != null) {
                    return getAnalysisPlanConfigBean(configId, configEntities, configEntity);
                }
                return null;
            });
            return Optional.ofNullable(analysisPlanConfigBean);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("find analysis plan config by id error: ", e);
            throw new RuntimeException(e);
        }
    }
}
