/*
 * Implements DataQuerySourceStrategy for metric-set datasources by backing them with a temporary
 * subject session from MetricSetTempSubjectService. prepare turns source descriptors into
 * MetricSetRefs, ensures one temp session for all of them, and returns one runtime context per
 * source in the same order. restoreRuntimeContext rebuilds a context from a temp-subject context
 * already stored for the session, user and source ref. Each context carries the temp subject ID,
 * an AI subject ID that falls back to the stable subject ID, the session, and, when a mapping
 * exists, a METRIC_SET DatasourceBean.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.metricset;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.Conditional;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.context.MetricSetCondition;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.config.MetricSetConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.dataquery.DataQueryRuntimeContext;
import com.solberix.plugin.dora.agent.service.dataquery.DataQuerySourceDescriptor;
import com.solberix.plugin.dora.agent.service.dataquery.DataQuerySourceResolveRequest;
import com.solberix.plugin.dora.agent.service.dataquery.DataQuerySourceStrategy;
import com.solberix.plugin.dora.agent.service.dataquery.DoraTempSubjectContext;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectSession;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * MetricSet source strategy for dataquery services.
 */
@AutoBind
@Conditional(MetricSetCondition.class)
public class MetricSetSourceStrategy implements DataQuerySourceStrategy {

    private final MetricSetTempSubjectService metricSetTempSubjectService;

    @Override
    public DatasourceType getDatasourceType() {
        return DatasourceType.METRIC_SET;
    }

    public MetricSetSourceStrategy() {
        // Resolves the temp-subject service from ConversationContext; the public constructor below
        // accepts it directly.
        this(ConversationContext.getBean(MetricSetTempSubjectService.class));
    }

    public MetricSetSourceStrategy(MetricSetTempSubjectService metricSetTempSubjectService) {
        this.metricSetTempSubjectService = metricSetTempSubjectService;
    }

    @Override
    public boolean supports(DataCenterNodeBean nodeBean) {
        // Matches by comparing the node type string with the METRIC_SET enum name; a null node
        // never matches.
        return nodeBean != null && StringUtils.equals(NodeType.METRIC_SET.name(), nodeBean.getNodeType());
    }

    @Override
    public Optional<DataQueryRuntimeContext> restoreRuntimeContext(DataQuerySourceResolveRequest request) {
        if (request == null) {
            return Optional.empty();
        }
        Optional<DoraTempSubjectContext<MetricSetTempSubjectModelMapping>> existingContext =
                metricSetTempSubjectService.findContext(request.getSessionId(),
                        request.getUserId(), request.getSourceRef());
        // No stored context for this session, user and ref yields empty rather than an error.
        if (!existingContext.isPresent()) {
            return Optional.empty();
        }
        DoraTempSubjectContext<MetricSetTempSubjectModelMapping> context = existingContext.get();
        // First tries to reattach a session for the stored temp subject ID. Only if that returns
        // empty is a session rebuilt from the metric-set refs kept in the context.
        DoraTempSubjectSession<MetricSetTempSubjectModelMapping> tempSession =
                metricSetTempSubjectService.ensureSessionWithSubjects(request.getSessionId(),
                        request.getUserId(), Collections.singletonList(context.getTempSubjectId()),
                        request.getUserAuthority())
                .orElseGet(() -> metricSetTempSubjectService.ensureSession(request.getSessionId(),
                        request.getUserId(), metricSetTempSubjectService.getMetricSetRefs(context),
                        request.getUserAuthority()));
        DoraTempSubjectContext<MetricSetTempSubjectModelMapping> tempContext = tempSession.getContext();
        Optional<MetricSetTempSubjectModelMapping> mapping = findMapping(tempContext, request.getSourceRef());
        // The ref may name a datasource mapping or the subject itself, either as the temp subject
        // ID or as the fixed subject constant. Only the subject case returns a context with null
        // datasource fields; anything else throws.
        if (!mapping.isPresent() && !isSubjectRef(tempContext, request.getSourceRef())) {
            throw new IllegalStateException("Metric set mapping not found for source ref: "
                    + request.getSourceRef());
        }
        return Optional.of(toContext(tempContext, tempSession, mapping.orElse(null)));
    }

