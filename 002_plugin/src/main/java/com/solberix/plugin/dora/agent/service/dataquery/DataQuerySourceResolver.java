/*
 * Turns a single source reference, or a batch of chosen datasources, into DataQueryRuntimeContext
 * objects and hands the type-specific work to the registered DataQuerySourceStrategy beans. A
 * single reference is tried in turn as a restorable context, then as a data-center node, and
 * finally as a legacy subject id. A batch becomes descriptors, which are deduplicated, grouped by
 * type into each strategy's prepare call and put back in descriptor order. When temporary and
 * analysis-subject sources are mixed, they all get one shared session. The order of the strategies
 * list decides which strategy wins whenever several match.
 */
package com.solberix.plugin.dora.agent.service.dataquery;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.config.AnalysisSubjectConfig;
import com.solberix.plugin.dora.agent.bean.config.BiCatalogTableConfig;
import com.solberix.plugin.dora.agent.bean.config.MetricSetConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.dto.dataquery.SelectedDatasourceDTO;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

@AutoBind
public class DataQuerySourceResolver {

    /**
     * All three collaborators are fetched from ConversationContext once, when the resolver is
     * constructed.
     */
    private final DataCenterService dataCenterService = ConversationContext.getBean(DataCenterService.class);
    private final DataQuerySessionService sessionService = ConversationContext.getBean(DataQuerySessionService.class);
    /**
     * The order of this list is the precedence used by restore, supports matching and prepare
     * grouping.
     */
    private final List<DataQuerySourceStrategy> strategies = ConversationContext.getBeans(DataQuerySourceStrategy.class);

    public DataQueryRuntimeContext resolveRuntimeContext(String sourceRef,
                                                         String sessionId,
                                                         String userId,
                                                         UserAuthority userAuthority) {
        DataQuerySourceResolveRequest request = DataQuerySourceResolveRequest.builder()
                .sourceRef(sourceRef)
                .sessionId(sessionId)
                .userId(userId)
                .userAuthority(userAuthority)
                .build();

        // Restored context first, then a data-center node, finally treat the ref as a legacy subject id
        return restoreRuntimeContext(request)
                .orElseGet(() -> resolveDataCenterNodeContext(request)
                        .orElseGet(() -> buildLegacySubjectContext(sourceRef, request)));
    }

    /**
     * Asks each strategy in list order and returns the first present context; with no strategies
     * or no match the result is empty.
     */
    private Optional<DataQueryRuntimeContext> restoreRuntimeContext(DataQuerySourceResolveRequest request) {
        for (DataQuerySourceStrategy strategy : strategies) {
            Optional<DataQueryRuntimeContext> context = strategy.restoreRuntimeContext(request);
            if (context.isPresent()) {
                return context;
            }
        }
        return Optional.empty();
    }

    /**
     * When the node exists but no strategy supports its type, toDescriptor throws before prepare
     * is reached. The throw below covers a supported type whose strategy returned no context.
     */
    private Optional<DataQueryRuntimeContext> resolveDataCenterNodeContext(DataQuerySourceResolveRequest request) {
        DataCenterNodeBean nodeBean = dataCenterService.getById(request.getSourceRef());
        if (nodeBean != null) {
            DataQuerySourceDescriptor source = toDescriptor(nodeBean);
            List<DataQueryRuntimeContext> contexts = prepare(Collections.singletonList(source), request);
            if (CollectionUtils.isNotEmpty(contexts)) {
                return Optional.of(contexts.get(0));
            }
            throw new IllegalArgumentException("Unsupported data-query datasource type: " + nodeBean.getNodeType());
        }
        return Optional.empty();
    }

