/*
 * Keeps a single subject schema, stored and preloaded into the AI connector under one fixed
 * subject id, that holds one model per metric set node. The public entry points for preload, full
 * refresh, update and removal each run under one named lock. Each builds models for the metric
 * sets involved with an admin authority and merges them by model id with the persisted schema. The
 * result then takes one path: persist, preload into the AI connector, then invalidate the cache.
 * When no model remains, the subject is deleted from the connector, from persistence and from the
 * cache instead. Update and removal change the persisted schema in place, and rebuild from the
 * repository's metric set nodes when nothing is persisted.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.ai.base.schema.SubjectLoadBean;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.ai.base.schema.TableSchemaBean;
import com.solberix.plugin.conversation.connector.AIConnector;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.MetricSetCondition;
import com.solberix.plugin.conversation.dto.DimensionEnumAliasesDTO;
import com.solberix.plugin.conversation.dto.TableAliasesDTO;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.service.ConversationConfigService;
import com.solberix.plugin.conversation.service.ConversationInvalidateCacheService;
import com.solberix.plugin.conversation.util.LockUtil;
import com.solberix.plugin.conversation.util.UserAuthorityUtil;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.repository.DataCenterNodeRepo;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset.MetricSetTempSubjectService.MetricSetRef;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Collaborators are fetched once in the constructor and held for the instance's lifetime.
 */
@AutoBind
@Conditional(MetricSetCondition.class)
public class MetricSetPreloadService {

    /**
     * Name of the lock taken around every public operation that changes the stable subject, so
     * their read-merge-write steps never interleave.
     */
    private static final String STABLE_SUBJECT_LOCK = "DORA_METRIC_SET_STABLE_SUBJECT";
    /**
     * The one subject id used for the persisted schema, the AI preload and the cache. The
     * normalize helpers also stamp it onto every schema before it is stored.
     */
    private static final String SUBJECT_ID_METRIC_SET = "DORA_METRIC_SET_SUBJECT_ID";

    private final AIConnector aiConnector;
    private final ConversationConfigService conversationConfigService;
    private final ConversationInvalidateCacheService invalidateCacheService;
    private final MetricSetSubjectSchemaBuilder metricSetSubjectSchemaBuilder;
    private final SchemaPersistence subjectSchemaPersistence;
    private final DataCenterNodeRepo dataCenterNodeRepo;

    public MetricSetPreloadService() {
        this.aiConnector = ConversationContext.getBean(AIConnector.class);
        this.conversationConfigService = ConversationContext.getBean(ConversationConfigService.class);
        this.invalidateCacheService = ConversationContext.getBean(ConversationInvalidateCacheService.class);
        this.metricSetSubjectSchemaBuilder = ConversationContext.getBean(MetricSetSubjectSchemaBuilder.class);
        // The schema persistence comes from the persistence manager rather than the context, and
        // is cast to SchemaPersistence so that get, persist and delete by subject id are
        // available.
        this.subjectSchemaPersistence = (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();
        this.dataCenterNodeRepo = ConversationContext.getBean(DataCenterNodeRepo.class);
    }

    /**
     * Nodes that are null or have a blank source id are dropped first. If none remain, nothing is
     * locked or loaded.
     */
    public void preloadMetricSetNodes(List<DataCenterNodeBean> nodes, UserAuthority userAuthority) {
        List<MetricSetRef> metricSetRefs = toMetricSetRefs(nodes);
        if (CollectionUtils.isEmpty(metricSetRefs)) {
            return;
        }
        preloadMetricSets(metricSetRefs, userAuthority);
    }

    /**
     * The authority argument is not passed on. Preload always builds with the admin authority
     * created inside the locked section.
     */
    public void preloadMetricSets(List<MetricSetRef> metricSetRefs, UserAuthority userAuthority) {
        if (CollectionUtils.isEmpty(metricSetRefs)) {
            return;
        }
        withStableSubjectLock(() -> preloadMetricSetsInternal(metricSetRefs));
    }

    /**
     * Merges with the persisted schema with no retained-id filter, so models already stored are
     * kept and only models with the same id are replaced. For example, persisted {A, B} plus built
     * {B', C} gives {A, B', C}.
     */
    private void preloadMetricSetsInternal(List<MetricSetRef> metricSetRefs) {
        try {
            UserAuthority preloadAuthority = UserAuthorityUtil.constructAdminAuthority();
            SubjectSchemaBean currentStableSchema =
                    metricSetSubjectSchemaBuilder.buildAvailableStableSubjectSchema(metricSetRefs, preloadAuthority);
            SubjectSchemaBean mergedStableSchema = mergeWithPersistedStableSchema(currentStableSchema);
            // An empty merge can only happen when nothing is persisted and nothing could be built.
            // In that case nothing is stored, and the existing subject stays untouched.
            if (CollectionUtils.isEmpty(mergedStableSchema.getModels())) {
                FineLoggerFactory.getLogger().error(
                        "[MetricSetPreloadService] No MetricSet model is available for preload, metricSetIds={}",
                        toMetricSetIds(metricSetRefs));
                return;
            }
            preloadStableSchema(mergedStableSchema);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[MetricSetPreloadService] Preload metric sets failed, metricSetIds={}",
                    metricSetRefs.stream().map(MetricSetRef::getMetricSetId).collect(java.util.stream.Collectors.toList()), e);
            throw new RuntimeException("Failed to preload metric sets", e);
        }
    }

