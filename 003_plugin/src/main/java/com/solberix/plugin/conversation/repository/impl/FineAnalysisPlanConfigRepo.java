/*
 * Stores analysis plan configs as one plan row plus a set of chart rows linked by configId, and
 * rebuilds beans from both. Saves and deletes hold the instance lock, so two writers on the same
 * repository never interleave. Each save replaces a plan's chart rows and plan row in one DML
 * action, after a pre-check on trigger queries against every stored plan. Reads load plan and
 * chart rows, group the charts by configId, and convert them back to beans. Field info is resolved
 * through the subject constructor, and JSON columns are parsed through ConversationMapper.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.solberix.plugin.ai.base.model.sentence.QuerySentence;
import com.solberix.plugin.ai.base.schema.TableFieldInfo;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanChartConfigBean;
import com.solberix.plugin.conversation.bean.config.analysis.AnalysisPlanConfigBean;
import com.solberix.plugin.conversation.bean.subject.construct.SubjectConstructor;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dao.AnalysisPlanChartConfigDAO;
import com.solberix.plugin.conversation.dao.AnalysisPlanConfigDAO;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.entity.config.analysis.AnalysisPlanChartConfigEntity;
import com.solberix.plugin.conversation.entity.config.analysis.AnalysisPlanConfigEntity;
import com.solberix.plugin.conversation.exception.analysis.AnalysisPlanTriggerDuplicateException;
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

/**
 * Implementation of {@link AnalysisPlanConfigRepo} using {@link ConversationDBAccessorManager}
 */
@AutoBind
public class FineAnalysisPlanConfigRepo implements AnalysisPlanConfigRepo {
    /**
     * Looked up once from ConversationContext when the repository is built; used only to turn a
     * stored fieldId back into TableFieldInfo.
     */
    private final SubjectConstructor subjectConstructor = ConversationContext.getBean(SubjectConstructor.class);