    /**
     * When selectedDatasources is non-empty it is the whole scope and datasourceIds is ignored.
     * Otherwise each id must resolve to a data-center node.
     */
    public List<DataQueryRuntimeContext> prepareBatch(List<String> datasourceIds,
                                                      List<SelectedDatasourceDTO> selectedDatasources,
                                                      String sessionId,
                                                      String userId,
                                                      UserAuthority userAuthority) {
        if (CollectionUtils.isEmpty(datasourceIds) && CollectionUtils.isEmpty(selectedDatasources)) {
            return Collections.emptyList();
        }
        boolean explicitScope = CollectionUtils.isNotEmpty(selectedDatasources);
        List<String> effectiveDatasourceIds = explicitScope ? Collections.emptyList() : datasourceIds;
        List<DataQuerySourceDescriptor> sources = new ArrayList<>();
        List<String> missingDatasourceIds = new ArrayList<>();
        // A null id list is treated as empty rather than failing.
        for (String datasourceId : effectiveDatasourceIds == null ? Collections.<String>emptyList() : effectiveDatasourceIds) {
            // Blank ids skip the lookup and are reported as missing together with ids that have no
            // node.
            DataCenterNodeBean nodeBean = StringUtils.isBlank(datasourceId) ? null : dataCenterService.getById(datasourceId);
            if (nodeBean == null) {
                // Every missing id is collected first, each only once, so the exception below
                // names all of them in one message. It is thrown before any selected source is
                // examined.
                if (!missingDatasourceIds.contains(datasourceId)) {
                    missingDatasourceIds.add(datasourceId);
                }
                continue;
            }
            // Existing nodes whose type no strategy supports are logged and skipped instead of
            // failing the batch.
            Optional<DataQuerySourceDescriptor> source = toSupportedDescriptor(nodeBean);
            if (source.isPresent()) {
                sources.add(source.get());
            } else {
                FineLoggerFactory.getLogger().info(
                        "[DataQuerySourceResolver] Skip unsupported data-query datasource, datasourceId={}, type={}",
                        datasourceId, nodeBean.getNodeType());
            }
        }
        if (CollectionUtils.isNotEmpty(missingDatasourceIds)) {
            FineLoggerFactory.getLogger().error("[DataQuerySourceResolver] Datasources not found: {}", missingDatasourceIds);
            throw new IllegalArgumentException("Data-query datasources not found: " + missingDatasourceIds);
        }
        if (CollectionUtils.isNotEmpty(selectedDatasources)) {
            for (SelectedDatasourceDTO selected : selectedDatasources) {
                // A selected entry with no type or sourceId, or with a type name that is not a
                // DatasourceType constant, throws here. A known type without a strategy is only
                // skipped.
                Optional<DataQuerySourceDescriptor> source = toSupportedDescriptor(selected);
                if (source.isPresent()) {
                    sources.add(source.get());
                } else {
                    FineLoggerFactory.getLogger().info(
                            "[DataQuerySourceResolver] Skip unsupported selected datasource, sourceId={}, type={}",
                            selected.getSourceId(), selected.getType());
                }
            }
        }
        sources = deduplicate(sources);
        // The batch request has no sourceRef, because the strategies receive the sources as
        // descriptors instead.
        DataQuerySourceResolveRequest request = DataQuerySourceResolveRequest.builder()
                .sessionId(sessionId)
                .userId(userId)
                .userAuthority(userAuthority)
                .build();
        // prepare returns contexts grouped by strategy, not in source order, so they are re-keyed
        // and then walked in descriptor order below.
        List<DataQueryRuntimeContext> prepared = prepare(sources, request);
        Map<String, DataQueryRuntimeContext> contextByKey = new LinkedHashMap<>();
        for (DataQueryRuntimeContext context : prepared) {
            // contextKey is built to produce the same text as sourceKey for the matching
            // descriptor. If two contexts share a key, the later one wins.
            contextByKey.put(contextKey(context), context);
        }
        List<DataQueryRuntimeContext> ordered = new ArrayList<>();
        for (DataQuerySourceDescriptor source : sources) {
            DataQueryRuntimeContext context = contextByKey.get(sourceKey(source));
            // A source whose key matches no prepared context is dropped from the result.
            if (context != null) {
                ordered.add(context);
            }
        }
        mergeMixedDatasourceSession(ordered, sessionId, userAuthority);
        return ordered;
    }

