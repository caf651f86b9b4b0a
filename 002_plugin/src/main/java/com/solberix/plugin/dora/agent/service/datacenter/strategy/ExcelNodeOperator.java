/*
 * Handles Excel file nodes, which are keyed by source id only. An add stores the node and does
 * nothing more, because the post-add hook is empty. Before removal, the datasources behind the
 * nodes are deleted. Items without a source id are skipped.
 */
package com.solberix.plugin.dora.agent.service.datacenter.strategy;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodeItem;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.fr.log.FineLoggerFactory;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Excel文件节点操作处理器
 */
@AutoBind
public class ExcelNodeOperator extends AbstractNodeOperator {
    private final DatasourceService datasourceService;

    public ExcelNodeOperator() {
        this.datasourceService = ConversationContext.getBean(DatasourceService.class);
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.EXCEL;
    }

    /**
     * The hook is empty and cannot throw, so the base class rollback path is never reached for
     * Excel adds.
     */
    @Override
    public void afterDcNodesAdd(List<DataCenterNodeBean> added, UserAuthority userAuthority) {
    }

    @Override
    public void beforeDcNodesRemove(List<DataCenterNodeBean> nodes, UserAuthority userAuthority) {
        // Null or empty input returns without touching the datasource service.
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        // Null nodes and null source ids are dropped, and the set removes duplicates. Example:
        // nodes with sources x1, x2 and x1 delete {x1, x2}.
        Set<String> dataSourceIds = nodes.stream().filter(node -> node != null && node.getSourceId() != null)
                .map(DataCenterNodeBean::getSourceId).collect(Collectors.toSet());
        if (dataSourceIds.isEmpty()) {
            return;
        }

        // Datasources are deleted before the node rows are removed; a failure here propagates to
        // the caller.
        datasourceService.removeDatasources(dataSourceIds);
        FineLoggerFactory.getLogger().info("[ExcelNodeOperator] Removed datasources, sourceIds={}", dataSourceIds);
    }

    @Override
    public DataCenterNodeBean buildDCNode(AddNodeItem item, UserAuthority userAuthority, String resolvedParentId,
                                          int sortOrder, DoraResourceScope resourceScope) {
        // Each call makes a new random id. No entry id or analysis type is copied; the scope is
        // stored as its enum name, or null.
        return DataCenterNodeBean.builder().id(UUID.randomUUID().toString()) // 固定生成一个节点 ID
                .sourceId(item.getSourceId()).parentId(resolvedParentId).nodeName(item.getNodeName())
                .nodeType(NodeType.EXCEL.name()).sortOrder(sortOrder)
                .creatorId(userAuthority == null ? null : userAuthority.getUserId())
                .scope(resourceScope == null ? null : resourceScope.name())
                .build();
    }

    /**
     * 判断是否跳过当前条目
     *
     * @param item 单条新增项
     * @return 是否跳过
     */
    @Override
    public boolean shouldSkip(AddNodeItem item) {
        // Only a null item or a null source id is skipped; an empty string still passes.
        return item == null || item.getSourceId() == null;
    }
}
