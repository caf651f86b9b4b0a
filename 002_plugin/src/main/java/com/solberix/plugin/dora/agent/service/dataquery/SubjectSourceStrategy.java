/*
 * Handles analysis-subject datasources. It recognizes data-center nodes of subject type and turns
 * source descriptors into runtime contexts in which the source id serves as both the runtime and
 * the AI subject id. One session is obtained for the whole batch, and only when at least one
 * descriptor is selected; otherwise every context carries a null session. Restoring a context is
 * not supported. Datasource beans are built from the data-center node when one is present, and
 * from the descriptor otherwise.
 */
package com.solberix.plugin.dora.agent.service.dataquery;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.conversation.session.ConversationChatSession;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.config.AnalysisSubjectConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.DatasourceType;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

@AutoBind
public class SubjectSourceStrategy implements DataQuerySourceStrategy {

    /**
     * The session service is looked up once, when an instance is created.
     */
    private final DataQuerySessionService sessionService =
            ConversationContext.getBean(DataQuerySessionService.class);

    @Override
    public DatasourceType getDatasourceType() {
        return DatasourceType.ANALYSIS_SUBJECT;
    }

    @Override
    public boolean supports(DataCenterNodeBean nodeBean) {
        // A null node is rejected; otherwise the node's type string must equal the SUBJECT
        // constant's name exactly.
        return nodeBean != null && StringUtils.equals(NodeType.SUBJECT.name(), nodeBean.getNodeType());
    }

    @Override
    public Optional<DataQueryRuntimeContext> restoreRuntimeContext(DataQuerySourceResolveRequest request) {
        // This strategy never restores a context, so the result is always empty.
        return Optional.empty();
    }

    @Override
    public List<DataQueryRuntimeContext> prepare(List<DataQuerySourceDescriptor> sources, DataQuerySourceResolveRequest request) {
        if (CollectionUtils.isEmpty(sources)) {
            return Collections.emptyList();
        }
        // Blank ids are dropped and duplicates removed in first-seen order, so ["a", "", "a", "b"]
        // gives ["a", "b"]. This list only seeds the session; the contexts still use each
        // descriptor's own id.
        List<String> subjectIds = sources.stream()
                .map(DataQuerySourceDescriptor::getSourceId)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .collect(Collectors.toList());
        // The one session, or null, is shared by all contexts built in this call.
        ConversationChatSession session = sources.stream().anyMatch(DataQuerySourceDescriptor::isSelected)
                ? sessionService.getOrCreateSession(request.getSessionId(), subjectIds, request.getUserAuthority())
                : null;
        // One context is built per descriptor in input order, including descriptors whose id is
        // blank.
        return sources.stream().map(source -> toContext(source, session)).collect(Collectors.toList());
    }

    @Override
    public DatasourceBean toDatasourceBean(DataCenterNodeBean nodeBean) {
        // The node's source id becomes the subject id, while the bean itself takes the node's own
        // id and records its creator.
        AnalysisSubjectConfig subjectConfig = AnalysisSubjectConfig.builder()
                .subjectId(nodeBean.getSourceId())
                .subjectName(nodeBean.getNodeName())
                .build();

        return DatasourceBean.builder()
                .id(nodeBean.getId())
                .name(nodeBean.getNodeName())
                .type(DatasourceType.ANALYSIS_SUBJECT)
                .config(subjectConfig)
                .createdBy(nodeBean.getCreatorId())
                .build();
    }

    private DataQueryRuntimeContext toContext(DataQuerySourceDescriptor source, ConversationChatSession session) {
        String subjectId = source.getSourceId();
        // The context is keyed by the display id, not the subject id, and is always marked
        // non-temporary.
        return DataQueryRuntimeContext.builder()
                .datasourceId(source.getDisplayId())
                .runtimeSubjectId(subjectId)
                .aiSubjectId(subjectId)
                .session(session)
                .datasourceBean(toDatasourceBean(source))
                .temporary(false)
                .build();
    }

    private DatasourceBean toDatasourceBean(DataQuerySourceDescriptor source) {
        // A node takes precedence; the fallback bean is built from the descriptor alone and has no
        // creator.
        if (source.getDataCenterNode() != null) {
            return toDatasourceBean(source.getDataCenterNode());
        }
        AnalysisSubjectConfig subjectConfig = AnalysisSubjectConfig.builder()
                .subjectId(source.getSourceId())
                .subjectName(source.getName())
                .build();
        return DatasourceBean.builder()
                .id(source.getDisplayId())
                .name(source.getName())
                .type(DatasourceType.ANALYSIS_SUBJECT)
                .config(subjectConfig)
                .build();
    }
}