    /**
     * Example: contexts [temporary upload, subject S1, subject S1, metric set] give subjectIds
     * [S1], and one session for [S1] is set on all four contexts, the temporary one included.
     * Without a temporary context, or without a qualifying subject id, every context keeps the
     * session its strategy gave it.
     */
    private void mergeMixedDatasourceSession(List<DataQueryRuntimeContext> contexts,
                                             String sessionId,
                                             UserAuthority userAuthority) {
        boolean hasTemporaryDatasource = contexts.stream().anyMatch(DataQueryRuntimeContext::isTemporary);
        List<String> subjectIds = contexts.stream()
                .filter(context -> !context.isTemporary())
                .filter(this::isAnalysisSubject)
                .map(DataQueryRuntimeContext::getRuntimeSubjectId)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .collect(Collectors.toList());
        if (!hasTemporaryDatasource || CollectionUtils.isEmpty(subjectIds)) {
            return;
        }
        // This uses the list overload of getOrCreateSession, unlike the single-id call in
        // buildLegacySubjectContext.
        ConversationChatSession session = sessionService.getOrCreateSession(sessionId, subjectIds, userAuthority);
        contexts.forEach(context -> context.setSession(session));
    }

    private boolean isAnalysisSubject(DataQueryRuntimeContext context) {
        return context.getDatasourceBean() != null
                && context.getDatasourceBean().getType() == DatasourceType.ANALYSIS_SUBJECT;
    }

    /**
     * The first strategy in list order whose supports accepts the node converts it. If there is no
     * node, no match, or the conversion returns null, the result is empty.
     */
    public Optional<DatasourceBean> toDatasourceBean(DataCenterNodeBean nodeBean) {
        if (nodeBean == null) {
            return Optional.empty();
        }
        return strategies.stream()
                .filter(strategy -> strategy.supports(nodeBean))
                .findFirst()
                .map(strategy -> strategy.toDatasourceBean(nodeBean));
    }

    /**
     * Each strategy receives only the sources whose datasource type equals its own, in their
     * original relative order. Example: sources [A METRIC_SET, B ANALYSIS_SUBJECT] with strategies
     * [subject, metric] give B's contexts before A's. Sources with a type that no strategy
     * declares contribute nothing.
     */
    private List<DataQueryRuntimeContext> prepare(List<DataQuerySourceDescriptor> sources,
                                                  DataQuerySourceResolveRequest request) {
        if (CollectionUtils.isEmpty(sources)) {
            return Collections.emptyList();
        }
        List<DataQueryRuntimeContext> result = new ArrayList<>();
        for (DataQuerySourceStrategy strategy : strategies) {
            List<DataQuerySourceDescriptor> supportedSources = new ArrayList<>();
            for (DataQuerySourceDescriptor source : sources) {
                if (strategy.getDatasourceType() == source.getDatasourceType()) {
                    supportedSources.add(source);
                }
            }
            if (CollectionUtils.isNotEmpty(supportedSources)) {
                result.addAll(strategy.prepare(supportedSources, request));
            }
        }
        return result;
    }

    private DataQuerySourceDescriptor toDescriptor(DataCenterNodeBean nodeBean) {
        return toSupportedDescriptor(nodeBean)
                .orElseThrow(() -> new IllegalArgumentException("Unsupported data-query datasource type: " + nodeBean.getNodeType()));
    }

    /**
     * Uses the node's id as displayId and its sourceId as sourceId, and records DATA_CENTER as the
     * origin together with the node itself.
     */
    private Optional<DataQuerySourceDescriptor> toSupportedDescriptor(DataCenterNodeBean nodeBean) {
        Optional<DataQuerySourceStrategy> strategy = strategies.stream()
                .filter(item -> item.supports(nodeBean))
                .findFirst();
        return strategy.map(dataQuerySourceStrategy -> DataQuerySourceDescriptor.builder()
                .displayId(nodeBean.getId())
                .datasourceType(dataQuerySourceStrategy.getDatasourceType())
                .sourceId(nodeBean.getSourceId())
                .name(nodeBean.getNodeName())
                .origin(DataQuerySourceOrigin.DATA_CENTER)
                .dataCenterNode(nodeBean)
                .build());
    }