    @Override
    public List<DataQueryRuntimeContext> prepare(List<DataQuerySourceDescriptor> sources, DataQuerySourceResolveRequest request) {
        if (CollectionUtils.isEmpty(sources)) {
            return Collections.emptyList();
        }
        // The mode is shared by all refs: one selected source makes every ref SESSION_LOADED;
        // otherwise every ref is GLOBAL_PRELOADED.
        boolean sessionLoaded = sources.stream().anyMatch(DataQuerySourceDescriptor::isSelected);
        MetricSetSubjectMode mode = sessionLoaded
                ? MetricSetSubjectMode.SESSION_LOADED : MetricSetSubjectMode.GLOBAL_PRELOADED;

        List<MetricSetTempSubjectService.MetricSetRef> metricSetRefs = sources.stream()
                .map(source -> new MetricSetTempSubjectService.MetricSetRef(
                        source.getDisplayId(),
                        source.getSourceId(),
                        source.getName(),
                        mode))
                .collect(Collectors.toList());
        
        if (CollectionUtils.isEmpty(metricSetRefs)) {
            return Collections.emptyList();
        }
        
        // All refs go into one ensureSession call, so every returned context shares the same temp
        // session and subject.
        DoraTempSubjectSession<MetricSetTempSubjectModelMapping> tempSession = metricSetTempSubjectService.ensureSession(
                request.getSessionId(), request.getUserId(), metricSetRefs, request.getUserAuthority());
        DoraTempSubjectContext<MetricSetTempSubjectModelMapping> tempContext = tempSession.getContext();

        return sources.stream()
                .map(source -> {
                    // Looks up by metric-set source ID first and then by display ID. If neither
                    // matches, it throws with both IDs in the message.
                    MetricSetTempSubjectModelMapping mapping = tempContext.findMapping(source.getSourceId())
                            .orElseGet(() -> tempContext.findMapping(source.getDisplayId())
                                    .orElseThrow(() -> new IllegalStateException(
                                            "Metric set mapping not found, datasourceId=" + source.getDisplayId()
                                                    + ", metricSetId=" + source.getSourceId())));
                    return toContext(tempContext, tempSession, mapping);
                })
                .collect(Collectors.toList());
    }

    @Override
    public DatasourceBean toDatasourceBean(DataCenterNodeBean nodeBean) {
        // Public mapping from a catalog node: the source ID becomes the metric-set ID, and the
        // node name serves as both datasource name and metric-set name, with the creator kept.
        MetricSetConfig metricSetConfig = MetricSetConfig.builder()
                .metricSetId(nodeBean.getSourceId())
                .metricSetName(nodeBean.getNodeName())
                .build();
        return DatasourceBean.builder()
                .id(nodeBean.getId())
                .name(nodeBean.getNodeName())
                .type(DatasourceType.METRIC_SET)
                .config(metricSetConfig)
                .createdBy(nodeBean.getCreatorId())
                .build();
    }

    private DataQueryRuntimeContext toContext(DoraTempSubjectContext<MetricSetTempSubjectModelMapping> tempContext,
                                              DoraTempSubjectSession<MetricSetTempSubjectModelMapping> tempSession,
                                              MetricSetTempSubjectModelMapping mapping) {
        // A null mapping, which happens only for subject refs during restore, leaves every
        // datasource-related field null.
        String datasourceId = mapping == null ? null : mapping.getDatasourceId();
        String metricSetId = mapping == null ? null : mapping.getMetricSetId();
        String metricSetName = mapping == null ? null : mapping.getMetricSetName();
        // The schema model ID is the metric-set ID itself.
        String schemaModelId = mapping == null ? null : mapping.getMetricSetId();

        // Every context is marked temporary. The AI subject ID falls back to the stable subject ID
        // when the AI subject ID is blank.
        return DataQueryRuntimeContext.builder()
                .datasourceId(datasourceId)
                .runtimeSubjectId(tempContext.getTempSubjectId())
                .aiSubjectId(StringUtils.defaultIfBlank(tempContext.getAiSubjectId(), tempContext.getStableSubjectId()))
                .session(tempSession.getSession())
                .datasourceBean(mapping == null ? null : toDatasourceBean(datasourceId, metricSetId, metricSetName))
                .schemaModelId(schemaModelId)
                .temporary(true)
                .build();
    }

    /**
     * Unlike the public overload, this one also uses the name as the description and sets no
     * creator.
     */
    private DatasourceBean toDatasourceBean(String datasourceId, String metricSetId, String metricSetName) {
        MetricSetConfig metricSetConfig = MetricSetConfig.builder()
                .metricSetId(metricSetId)
                .metricSetName(metricSetName)
                .build();
        return DatasourceBean.builder()
                .id(datasourceId)
                .name(metricSetName)
                .description(metricSetName)
                .type(DatasourceType.METRIC_SET)
                .config(metricSetConfig)
                .build();
    }

    private Optional<MetricSetTempSubjectModelMapping> findMapping(DoraTempSubjectContext<MetricSetTempSubjectModelMapping> context,
                                                                   String datasourceId) {
        // A null context or blank ref yields empty instead of a lookup.
        if (context == null || StringUtils.isBlank(datasourceId)) {
            return Optional.empty();
        }
        return context.findMapping(datasourceId);
    }

    private boolean isSubjectRef(DoraTempSubjectContext<MetricSetTempSubjectModelMapping> context, String sourceRef) {
        // True when the ref equals the temp subject ID or the fixed subject constant used by
        // MetricSetSessionAISchemaLoader.
        return context != null && (StringUtils.equals(sourceRef, context.getTempSubjectId())
                || StringUtils.equals(sourceRef, "DORA_METRIC_SET_SUBJECT_ID"));
    }
}
