/*
 * Manages CSV-backed nodes. Nodes are built from the item's sourceId and name without an entryId,
 * and nothing extra happens after they are added. Before removal, each node's datasource is
 * deleted through DatasourceService, one sourceId at a time.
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
 * CSV node operator.
 * Handles DC node operations for CSV datasources.
 */
@AutoBind
public class CsvNodeOperator extends AbstractNodeOperator {

    /**
     * Fetched once at construction and used only for datasource removal.
     */
    private final DatasourceService datasourceService = ConversationContext.getBean(DatasourceService.class);

    @Override
    public NodeType getNodeType() {
        return NodeType.CSV;
    }

    /**
     * CSV nodes need no follow-up work after persistence.
     */
    @Override
    public void afterDcNodesAdd(List<DataCenterNodeBean> nodeBeanList, UserAuthority user) {
    }

    @Override
    public void beforeDcNodesRemove(List<DataCenterNodeBean> sourceIdList, UserAuthority user) {
        if (sourceIdList == null || sourceIdList.isEmpty()) {
            return;
        }
        // Each node is handled independently. Nodes that are null or have no sourceId are passed
        // over. A failing removal is logged and not rethrown, so the remaining datasources are
        // still attempted and the caller continues.
        for (DataCenterNodeBean node : sourceIdList) {
            if (node == null || node.getSourceId() == null) {
                continue;
            }
            try {
                datasourceService.removeDatasource(node.getSourceId());
                FineLoggerFactory.getLogger().info("[CsvNodeOperator] Removed datasource for CSV node, sourceId={}",
                        node.getSourceId());
            } catch (Exception e) {
                FineLoggerFactory.getLogger().error("[CsvNodeOperator] Failed to remove datasource, sourceId={}",
                        node.getSourceId(), e);
            }
        }
    }

    @Override
    public DataCenterNodeBean buildDCNode(AddNodeItem addNodeItem, UserAuthority user, String parentId, int sortOrder) {
        // The item's entryId is not copied, so stored CSV nodes are matched in filterExistSource
        // by sourceId plus the bean's unset entryId. Each call generates a fresh random UUID as
        // the node id.
        return DataCenterNodeBean.builder()
                .id(UUID.randomUUID().toString())
                .sourceId(addNodeItem.getSourceId())
                .parentId(parentId)
                .nodeName(addNodeItem.getNodeName())
                .nodeType(NodeType.CSV.name())
                .sortOrder(sortOrder)
                .creatorId(user == null ? null : user.getUserId())
                .build();
    }

    @Override
    public boolean shouldSkip(AddNodeItem item) {
        // Only sourceId is required here; a missing entryId does not cause a skip.
        return item == null || item.getSourceId() == null;
    }
}
