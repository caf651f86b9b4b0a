/*
 * Manages Excel-backed nodes the same way the CSV operator handles CSV ones. Nodes are built from
 * sourceId and name with no entryId, nothing runs after adding, and removal deletes each node's
 * datasource by sourceId.
 */
package com.solberix.plugin.dora.agent.service.datacenter.strategy;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodeItem;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.fr.log.FineLoggerFactory;

import java.util.List;
import java.util.UUID;

/**
 * Excel file node operator.
 * Handles DC node operations for Excel datasources.
 */
@AutoBind
public class ExcelNodeOperator extends AbstractNodeOperator {

    /**
     * Obtained once when the operator is constructed; it is only called while removing nodes.
     */
    private final DatasourceService datasourceService = ConversationContext.getBean(DatasourceService.class);

    @Override
    public NodeType getNodeType() {
        return NodeType.EXCEL;
    }

    /**
     * Excel nodes have no follow-up work once they are persisted.
     */
    @Override
    public void afterDcNodesAdd(List<DataCenterNodeBean> nodeBeanList, UserAuthority user) {
    }

    @Override
    public void beforeDcNodesRemove(List<DataCenterNodeBean> nodeBeanList, UserAuthority user) {
        if (nodeBeanList == null || nodeBeanList.isEmpty()) {
            return;
        }
        // Nodes that are null or have no sourceId are ignored. Each removal is wrapped on its own,
        // so one failure is logged and the loop moves on to the next node without throwing to the
        // caller.
        for (DataCenterNodeBean node : nodeBeanList) {
            if (node == null || node.getSourceId() == null) {
                continue;
            }
            try {
                datasourceService.removeDatasource(node.getSourceId());
                FineLoggerFactory.getLogger().info("[ExcelNodeOperator] Removed datasource for EXCEL node, sourceId={}",
                        node.getSourceId());
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[ExcelNodeOperator] Failed to remove datasource, sourceId={}",
                        node.getSourceId(), e);
            }
        }
    }

    @Override
    public DataCenterNodeBean buildDCNode(AddNodeItem addNodeItem, UserAuthority user, String parentId, int sortOrder) {
        // entryId is left unset, so dedupe in the base class effectively keys these nodes by
        // sourceId. The id is a new random UUID on every call.
        return DataCenterNodeBean.builder()
                .id(UUID.randomUUID().toString())
                .sourceId(addNodeItem.getSourceId())
                .parentId(parentId)
                .nodeName(addNodeItem.getNodeName())
                .nodeType(NodeType.EXCEL.name())
                .sortOrder(sortOrder)
                .creatorId(user == null ? null : user.getUserId())
                .build();
    }

    @Override
    public boolean shouldSkip(AddNodeItem item) {
        // An item counts as usable once it has a sourceId; entryId is not checked.
        return item == null || item.getSourceId() == null;
    }
}
