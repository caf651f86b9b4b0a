/*
 * Resolves the datasource ids linked to an Agent into Data Center node DTOs, adding each node's
 * parent chain as well. Each id's chain is walked upward through DataCenterService lookups, and
 * all walks share one set of visited ids, so an ancestor common to several datasources is fetched
 * and listed once. An id whose own node is missing becomes an id-only placeholder. The status
 * service then turns all collected nodes into DTOs. Placeholder DTOs are filled from the caller's
 * stored snapshots and marked unavailable with a fixed reason code.
 */
package com.solberix.plugin.dora.agent.service.agents.impl;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentDatasourceSnapshot;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.service.agents.AgentDatasourceDetailService;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterNodeStatusService;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.dto.datacenter.DataCenterNodeDTO;
import com.fr.third.org.apache.commons.collections4.CollectionUtils;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 将 Agent 关联的数据来源 ID 解析为 Data Center 节点详情。
 */
@AutoBind
public class FineAgentDatasourceDetailService implements AgentDatasourceDetailService {

    /**
     * Reason code set on every DTO whose datasource id had no node in Data Center.
     */
    static final String DATASOURCE_NODE_NOT_FOUND = "DATASOURCE_NODE_NOT_FOUND";

    private final DataCenterService dataCenterService;
    private final DataCenterNodeStatusService dataCenterNodeStatusService;

    /**
     * Looks up both services in ConversationContext, while the package-private constructor below
     * accepts them directly.
     */
    public FineAgentDatasourceDetailService() {
        this(ConversationContext.getBean(DataCenterService.class),
                ConversationContext.getBean(DataCenterNodeStatusService.class));
    }

    FineAgentDatasourceDetailService(DataCenterService dataCenterService,
                                     DataCenterNodeStatusService dataCenterNodeStatusService) {
        this.dataCenterService = dataCenterService;
        this.dataCenterNodeStatusService = dataCenterNodeStatusService;
    }

    @Override
    public List<DataCenterNodeDTO> resolveDetails(List<String> datasourceIds,
                                                  Map<String, AgentDatasourceSnapshot> datasourceSnapshots,
                                                  UserAuthority userAuthority) {
        // A null or empty id list yields an empty list, not null, and skips the status service.
        if (CollectionUtils.isEmpty(datasourceIds)) {
            return Collections.emptyList();
        }

        List<DataCenterNodeBean> nodes = new ArrayList<>();
        // The visited set is shared by all walks, and insertion order is kept, so nodes are listed
        // in the order they are first reached.
        Set<String> resolvedNodeIds = new LinkedHashSet<>();
        Set<String> deletedDatasourceIds = new LinkedHashSet<>();
        for (String datasourceId : datasourceIds) {
            // Blank ids are skipped. So is an id already reached as an ancestor of an earlier
            // datasource, which avoids a duplicate DTO.
            if (StringUtils.isBlank(datasourceId) || resolvedNodeIds.contains(datasourceId)) {
                continue;
            }
            resolveDatasourceAndAncestors(datasourceId, nodes, resolvedNodeIds, deletedDatasourceIds);
        }
        // Placeholder beans pass through the same conversion as real nodes, with the caller's
        // authority, so every id gets a DTO shape.
        List<DataCenterNodeDTO> details = dataCenterNodeStatusService.toDTOs(nodes, userAuthority);
        for (DataCenterNodeDTO detail : details) {
            // Only placeholder ids are patched here. Without a stored snapshot, the DTO keeps
            // whatever the status service produced from an id-only bean, but it is still marked
            // unavailable.
            if (detail != null && deletedDatasourceIds.contains(detail.getId())) {
                applySnapshot(detail, datasourceSnapshots == null ? null : datasourceSnapshots.get(detail.getId()));
                detail.setAvailable(false);
                detail.setUnavailableReason(DATASOURCE_NODE_NOT_FOUND);
            }
        }
        return details;
    }

    /**
     * Copies the last known display fields onto the DTO. A null snapshot leaves the DTO as
     * converted.
     */
    private void applySnapshot(DataCenterNodeDTO detail, AgentDatasourceSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        detail.setNodeName(snapshot.getDisplayName());
        detail.setNodeType(snapshot.getNodeType());
        detail.setAnalysisType(snapshot.getAnalysisType());
        detail.setEngineType(snapshot.getEngineType());
    }

    private void resolveDatasourceAndAncestors(String datasourceId, List<DataCenterNodeBean> nodes,
                                               Set<String> resolvedNodeIds, Set<String> deletedDatasourceIds) {
        String currentId = datasourceId;
        // Walks upward until a parent id is blank or already visited, which also ends the walk on
        // a cycle. Example: datasource A with parent B, and B with a blank parent, adds A then B.
        while (StringUtils.isNotBlank(currentId) && !resolvedNodeIds.contains(currentId)) {
            DataCenterNodeBean node = dataCenterService.getById(currentId);
            if (node != null) {
                resolvedNodeIds.add(currentId);
                nodes.add(node);
                currentId = node.getParentId();
                continue;
            }
            // Only the starting id gets a placeholder. A missing ancestor just ends the walk
            // without any mark.
            if (StringUtils.equals(datasourceId, currentId)) {
                resolvedNodeIds.add(datasourceId);
                deletedDatasourceIds.add(datasourceId);
                nodes.add(DataCenterNodeBean.builder().id(datasourceId).build());
            }
            break;
        }
    }
}