    @Override
    public void save(List<AnalysisPlanConfigBean> analysisPlanConfigBeans) {
        // Shared with delete, so a save and a delete on this instance never run their
        // remove-then-insert steps at the same time.
        synchronized (this) {
            try {
                // Runs in its own query action before the write opens; a trigger conflict throws
                // here, and the catch below wraps it in a RuntimeException, so nothing is written.
                checkDuplicate(analysisPlanConfigBeans);
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                    AnalysisPlanConfigDAO contextDAO = context.getDAO(AnalysisPlanConfigDAO.class);
                    AnalysisPlanChartConfigDAO chartConfigDAO = context.getDAO(AnalysisPlanChartConfigDAO.class);
                    for (AnalysisPlanConfigBean analysisPlanConfigBean : analysisPlanConfigBeans) {
                        QueryConditionImpl queryCondition = new QueryConditionImpl();
                        queryCondition.addRestriction(new EqRestriction("id", analysisPlanConfigBean.getConfigId()));
                        // The plan row is removed first and added again further down, so saving an
                        // existing configId replaces it instead of adding a second row.
                        contextDAO.remove(queryCondition);
                        AnalysisPlanConfigBean.AnalysisConfigEntityCollection entityCollection = analysisPlanConfigBean.toEntities();
                        List<AnalysisPlanChartConfigEntity> entities = entityCollection.getChartConfigEntities();
                        // Clear old chart configs for this configId
                        chartConfigDAO.remove(new QueryConditionImpl().addRestriction(
                                new EqRestriction("configId", analysisPlanConfigBean.getConfigId())));
                        // Each chart row gets a fresh random id, so ids change on every save; rows
                        // are found by configId, never by their own id.
                        entities.forEach(entity ->
                        {
                            try {
                                entity.setId(UUID.randomUUID().toString());
                                chartConfigDAO.addOrUpdate(entity);
                            } catch (Exception e) {
                                // The lambda cannot throw checked exceptions, so DAO failures are
                                // wrapped here and surface through the outer catch.
                                throw new RuntimeException(e);
                            }
                        });
                        // The plan row is written after its chart rows; findAll and findById join
                        // them only through configId.
                        contextDAO.addOrUpdate(entityCollection.getConfigEntity());
                    }
                    return null;
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("save analysis plan config error: ", e);
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Only beans whose configId is not already stored are checked: one of their trigger queries
     * may not equal a trigger query of any stored plan. Existing plans being re-saved skip the
     * comparison, so they keep their own triggers.
     */
    private static void checkDuplicate(List<AnalysisPlanConfigBean> analysisPlanConfigBeans) throws Exception {
        // Check duplicate
        boolean emptyTrigger = analysisPlanConfigBeans.stream().allMatch(analysisPlanConfigBean -> CollectionUtils.isEmpty(analysisPlanConfigBean.getTriggers()));
        // If no incoming bean has triggers, there is nothing to compare, and the full-table query
        // below is skipped.
        if (emptyTrigger) {
            return;
        }
        List<AnalysisPlanConfigEntity> analysisPlanConfigEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
            AnalysisPlanConfigDAO contextDAO = context.getDAO(AnalysisPlanConfigDAO.class);
            return contextDAO.find(new QueryConditionImpl());
        });
        List<String> allId = analysisPlanConfigEntities.stream().map(AnalysisPlanConfigEntity::getId).collect(Collectors.toList());
        // Parses each stored plan's JSON trigger column and flattens every plan's triggers into
        // one list of query strings. Example: plans with [a,b] and [c] give [a,b,c].
        List<String> allTriggers = analysisPlanConfigEntities.stream()
                .flatMap(analysisPlanConfigEntity ->
                        ConversationMapper.readList(analysisPlanConfigEntity.getTriggers(),
                                new TypeReference<List<QuerySentence>>() {
                                }).stream())
                .map(QuerySentence::getQuery).collect(Collectors.toList());
        for (AnalysisPlanConfigBean analysisPlanConfigBean :
                analysisPlanConfigBeans) {
            for (QuerySentence trigger : analysisPlanConfigBean.getTriggers()) {
                // Example: stored ids {p1}, stored triggers [sales]. Bean p1 with trigger sales
                // passes, because p1 exists. A new bean p2 with trigger sales throws.
                if (!allId.contains(analysisPlanConfigBean.getConfigId()) && allTriggers.contains(trigger.getQuery())) {
                    throw new AnalysisPlanTriggerDuplicateException(trigger.getQuery());
                }
            }
        }
    }

    @Override
    public List<AnalysisPlanConfigBean> findAll() {
        List<AnalysisPlanConfigEntity> analysisPlanConfigEntities;
        List<AnalysisPlanChartConfigEntity> analysisPlanChartConfigEntities;
        try {
            // Plan rows and chart rows are read in two separate query actions, then matched in
            // memory.
            analysisPlanConfigEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                AnalysisPlanConfigDAO contextDAO = context.getDAO(AnalysisPlanConfigDAO.class);
                return contextDAO.find(new QueryConditionImpl());
            });
            analysisPlanChartConfigEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(daoContext -> {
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
            // Scans the whole chart list once per plan; chart rows whose configId matches no plan
            // are never used.
            List<AnalysisPlanChartConfigEntity> planChartConfigEntities = analysisPlanChartConfigEntities.stream()
                    .filter(entity -> configId.equals(entity.getConfigId()))
                    .collect(Collectors.toList());
            AnalysisPlanConfigBean analysisPlanConfigBean = getAnalysisPlanConfigBean(configId, planChartConfigEntities, analysisPlanConfigEntity);
            analysisPlanConfigBeanList.add(analysisPlanConfigBean);
        }
        return analysisPlanConfigBeanList;
    }

    @Override
    public List<String> findAllPlanNames() {
        // Unlike the other methods, the failure here is rethrown without being logged.
        List<AnalysisPlanConfigEntity> analysisPlanConfigEntities = null;
        try {
            analysisPlanConfigEntities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                AnalysisPlanConfigDAO contextDAO = context.getDAO(AnalysisPlanConfigDAO.class);
                return contextDAO.find(new QueryConditionImpl());
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // One title per stored plan row, in the order the DAO returned them; duplicate titles are
        // kept.
        return analysisPlanConfigEntities.stream().map(AnalysisPlanConfigEntity::getTitle).collect(Collectors.toList());
    }

    @NotNull
    private AnalysisPlanConfigBean getAnalysisPlanConfigBean(String configId, List<AnalysisPlanChartConfigEntity> configEntities, AnalysisPlanConfigEntity analysisPlanConfigEntity) {
        AnalysisPlanConfigBean analysisPlanConfigBean = new AnalysisPlanConfigBean();
        analysisPlanConfigBean.setConfigId(configId);
        // A plan without chart configs means the stored data is inconsistent
        assert CollectionUtils.isNotEmpty(configEntities);
        String fieldId = analysisPlanConfigEntity.getFieldId();
        // If the constructor finds nothing for fieldId, an exceptional field built from that id is
        // used instead, so the bean always has a field.
        Optional<TableFieldInfo> tableFieldInfo = subjectConstructor.constructFieldInfoFromIndexId(fieldId);
        TableFieldInfo fieldInfo = tableFieldInfo.orElseGet(() -> TableFieldInfo.getExceptionalField(fieldId));
        analysisPlanConfigBean.setField(fieldInfo);
        analysisPlanConfigBean.setTitle(analysisPlanConfigBean.getTitle());
        // Triggers are stored as a JSON string, parse them into a QuerySentence list
        analysisPlanConfigBean.setTriggers(ConversationMapper.readList(analysisPlanConfigEntity.getTriggers(), new TypeReference<List<QuerySentence>>() {
        }));
        analysisPlanConfigBean.setTitle(analysisPlanConfigEntity.getTitle());
        analysisPlanConfigBean.setConclusionTitle(analysisPlanConfigEntity.getConclusionTitle());
        analysisPlanConfigBean.setConclusionContent(
                getNullableQuerySentence(analysisPlanConfigEntity.getConclusionContent()));
        List<AnalysisPlanChartConfigBean> charConfigs = new ArrayList<>();
        configEntities.forEach(entity -> {
            // A null index would make Comparator.comparing throw; -1 puts charts with no index
            // before all indexed ones.
            if (entity.getIndex() == null) {
                entity.setIndex(-1);
            }
        });
        // Example: indexes 2, null, 0 become 2, -1, 0 and sort to -1, 0, 2, the order of the
        // returned chart configs.
        configEntities = configEntities.stream()
                .sorted(Comparator.comparing(AnalysisPlanChartConfigEntity::getIndex))
                .collect(Collectors.toList());
        for (AnalysisPlanChartConfigEntity configEntity : configEntities) {
            // Query, description and conclusion are stored as JSON and parsed one by one; a null
            // column gives a null QuerySentence.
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

    @Nullable
    private static QuerySentence getNullableQuerySentence(String configEntity) {
        return configEntity == null ? null : ConversationMapper.read(configEntity, QuerySentence.class);
    }

    @Override
    public void delete(String configId) {
        // Same lock as save, so a delete cannot run between the remove and re-add steps of a save.
        synchronized (this) {
            try {
                ConversationDBAccessorManager.getDbAccessor().runDMLAction(daoContext -> {
                    AnalysisPlanConfigDAO contextDAO = daoContext.getDAO(AnalysisPlanConfigDAO.class);
                    // Delete by configId
                    QueryConditionImpl queryCondition = new QueryConditionImpl();
                    queryCondition.addRestriction(new EqRestriction("id", configId));
                    // The plan row and all chart rows for configId are removed in the same DML
                    // action; an unknown configId removes nothing and does not fail.
                    contextDAO.remove(queryCondition);

                    AnalysisPlanChartConfigDAO chartConfigDAO = daoContext.getDAO(AnalysisPlanChartConfigDAO.class);
                    chartConfigDAO.remove(new QueryConditionImpl()
                            .addRestriction(new EqRestriction("configId", configId)));
                    return null;
                });
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("delete analysis plan config error: ", e);
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public Optional<AnalysisPlanConfigBean> findById(String configId) {
        try {
            // Both lookups share one query action; chart rows are fetched even when the plan row
            // turns out to be missing.
            AnalysisPlanConfigBean analysisPlanConfigBean = ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                AnalysisPlanConfigDAO contextDAO = context.getDAO(AnalysisPlanConfigDAO.class);
                AnalysisPlanConfigEntity configEntity = contextDAO.findOne(new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", configId)));

                AnalysisPlanChartConfigDAO chartConfigDAO = context.getDAO(AnalysisPlanChartConfigDAO.class);
                List<AnalysisPlanChartConfigEntity> configEntities = chartConfigDAO.find(new QueryConditionImpl()
                        .addRestriction(new EqRestriction("configId", configId)));
                if (configEntity != null) {
                    return getAnalysisPlanConfigBean(configId, configEntities, configEntity);
                }
                return null;
            });
            // A missing plan row gives null from the action, which becomes Optional.empty.
            return Optional.ofNullable(analysisPlanConfigBean);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("find analysis plan config by id error: ", e);
            throw new RuntimeException(e);
        }
    }
}
