/*
 * Turns BI catalog table sources into data query runtime contexts that read through a temporary
 * subject. prepare opens or reuses one temp session for all sources of a request and gives each
 * source its table mapping. restoreRuntimeContext reopens the session of a catalog context that
 * already exists for a session, user and ref. Both paths end in toContext, which marks every
 * result temporary. toDatasourceBean builds a bean of this source type from a data center node.
 * The two services are looked up from ConversationContext once, when the instance is built.
 */
package com.solberix.plugin.dora.agent.service.dataquery.tempsubject.bicatalog;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.config.BiCatalogTableConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.service.dataquery.DataQueryRuntimeContext;
import com.solberix.plugin.dora.agent.service.dataquery.DataQuerySourceDescriptor;
import com.solberix.plugin.dora.agent.service.dataquery.DataQuerySourceOrigin;
import com.solberix.plugin.dora.agent.service.dataquery.DataQuerySourceResolveRequest;
import com.solberix.plugin.dora.agent.service.dataquery.DataQuerySourceStrategy;
import com.solberix.plugin.dora.agent.service.dataquery.DoraTempSubjectContext;
import com.solberix.plugin.dora.agent.service.dataquery.tempsubject.DoraTempSubjectSession;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * BI catalog table source strategy for dataquery services: the tables are queried through a
 * temporary subject of the catalog temp subject service.
 */
@AutoBind
public class SolbeRixCatalogSourceStrategy implements DataQuerySourceStrategy {

    private final SolbeRixCatalogTempSubjectService tempSubjectService =
            ConversationContext.getBean(SolbeRixCatalogTempSubjectService.class);
    private final DatasourceService datasourceService = ConversationContext.getBean(DatasourceService.class);

    @Override
    public DatasourceType getDatasourceType() {
        return DatasourceType.BI_CATALOG_TABLE;
    }

    @Override
    public Optional<DataQueryRuntimeContext> restoreRuntimeContext(DataQuerySourceResolveRequest request) {
        // A null request gives an empty result, not an exception.
        if (request == null) {
            return Optional.empty();
        }
        // Only a context that already exists for this session and user is reused. Without one,
        // nothing is restored and no subject is built.
        Optional<BiCatalogTempSubjectContext> existingContext = tempSubjectService.findBiCatalogContext(
                request.getSessionId(), request.getUserId(), request.getSourceRef());
        if (!existingContext.isPresent()) {
            return Optional.empty();
        }
        BiCatalogTempSubjectContext context = existingContext.get();
        // First reopens the session with the context's temp subject id. The orElseGet fallback
        // runs only when that yields nothing; it calls ensureSession with refs taken from the
        // context, so the subject can be built again from them.
        DoraTempSubjectSession<BiCatalogMapping> tempSession = tempSubjectService.ensureSessionWithSubjects(
                        request.getSessionId(), request.getUserId(),
                        Collections.singletonList(context.getTempSubjectId()), request.getUserAuthority())
                .orElseGet(() -> tempSubjectService.ensureSession(request.getSessionId(), request.getUserId(),
                        tempSubjectService.getRefs(context), request.getUserAuthority()));
        DoraTempSubjectContext<BiCatalogMapping> tempContext = tempSession.getContext();
        // A ref naming the subject itself yields a context with no mapping.
        BiCatalogMapping mapping = StringUtils.isBlank(request.getSourceRef()) ? null
                : tempContext.findMapping(request.getSourceRef()).orElse(null);
        // With a null mapping the context still carries the subject ids and the session, but no
        // datasource id, bean or schema model id.
        return Optional.of(toContext(tempContext, tempSession, mapping));
    }