    private Optional<DataQuerySourceDescriptor> toSupportedDescriptor(SelectedDatasourceDTO selected) {
        if (selected == null || selected.getType() == null || StringUtils.isBlank(selected.getSourceId())) {
            throw new IllegalArgumentException("Selected datasource type and sourceId are required");
        }
        DatasourceType datasourceType;
        try {
            // valueOf needs the exact constant name, so a differently cased or unknown name
            // becomes the wrapped exception below.
            datasourceType = DatasourceType.valueOf(selected.getType());
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Unsupported selected datasource type: " + selected.getType(), e);
        }
        boolean supported = strategies.stream().anyMatch(strategy -> strategy.getDatasourceType() == datasourceType);
        if (!supported) {
            return Optional.empty();
        }
        // Both displayId and sourceId are the selected sourceId, and the name falls back to the
        // sourceId when blank.
        return Optional.of(DataQuerySourceDescriptor.builder()
                .displayId(selected.getSourceId())
                .datasourceType(datasourceType)
                .sourceId(selected.getSourceId())
                .name(StringUtils.defaultIfBlank(selected.getName(), selected.getSourceId()))
                .origin(DataQuerySourceOrigin.SELECTED)
                .attributes(selected.getAttributes())
                .build());
    }

    // Keeps the first source per key, but a selected source replaces an earlier one with the same key
    private List<DataQuerySourceDescriptor> deduplicate(List<DataQuerySourceDescriptor> sources) {
        // LinkedHashMap.put on an existing key keeps that key's first position. Example:
        // data-center METRIC_SET m1 followed by selected METRIC_SET m1 share the key
        // METRIC_SET:m1, and the selected descriptor takes the data-center one's slot.
        Map<String, DataQuerySourceDescriptor> unique = new LinkedHashMap<>();
        for (DataQuerySourceDescriptor source : sources) {
            String key = sourceKey(source);
            DataQuerySourceDescriptor existing = unique.get(key);
            if (existing != null && !source.isSelected()) {
                continue;
            }
            unique.put(key, source);
        }
        return new ArrayList<>(unique.values());
    }

    private String sourceKey(DataQuerySourceDescriptor source) {
        // Only a selected catalog table adds its engineType. The same table chosen with two engine
        // types stays as two sources, and a selected table never collapses with a data-center one:
        // with no engineType it yields BI_CATALOG_TABLE:t1: while the data-center form is
        // BI_CATALOG_TABLE:t1.
        if (source.getDatasourceType() == DatasourceType.BI_CATALOG_TABLE && source.isSelected()) {
            Object engineType = source.getAttributes().get("engineType");
            return source.getDatasourceType().name() + ":" + source.getSourceId() + ":"
                    + (engineType == null ? "" : engineType);
        }
        return source.getDatasourceType().name() + ":" + source.getSourceId();
    }

    /**
     * Example: a METRIC_SET bean whose config is a MetricSetConfig with id m1 gives METRIC_SET:m1,
     * which is the sourceKey of a METRIC_SET descriptor with sourceId m1. With no bean, the key
     * starts with an empty type.
     */
    private String contextKey(DataQueryRuntimeContext context) {
        DatasourceType type = context.getDatasourceBean() == null ? null : context.getDatasourceBean().getType();
        String sourceId = context.getDatasourceBean() == null
                ? context.getDatasourceId()
                : resolveSourceId(context.getDatasourceBean(), context.getDatasourceId());
        return (type == null ? "" : type.name()) + ":" + sourceId;
    }

    /**
     * The config class picks the id. Subject and metric set ids come from the config, a catalog
     * table uses the bean's own id, and any other config falls back to the context's datasourceId.
     */
    private String resolveSourceId(DatasourceBean datasourceBean, String fallback) {
        if (datasourceBean.getConfig() instanceof AnalysisSubjectConfig) {
            return ((AnalysisSubjectConfig) datasourceBean.getConfig()).getSubjectId();
        }
        if (datasourceBean.getConfig() instanceof MetricSetConfig) {
            return ((MetricSetConfig) datasourceBean.getConfig()).getMetricSetId();
        }
        if (datasourceBean.getConfig() instanceof BiCatalogTableConfig) {
            return datasourceBean.getId();
        }
        return fallback;
    }

    /**
     * Reached only when no strategy restored a context and the data center has no node for the
     * reference. The reference then serves as datasource, runtime and AI subject id, with a
     * session for that single subject.
     */
    private DataQueryRuntimeContext buildLegacySubjectContext(String subjectId,
                                                              DataQuerySourceResolveRequest request) {
        return DataQueryRuntimeContext.builder()
                .datasourceId(subjectId)
                .runtimeSubjectId(subjectId)
                .aiSubjectId(subjectId)
                .session(sessionService.getOrCreateSession(request.getSessionId(), subjectId, request.getUserAuthority()))
                .temporary(false)
                .build();
    }
}
