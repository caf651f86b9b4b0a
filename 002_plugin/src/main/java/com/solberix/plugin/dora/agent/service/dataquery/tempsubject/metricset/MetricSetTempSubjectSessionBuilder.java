/*
 * Produces the conversation session info for a temporary subject built from one or more metric
 * sets, as overrides of the hooks of DoraTempSubjectSessionBuilder. createTempSubjectContext hands
 * the session, user and metric-set references to MetricSetTempSubjectService.
 * loadTempSubjectSchemas obtains a stable schema, rewrites it into a runtime schema for the temp
 * subject, filters it by user authority and caches the result and its estimated size in two maps
 * keyed by temp subject id. buildTempSubjectInfo reads those maps, so it must run after
 * loadTempSubjectSchemas for the same context or it throws IllegalStateException.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.dashboard.api.bean.report.FineReportPool;
import com.solberix.plugin.ai.base.schema.SubjectModelSchemaBean;
import com.solberix.plugin.ai.base.schema.SubjectSchemaBean;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.dto.PreLoadFieldConfigDTO;
import com.solberix.plugin.conversation.persist.ConversationPersistenceManager;
import com.solberix.plugin.conversation.persist.SchemaPersistence;
import com.solberix.plugin.conversation.service.ConversationSubjectService;
import com.solberix.plugin.conversation.session.ConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.session.FineConversationSubjectSessionInfo;
import com.solberix.plugin.conversation.util.BIAdaptUtils;
import com.solberix.plugin.conversation.util.ConversationMemoryEstimator;
import com.solberix.plugin.dora.agent.service.dataquery.DoraTempSubjectContext;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectSessionBuilder;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class MetricSetTempSubjectSessionBuilder
        extends DoraTempSubjectSessionBuilder<MetricSetTempSubjectModelMapping> {

    private final ConversationSubjectService conversationSubjectService =
            ConversationContext.getBean(ConversationSubjectService.class);
    private final MetricSetSubjectSchemaBuilder metricSetSubjectSchemaBuilder =
            ConversationContext.getBean(MetricSetSubjectSchemaBuilder.class);
    private final MetricSetSessionAISchemaLoader sessionAISchemaLoader =
            ConversationContext.getBean(MetricSetSessionAISchemaLoader.class);
    private final MetricSetFieldConfigStore fieldConfigStore =
            ConversationContext.getBean(MetricSetFieldConfigStore.class);
    /**
     * The schema store holds a shared stable metric-set schema under the fixed key
     * "DORA_METRIC_SET_SUBJECT_ID", read in loadStableMetricSetSchema.
     */
    private final SchemaPersistence subjectSchemaPersistence =
            (SchemaPersistence) ConversationPersistenceManager.SCHEMA.getPersistence();
    private final MetricSetTempSubjectService tempSubjectService;
    private final List<MetricSetTempSubjectService.MetricSetRef> metricSetRefs;

    /**
     * Per-builder cache of authority-filtered runtime schemas, keyed by temp subject id; written
     * by loadTempSubjectSchemas and required by buildTempSubjectInfo.
     */
    private final Map<String, SubjectSchemaBean> metricSubjectSchemaBeans = new HashMap<>();
    /**
     * Sizes are measured on the runtime schema before authority filtering, so they describe the
     * full schema rather than the user's filtered view.
     */
    private final Map<String, Long> metricSubjectMemorySizes = new HashMap<>();

    public MetricSetTempSubjectSessionBuilder(List<String> availableSubjectIds, @NotNull UserAuthority userAuthority,
                                              String sessionId, String userId,
                                              MetricSetTempSubjectService tempSubjectService,
                                              List<MetricSetTempSubjectService.MetricSetRef> metricSetRefs,
                                              DoraTempSubjectContext<MetricSetTempSubjectModelMapping> existingContext) {
        super(availableSubjectIds, userAuthority, sessionId, userId, tempSubjectService.getTempSubjectRegistry(),
                existingContext);
        this.tempSubjectService = tempSubjectService;
        // A null reference list becomes empty, so createTempSubjectContext never passes null to
        // the service.
        this.metricSetRefs = metricSetRefs == null ? Collections.emptyList() : metricSetRefs;
    }

    @Override
    protected DoraTempSubjectContext<MetricSetTempSubjectModelMapping> createTempSubjectContext() {
        return tempSubjectService.createTempSubjectContext(sessionId, userId, metricSetRefs,
                userAuthority
        );
    }

    @Override
    protected void loadTempSubjectSchemas(DoraTempSubjectContext<MetricSetTempSubjectModelMapping> context) {
        if (context == null) {
            return;
        }
        context.touch();
        SubjectSchemaBean stableSchemaBean;
        try {
            // When the session schema is already loaded, the schema is rebuilt directly; otherwise
            // the persisted shared schema is tried first and building is only the fallback.
            stableSchemaBean = context.isSessionSchemaLoaded()
                    ? metricSetSubjectSchemaBuilder.buildStableSubjectSchema(context, userAuthority)
                    : loadStableMetricSetSchema(context);
        } catch (Exception e) {
            // Checked failures from either path are rethrown unchecked with the temp subject id so
            // the failing subject can be identified.
            throw new RuntimeException("Failed to build metric set schema: " + context.getTempSubjectId(), e);
        }
        SubjectSchemaBean runtimeSchemaBean = toRuntimeMetricSetSchema(stableSchemaBean, context);
        long schemaMemorySize = ConversationMemoryEstimator.calculateObjectSize(runtimeSchemaBean);
        SubjectSchemaBean authorizedSchemaBean = BIAdaptUtils.filterAuthorizedFields(runtimeSchemaBean, userAuthority);
        // Reloading the same context overwrites both entries, keeping schema and size consistent
        // with each other.
        metricSubjectSchemaBeans.put(context.getTempSubjectId(), authorizedSchemaBean);
        metricSubjectMemorySizes.put(context.getTempSubjectId(), schemaMemorySize);
        // The AI schema is loaded into the chat session only on the already-loaded path, using the
        // authority-filtered schema so it carries only fields the user may see.
        if (context.isSessionSchemaLoaded()) {
            sessionAISchemaLoader.load(authorizedSchemaBean, aiChatSession.getChatSessionId());
        }
    }

    @Override
    protected ConversationSubjectSessionInfo buildTempSubjectInfo(
            DoraTempSubjectContext<MetricSetTempSubjectModelMapping> context) {
        SubjectSchemaBean metricSubjectSchemaBean = metricSubjectSchemaBeans.get(context.getTempSubjectId());
        if (metricSubjectSchemaBean == null) {
            throw new IllegalStateException("Metric set temp subject schema not loaded: " + context.getTempSubjectId());
        }
        // Overrides are matched against the filtered schema, so formats for fields the user cannot
        // see are left out.
        List<PreLoadFieldConfigDTO> preLoadFieldConfigDTOs = loadFieldConfigOverrides(context, metricSubjectSchemaBean);

        // The transfer model ids are the temp model ids set in toRuntimeMetricSetSchema, so the
        // report pool is requested against the temp models.
        FineReportPool reportPool = conversationSubjectService.getReportPool(context.getTempSubjectId(), userAuthority,
                Collections.emptyList(), metricSubjectSchemaBean.findAllTransferModelIds(), null);

        return new FineConversationSubjectSessionInfo(context.getTempSubjectId(),
                preLoadFieldConfigDTOs == null ? Collections.emptyList() : preLoadFieldConfigDTOs,
                metricSubjectSchemaBean, reportPool,
                metricSubjectMemorySizes.getOrDefault(context.getTempSubjectId(), 0L), null);
    }

    private List<PreLoadFieldConfigDTO> loadFieldConfigOverrides(
            DoraTempSubjectContext<MetricSetTempSubjectModelMapping> context, SubjectSchemaBean schema) {
        // Collects a composite table/field key for each field whose field data and field are
        // present; fields lacking either can never match an override.
        Set<String> availableFields = schema.findAllFieldDataBeans().stream()
                .filter(field -> field != null && field.getFieldData() != null && field.getFieldData().getField() != null)
                .map(field -> fieldKey(field.getTableId(), field.getFieldData().getField().getId()))
                .collect(Collectors.toSet());
        // Each metric set id is looked up once even when several mappings share it; an override is
        // kept only when it has a metric data format and its table/field pair exists in the
        // schema, for example an override for ("t1","f9") is dropped when the schema has only
        // ("t1","f1").
        return context.getModelMappings().stream()
                .map(MetricSetTempSubjectModelMapping::getMetricSetId)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .flatMap(metricSetId -> fieldConfigStore.getOverrides(metricSetId).stream())
                .filter(config -> config != null && config.getMetricDataFormat() != null)
                .filter(config -> availableFields.contains(fieldKey(config.getTableId(), config.getFieldId())))
                .collect(Collectors.toList());
    }

    private String fieldKey(String tableId, String fieldId) {
        // The NUL separator keeps pairs distinct that plain concatenation would merge: ("a","bc")
        // gives "a\0bc" and ("ab","c") gives "ab\0c".
        return tableId + "\0" + fieldId;
    }

    private SubjectSchemaBean loadStableMetricSetSchema(
            DoraTempSubjectContext<MetricSetTempSubjectModelMapping> context) throws Exception {
        List<String> metricSetIds = context.getModelMappings().stream()
                .map(MetricSetTempSubjectModelMapping::getMetricSetId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toList());
        // The persisted schema is shared across temp subjects, so it is narrowed to the requested
        // metric sets before use.
        Optional<SubjectSchemaBean> preloadedStableSchema =
                subjectSchemaPersistence.get("DORA_METRIC_SET_SUBJECT_ID");
        if (preloadedStableSchema.isPresent()) {
            SubjectSchemaBean selectedSchema = selectMetricSetModels(preloadedStableSchema.get(), metricSetIds);
            // The persisted schema is used only if every requested metric set is present with the
            // current table layout.
            if (containsAllMetricSetModels(selectedSchema, metricSetIds)) {
                return selectedSchema;
            }
            // Otherwise the metric sets are preloaded and the store is read once more; a second
            // miss does not trigger another preload.
            MetricSetPreloadService preloadService = ConversationContext.getBean(MetricSetPreloadService.class);
            preloadService.preloadMetricSets(tempSubjectService.getMetricSetRefs(context), userAuthority);
            Optional<SubjectSchemaBean> refreshedStableSchema =
                    subjectSchemaPersistence.get("DORA_METRIC_SET_SUBJECT_ID");
            if (refreshedStableSchema.isPresent()) {
                selectedSchema = selectMetricSetModels(refreshedStableSchema.get(), metricSetIds);
                if (containsAllMetricSetModels(selectedSchema, metricSetIds)) {
                    return selectedSchema;
                }
            }
        }
        // Reached when the store has no schema or still lacks a requested metric set after the
        // preload.
        return metricSetSubjectSchemaBuilder.buildStableSubjectSchema(context, userAuthority);
    }

    private SubjectSchemaBean selectMetricSetModels(SubjectSchemaBean stableSchemaBean, List<String> metricSetIds) {
        // Works on a clone and renames it to the shared subject id and name before narrowing the
        // models.
        SubjectSchemaBean selectedSchema = stableSchemaBean.clone();
        selectedSchema.setSubjectId("DORA_METRIC_SET_SUBJECT_ID");
        selectedSchema.setSubjectName("Dora Metric Set");
        // A null or empty model list is normalised to an empty list so callers can stream it.
        if (CollectionUtils.isEmpty(selectedSchema.getModels())) {
            selectedSchema.setModels(Collections.emptyList());
            return selectedSchema;
        }
        Set<String> metricSetIdSet = new HashSet<>(metricSetIds);
        // Keeps only non-null models whose id is a requested metric set id, in the persisted
        // order.
        selectedSchema.setModels(selectedSchema.getModels().stream()
                .filter(model -> model != null && metricSetIdSet.contains(model.getModelId()))
                .collect(Collectors.toList()));
        return selectedSchema;
    }

    private boolean containsAllMetricSetModels(SubjectSchemaBean stableSchemaBean, List<String> metricSetIds) {
        // An empty request returns false, so a context with no metric set ids always falls through
        // to building the schema.
        if (stableSchemaBean == null || CollectionUtils.isEmpty(metricSetIds)
                || CollectionUtils.isEmpty(stableSchemaBean.getModels())) {
            return false;
        }
        // Collectors.toMap throws IllegalStateException if two loaded models share a model id.
        Map<String, SubjectModelSchemaBean> loadedModels = stableSchemaBean.getModels().stream()
                .filter(model -> model != null && StringUtils.isNotBlank(model.getModelId()))
                .collect(Collectors.toMap(SubjectModelSchemaBean::getModelId, model -> model));
        // Requested ids are checked one by one; a single missing or outdated model makes the whole
        // schema unusable.
        return metricSetIds.stream().allMatch(metricSetId -> {
            SubjectModelSchemaBean model = loadedModels.get(metricSetId);
            return model != null && isCurrentMetricSetTableLayout(model);
        });
    }

    private boolean isCurrentMetricSetTableLayout(SubjectModelSchemaBean model) {
        // A model with no tables counts as current, since there is no table id to check.
        if (CollectionUtils.isEmpty(model.getTables())) {
            return true;
        }
        // For model "ms1" every table id must start with "ms1::"; a table id "ms1::sales" passes,
        // "sales" fails and so does a null table.
        String tableIdPrefix = model.getModelId() + "::";
        return model.getTables().stream()
                .allMatch(table -> table != null && StringUtils.startsWith(table.getTableId(), tableIdPrefix));
    }

    private SubjectSchemaBean toRuntimeMetricSetSchema(SubjectSchemaBean stableSchemaBean,
                                                       DoraTempSubjectContext<MetricSetTempSubjectModelMapping> context) {
        SubjectSchemaBean runtimeSchemaBean = stableSchemaBean.clone();
        runtimeSchemaBean.setSubjectId(context.getTempSubjectId());
        runtimeSchemaBean.setSubjectName(context.getTempSubjectName());
        // Collectors.toMap throws IllegalStateException if two mappings carry the same metric set
        // id.
        Map<String, MetricSetTempSubjectModelMapping> mappingByMetricSetId = context.getModelMappings().stream()
                .collect(Collectors.toMap(MetricSetTempSubjectModelMapping::getMetricSetId, mapping -> mapping));
        List<SubjectModelSchemaBean> runtimeModels = new ArrayList<>();
        // Models without a mapping for their id are dropped from the runtime schema.
        for (SubjectModelSchemaBean model : runtimeSchemaBean.getModels()) {
            MetricSetTempSubjectModelMapping mapping = mappingByMetricSetId.get(model.getModelId());
            if (mapping == null) {
                continue;
            }
            model.setModelId(mapping.getMetricSetId());
            // A blank metric set name keeps the schema's model name; for example a mapping name ""
            // leaves "Revenue" unchanged.
            model.setModelName(StringUtils.defaultIfBlank(mapping.getMetricSetName(), model.getModelName()));
            // Marks the model for id transfer so queries use the temp model id set next instead of
            // the metric set id.
            model.setModelIdTransferRequired(true);
            model.setTransferModelId(mapping.getTempModelId());
            runtimeModels.add(model);
        }
        runtimeSchemaBean.setModels(runtimeModels);
        return runtimeSchemaBean;
    }
}