    @Override
    public List<DataQueryRuntimeContext> prepare(List<DataQuerySourceDescriptor> sources,
                                                 DataQuerySourceResolveRequest request) {
        // Null or empty sources return an empty list before any session is opened.
        if (CollectionUtils.isEmpty(sources)) {
            return Collections.emptyList();
        }
        // One mode for the whole batch, as for metric sets: a selected source loads the session's schema.
        BiCatalogSubjectMode mode = sources.stream().anyMatch(DataQuerySourceDescriptor::isSelected)
                ? BiCatalogSubjectMode.SESSION_LOADED : BiCatalogSubjectMode.GLOBAL_PRELOADED;
        // Every source shares this one session and context, and the refs are built with the mode
        // chosen above.
        DoraTempSubjectSession<BiCatalogMapping> tempSession = tempSubjectService.ensureSession(
                request.getSessionId(), request.getUserId(), tempSubjectService.toRefs(sources, mode),
                request.getUserAuthority());
        DoraTempSubjectContext<BiCatalogMapping> tempContext = tempSession.getContext();
        // Results keep the order of sources. Each source needs a mapping under its display id; a
        // single missing one fails the whole batch with IllegalStateException, naming both ids.
        return sources.stream()
                .map(source -> toContext(tempContext, tempSession, tempContext.findMapping(source.getDisplayId())
                        .orElseThrow(() -> new IllegalStateException("BI catalog mapping not found, datasourceId="
                                + source.getDisplayId() + ", sourceId=" + source.getSourceId()))))
                .collect(Collectors.toList());
    }

    /**
     * The node's source id is the id of the datasource that holds the table's config.
     */
    @Override
    public DatasourceBean toDatasourceBean(DataCenterNodeBean nodeBean) {
        // An unknown datasource does not fail: the bean gets an empty BiCatalogTableConfig. Id,
        // name and creator always come from the node.
        DatasourceBean datasource = datasourceService.getDatasourceById(nodeBean.getSourceId());
        return DatasourceBean.builder()
                .id(nodeBean.getId())
                .name(nodeBean.getNodeName())
                .type(DatasourceType.BI_CATALOG_TABLE)
                .config(datasource == null ? new BiCatalogTableConfig() : datasource.getConfig())
                .createdBy(nodeBean.getCreatorId())
                .build();
    }

    /**
     * The resolver keys a catalog context by its bean's id: the datasource id of a data-center
     * table, the table name and engine of a selected one.
     */
    private DataQueryRuntimeContext toContext(DoraTempSubjectContext<BiCatalogMapping> tempContext,
                                              DoraTempSubjectSession<BiCatalogMapping> tempSession,
                                              BiCatalogMapping mapping) {
        // The mapping's display name fills name, description and transferName alike.
        DatasourceBean datasourceBean = mapping == null ? null : DatasourceBean.builder()
                .id(mapping.getOrigin() == DataQuerySourceOrigin.SELECTED
                        ? mapping.getResourceKey().asString() : mapping.getDatasourceId())
                .name(mapping.getDisplayName())
                .description(mapping.getDisplayName())
                .type(DatasourceType.BI_CATALOG_TABLE)
                .config(BiCatalogTableConfig.builder()
                        .tableName(mapping.getResourceKey().getTableName())
                        .engineType(mapping.getResourceKey().getEngineType())
                        .tableType(mapping.getTableType())
                        .transferName(mapping.getDisplayName())
                        .build())
                .build();
        // The AI subject id falls back to the stable subject id when it is blank. For example, an
        // aiSubjectId of null with a stableSubjectId of s1 gives s1.
        return DataQueryRuntimeContext.builder()
                .datasourceId(mapping == null ? null : mapping.getDatasourceId())
                .runtimeSubjectId(tempContext.getTempSubjectId())
                .aiSubjectId(StringUtils.defaultIfBlank(tempContext.getAiSubjectId(), tempContext.getStableSubjectId()))
                .session(tempSession.getSession())
                .datasourceBean(datasourceBean)
                .schemaModelId(mapping == null ? null : mapping.getSemanticModelId())
                .temporary(true)
                .build();
    }
}