    /**
     * Rebuilds from every METRIC_SET node in the repository, not from a caller's list.
     */
    public void refreshAllMetricSets() {
        withStableSubjectLock(this::refreshAllMetricSetsInternal);
    }

    private void refreshAllMetricSetsInternal() {
        List<DataCenterNodeBean> metricSetNodes = dataCenterNodeRepo.getByType(NodeType.METRIC_SET);
        List<MetricSetRef> metricSetRefs = toMetricSetRefs(metricSetNodes);
        // With no usable node left, the whole stable subject is removed, even if it was never
        // created.
        if (CollectionUtils.isEmpty(metricSetRefs)) {
            deleteStableSubject();
            FineLoggerFactory.getLogger().info(
                    "[MetricSetPreloadService] No metric sets to refresh, stable subject deleted");
            return;
        }

        try {
            UserAuthority preloadAuthority = UserAuthorityUtil.constructAdminAuthority();
            SubjectSchemaBean loadedSchema = metricSetSubjectSchemaBuilder
                    .buildAvailableStableSubjectSchema(metricSetRefs, preloadAuthority);
            // Passing every requested id as the retained set drops persisted models whose metric
            // set no longer exists. A model that exists but failed to build this time is kept from
            // persistence.
            SubjectSchemaBean stableSchema = mergeWithPersistedStableSchema(loadedSchema, toMetricSetIds(metricSetRefs));
            if (CollectionUtils.isEmpty(stableSchema.getModels())) {
                // If something was persisted but nothing survives the merge, the stale subject is
                // deleted. If nothing was persisted, the error is only logged.
                if (subjectSchemaPersistence.get(SUBJECT_ID_METRIC_SET).isPresent()) {
                    deleteStableSubject();
                    FineLoggerFactory.getLogger().info(
                            "[MetricSetPreloadService] No current MetricSet model remains, stable subject deleted");
                    return;
                }
                FineLoggerFactory.getLogger().error(
                        "[MetricSetPreloadService] No MetricSet model is available for refresh, metricSetIds={}",
                        toMetricSetIds(metricSetRefs));
                return;
            }
            preloadStableSchema(stableSchema);
            // The counts come from set sizes. For example, 5 requested, 3 built and 4 in the
            // merged schema log retained 4-3=1 and skipped 5-3=2.
            int loadedCount = loadedSchema.getModels().size();
            FineLoggerFactory.getLogger().info(
                    "[MetricSetPreloadService] Refresh all metric sets successful, requestedCount={}, loadedCount={}, "
                            + "retainedCount={}, skippedCount={}",
                    metricSetRefs.size(),
                    loadedCount,
                    stableSchema.getModels().size() - loadedCount,
                    metricSetRefs.size() - loadedCount);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[MetricSetPreloadService] Refresh all metric sets failed, metricSetIds={}",
                    metricSetRefs.stream().map(MetricSetRef::getMetricSetId).collect(java.util.stream.Collectors.toList()), e);
            throw new RuntimeException("Failed to refresh all metric sets", e);
        }
    }

    /**
     * Blank ids are filtered again here. An empty result makes removeMetricSets return before
     * taking the lock.
     */
    public void removeMetricSetNodes(List<DataCenterNodeBean> nodes, UserAuthority userAuthority) {
        Set<String> metricSetIds = toMetricSetRefs(nodes).stream()
                .map(MetricSetRef::getMetricSetId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        removeMetricSets(metricSetIds);
    }

    /**
     * Only ids of metric sets that are still METRIC_SET nodes in the repository are rebuilt. Any
     * other id in the set is ignored.
     */
    public void updateMetricSets(Set<String> metricSetIds) {
        if (CollectionUtils.isEmpty(metricSetIds)) {
            return;
        }
        withStableSubjectLock(() -> updateMetricSetsInternal(metricSetIds));
    }

    private void updateMetricSetsInternal(Set<String> metricSetIds) {
        // With no persisted schema there is nothing to patch, so the full refresh runs instead. It
        // calls the internal variant because this code already holds the lock.
        if (!subjectSchemaPersistence.get(SUBJECT_ID_METRIC_SET).isPresent()) {
            FineLoggerFactory.getLogger().info(
                    "[MetricSetPreloadService] Stable schema is absent, fallback to full refresh for update, metricSetIds={}",
                    metricSetIds);
            refreshAllMetricSetsInternal();
            return;
        }

        // Matching is by node source id, the same value the rest of the class compares with model
        // ids.
        List<DataCenterNodeBean> affectedNodes = dataCenterNodeRepo.getByType(NodeType.METRIC_SET).stream()
                .filter(node -> node != null && metricSetIds.contains(node.getSourceId()))
                .collect(Collectors.toList());
        List<MetricSetRef> affectedRefs = toMetricSetRefs(affectedNodes);
        if (CollectionUtils.isEmpty(affectedRefs)) {
            FineLoggerFactory.getLogger().info(
                    "[MetricSetPreloadService] Ignore updates for unselected metric sets, metricSetIds={}",
                    metricSetIds);
            return;
        }

        try {
            UserAuthority preloadAuthority = UserAuthorityUtil.constructAdminAuthority();
            SubjectSchemaBean changedSchema = metricSetSubjectSchemaBuilder
                    .buildAvailableStableSubjectSchema(affectedRefs, preloadAuthority);
            // The merge uses no retained-id filter, so every persisted model for another metric
            // set is kept. A changed metric set whose model could not be built keeps its old
            // persisted model.
            SubjectSchemaBean mergedSchema = mergeWithPersistedStableSchema(changedSchema);
            preloadStableSchema(mergedSchema);
            FineLoggerFactory.getLogger().info(
                    "[MetricSetPreloadService] Updated metric set models, metricSetIds={}",
                    metricSetIds);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[MetricSetPreloadService] Update metric set models failed, metricSetIds={}",
                    metricSetIds, e);
            throw new RuntimeException("Failed to update metric set models: " + metricSetIds, e);
        }
    }

    /**
     * Like the other public mutators, this does nothing for an empty set and otherwise runs under
     * the stable subject lock.
     */
    public void removeMetricSets(Set<String> metricSetIds) {
        if (CollectionUtils.isEmpty(metricSetIds)) {
            return;
        }
        withStableSubjectLock(() -> removeMetricSetsInternal(metricSetIds));
    }

    private void removeMetricSetsInternal(Set<String> metricSetIds) {
        // A persisted schema is patched by dropping models. Without one, the subject is rebuilt
        // from the remaining repository nodes.
        SubjectSchemaBean stableSchema = subjectSchemaPersistence.get(SUBJECT_ID_METRIC_SET).orElse(null);
        if (stableSchema != null) {
            removeMetricSetModels(stableSchema, metricSetIds);
            return;
        }
        rebuildWithoutMetricSets(metricSetIds);
    }

    /**
     * There is no persisted schema to merge with on this path, so the rebuilt schema is stored as
     * it is.
     */
    private void rebuildWithoutMetricSets(Set<String> excludedMetricSetIds) {
        List<DataCenterNodeBean> remainingNodes = dataCenterNodeRepo.getByType(NodeType.METRIC_SET).stream()
                .filter(node -> node != null && !excludedMetricSetIds.contains(node.getSourceId()))
                .collect(Collectors.toList());
        List<MetricSetRef> remainingRefs = toMetricSetRefs(remainingNodes);
        if (CollectionUtils.isEmpty(remainingRefs)) {
            deleteStableSubject();
            return;
        }

        try {
            SubjectSchemaBean rebuiltSchema = metricSetSubjectSchemaBuilder.buildAvailableStableSubjectSchema(
                    remainingRefs,
                    UserAuthorityUtil.constructAdminAuthority());
            // When nothing could be built, only an error is logged. No subject is deleted, because
            // none is persisted on this path.
            if (CollectionUtils.isEmpty(rebuiltSchema.getModels())) {
                FineLoggerFactory.getLogger().error(
                        "[MetricSetPreloadService] No remaining MetricSet model is available for rebuild, metricSetIds={}",
                        toMetricSetIds(remainingRefs));
                return;
            }
            preloadStableSchema(rebuiltSchema);
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "[MetricSetPreloadService] Rebuild after metric set removal failed, excludedMetricSetIds={}",
                    excludedMetricSetIds, e);
            throw new RuntimeException("Failed to rebuild stable schema after metric set removal: "
                    + excludedMetricSetIds, e);
        }
    }

    /**
     * Works on a clone of the persisted schema. The models kept are those whose model id is not
     * among the ids being removed, and null models are dropped.
     */
    private void removeMetricSetModels(SubjectSchemaBean stableSchema, Set<String> metricSetIds) {
        SubjectSchemaBean updatedSchema = stableSchema.clone();
        List<SubjectModelSchemaBean> remainingModels = updatedSchema.getModels() == null
                ? Collections.emptyList()
                : updatedSchema.getModels().stream()
                        .filter(model -> model != null && !metricSetIds.contains(model.getModelId()))
                        .collect(Collectors.toList());
        // Removing the last model deletes the whole subject rather than storing a schema with no
        // models.
        if (CollectionUtils.isEmpty(remainingModels)) {
            deleteStableSubject();
            FineLoggerFactory.getLogger().info(
                    "[MetricSetPreloadService] Removed final metric set models and deleted stable subject, metricSetIds={}",
                    metricSetIds);
            return;
        }

        updatedSchema.setModels(remainingModels);
        // The same normalization also runs inside preloadStableSchema. The extra call here is
        // redundant but harmless.
        normalizeStableSchema(updatedSchema);
        preloadStableSchema(updatedSchema);
        FineLoggerFactory.getLogger().info(
                "[MetricSetPreloadService] Removed metric set models, metricSetIds={}",
                metricSetIds);
    }

    /**
     * Shorthand that keeps every persisted model. Only models with a matching id are replaced.
     */
    private SubjectSchemaBean mergeWithPersistedStableSchema(SubjectSchemaBean currentStableSchema) {
        return mergeWithPersistedStableSchema(currentStableSchema, null);
    }

    private SubjectSchemaBean mergeWithPersistedStableSchema(SubjectSchemaBean currentStableSchema,
            Set<String> retainedMetricSetIds) {
        SubjectSchemaBean persistedStableSchema = subjectSchemaPersistence.get(SUBJECT_ID_METRIC_SET).orElse(null);
        return mergeStableSchemas(persistedStableSchema, currentStableSchema, retainedMetricSetIds);
    }

    /**
     * Package-private and static so the merge can be exercised without the service's
     * collaborators.
     */
    static SubjectSchemaBean mergeStableSchemas(SubjectSchemaBean persistedStableSchema,
            SubjectSchemaBean currentStableSchema,
            Set<String> retainedMetricSetIds) {
        // The persisted schema, when present, supplies every schema-level property except the
        // model list. Otherwise the freshly built schema is used as the base.
        SubjectSchemaBean mergedStableSchema = persistedStableSchema == null
                ? currentStableSchema.clone()
                : persistedStableSchema.clone();
        normalizeStableSchema(mergedStableSchema);

        // The LinkedHashMap keeps persisted models in their original order. A current model with
        // an existing id overwrites that entry in place, and a new id is appended. For example,
        // persisted [A, B, C] with current [B', D] and retained {A, B, D} gives [A, B', D].
        Map<String, SubjectModelSchemaBean> modelMap = new LinkedHashMap<>();
        if (CollectionUtils.isNotEmpty(mergedStableSchema.getModels())) {
            for (SubjectModelSchemaBean model : mergedStableSchema.getModels()) {
                if (model != null
                        && StringUtils.isNotBlank(model.getModelId())
                        && (retainedMetricSetIds == null || retainedMetricSetIds.contains(model.getModelId()))) {
                    normalizeStableModel(model);
                    modelMap.put(model.getModelId(), model);
                }
            }
        }
        // Current models are never filtered by the retained set. Only null models and blank ids
        // are skipped.
        if (CollectionUtils.isNotEmpty(currentStableSchema.getModels())) {
            for (SubjectModelSchemaBean model : currentStableSchema.getModels()) {
                if (model != null && StringUtils.isNotBlank(model.getModelId())) {
                    normalizeStableModel(model);
                    modelMap.put(model.getModelId(), model);
                }
            }
        }
        mergedStableSchema.setModels(new ArrayList<>(modelMap.values()));
        return mergedStableSchema;
    }

    /**
     * Skips null refs and blank ids. Used only for log messages and for the retained set in a full
     * refresh.
     */
    private Set<String> toMetricSetIds(List<MetricSetRef> metricSetRefs) {
        return metricSetRefs.stream()
                .filter(ref -> ref != null && StringUtils.isNotBlank(ref.getMetricSetId()))
                .map(MetricSetRef::getMetricSetId)
                .collect(java.util.stream.Collectors.toSet());
    }

    /**
     * Order matters here. The full schema, including attribution fields, is persisted first. The
     * AI copy and its aliases are derived next, the connector is preloaded, and the cache is
     * invalidated last so that readers reload only after both stores are updated.
     */
    private void preloadStableSchema(SubjectSchemaBean stableSchema) {
        normalizeStableSchema(stableSchema);
        subjectSchemaPersistence.persist(stableSchema, SUBJECT_ID_METRIC_SET);

        // 归因字段不参与 AI 稳定层预加载。
        SubjectSchemaBean aiSchema = generateNonAttributionRelatedFieldSchema(stableSchema);
        // Aliases are computed from the reduced AI schema, so they cover only the fields the
        // connector will see.
        List<TableAliasesDTO> tableAliases = conversationConfigService
                .getTableAliasesWithoutName(SUBJECT_ID_METRIC_SET, aiSchema);

        SubjectLoadBean subjectLoadBean = new SubjectLoadBean();
        subjectLoadBean.setSubjectSchemaBean(aiSchema);
        subjectLoadBean.setTableAliasesDTOList(tableAliases);
        subjectLoadBean.setCustomWordsAliasesDTOList(Collections.emptyList());
        // The only dimension enum aliases sent are those flattened from the table aliases. Custom
        // words, params, fuzzy and case-sensitive maps are sent empty.
        subjectLoadBean.setDimensionEnumAliasesDTOList(flattenDimensionEnumAliases(tableAliases));
        subjectLoadBean.setParamDTOList(Collections.emptyList());
        subjectLoadBean.setFieldFuzzyMap(Collections.emptyMap());
        subjectLoadBean.setCaseSensitiveFieldMap(Collections.emptyMap());

        aiConnector.preLoad(Collections.singletonList(subjectLoadBean), conversationConfigService.getGlobalCustomerWordsAliases());
        invalidateCacheService.invalidateCache(SUBJECT_ID_METRIC_SET);
    }

    /**
     * Concatenates each table alias's dimension enum aliases in table order. Null entries and
     * tables without enum aliases contribute nothing, and null or empty input gives an empty list.
     */
    private List<DimensionEnumAliasesDTO> flattenDimensionEnumAliases(List<TableAliasesDTO> tableAliases) {
        if (CollectionUtils.isEmpty(tableAliases)) {
            return Collections.emptyList();
        }
        return tableAliases.stream()
                .filter(alias -> alias != null && CollectionUtils.isNotEmpty(alias.getDimensionEnumAliases()))
                .flatMap(alias -> alias.getDimensionEnumAliases().stream())
                .collect(Collectors.toList());
    }

    /**
     * Filters fields on a clone of the schema. Null fields are dropped along with those whose
     * field symbols mark them as coming from attribution config. Models and tables with no tables
     * or fields are left as they are.
     */
    private SubjectSchemaBean generateNonAttributionRelatedFieldSchema(SubjectSchemaBean subjectSchemaBean) {
        SubjectSchemaBean schema = subjectSchemaBean.clone();
        if (CollectionUtils.isEmpty(schema.getModels())) {
            return schema;
        }
        for (SubjectModelSchemaBean model : schema.getModels()) {
            if (model == null || CollectionUtils.isEmpty(model.getTables())) {
                continue;
            }
            for (TableSchemaBean table : model.getTables()) {
                if (table == null || CollectionUtils.isEmpty(table.getFields())) {
                    continue;
                }
                table.setFields(table.getFields().stream()
                        .filter(field -> field != null && !field.getFieldSymbols().getFromAttributionConfig())
                        .collect(Collectors.toList()));
            }
        }
        return schema;
    }

    /**
     * Forces the fixed subject id and name onto any schema before merge or storage, so a schema
     * built elsewhere always lands under this subject.
     */
    private static void normalizeStableSchema(SubjectSchemaBean schema) {
        schema.setSubjectId(SUBJECT_ID_METRIC_SET);
        schema.setSubjectName("Dora Metric Set");
        if (CollectionUtils.isNotEmpty(schema.getModels())) {
            schema.getModels().forEach(MetricSetPreloadService::normalizeStableModel);
        }
    }

    /**
     * Marks the model for id transfer, using its own model id as the transfer id.
     */
    private static void normalizeStableModel(SubjectModelSchemaBean model) {
        model.setModelIdTransferRequired(true);
        model.setTransferModelId(model.getModelId());
    }

    /**
     * Clears the subject in the same order as preloadStableSchema writes it: AI connector, then
     * persistence, then cache.
     */
    private void deleteStableSubject() {
        aiConnector.deletePreloadedSubjects(Collections.singletonList(SUBJECT_ID_METRIC_SET));
        subjectSchemaPersistence.delete(SUBJECT_ID_METRIC_SET);
        invalidateCacheService.invalidateCache(SUBJECT_ID_METRIC_SET);
    }

    /**
     * Unlocking in finally releases the lock even when the operation throws the wrapped
     * RuntimeException.
     */
    private void withStableSubjectLock(Runnable operation) {
        LockUtil.lock(STABLE_SUBJECT_LOCK);
        try {
            operation.run();
        } finally {
            LockUtil.unlock(STABLE_SUBJECT_LOCK);
        }
    }

    /**
     * Each ref is built from the node's id, source id and name. Null nodes and nodes with a blank
     * source id are skipped, and null or empty input gives an empty list.
     */
    private List<MetricSetRef> toMetricSetRefs(List<DataCenterNodeBean> nodes) {
        if (CollectionUtils.isEmpty(nodes)) {
            return Collections.emptyList();
        }
        return nodes.stream()
                .filter(node -> node != null && StringUtils.isNotBlank(node.getSourceId()))
                .map(node -> new MetricSetRef(node.getId(), node.getSourceId(), node.getNodeName()))
                .collect(Collectors.toList());
    }
}
