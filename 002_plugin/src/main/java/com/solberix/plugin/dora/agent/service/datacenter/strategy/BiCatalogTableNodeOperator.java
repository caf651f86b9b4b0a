/*
 * Handles BI catalog table nodes and keeps the catalog-table preload and the datasource records in
 * step with node changes. After add, update and remove, it refreshes or drops preloaded catalog
 * tables only for nodes whose scope is PUBLIC. Before removal, it deletes the datasources
 * referenced by every given node, whatever its scope. If refreshing the preload after an add
 * fails, those datasources are deleted too and the exception is rethrown, so the base class then
 * also removes the saved node rows.
 */
package com.solberix.plugin.dora.agent.service.datacenter.strategy;

import com.solberix.common.api.cell.user.authority.UserAuthority;
import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.bicatalog.BiCatalogTablePreloadService;
import com.solberix.plugin.dora.agent.service.datacenter.command.AddNodeItem;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.solberix.plugin.dora.auth.enums.DoraResourceScope;
import com.fr.log.FineLoggerFactory;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * BI目录表节点操作处理器
 */
@AutoBind
public class BiCatalogTableNodeOperator extends AbstractNodeOperator {
    private final DatasourceService datasourceService;
    private final BiCatalogTablePreloadService preloadService;

    /**
     * Both services are looked up once from ConversationContext at construction.
     */
    public BiCatalogTableNodeOperator() {
        this.datasourceService = ConversationContext.getBean(DatasourceService.class);
        this.preloadService = ConversationContext.getBean(BiCatalogTablePreloadService.class);
    }

    @Override
    public NodeType getNodeType() {
        return NodeType.BI_CATALOG_TABLE;
    }

    @Override
    public void afterDcNodesAdd(List<DataCenterNodeBean> added, UserAuthority userAuthority) {
        // The hook is public, so it guards against null or empty input itself, although the base
        // add flow only calls it with a non-empty list.
        if (added == null || added.isEmpty()) {
            return;
        }
        // Nodes that are not public are not preloaded. Example: added nodes (PUBLIC, s1) and
        // (PRIVATE, s2) refresh only s1.
        Set<String> sourceIds = getPublicSourceIds(added);
        if (sourceIds.isEmpty()) {
            return;
        }
        // The datasource rollback below covers every added node, including non-public ones that
        // were never preloaded.
        try {
            preloadService.updateCatalogTables(sourceIds);
        } catch (RuntimeException e) {
            try {
                removeDatasourceReferences(added);
            } catch (RuntimeException cleanupException) {
                // A cleanup failure is logged and attached as suppressed, and the original preload
                // failure is still rethrown to addNodes, which then deletes the node rows.
                FineLoggerFactory.getLogger().error("[BiCatalogTableNodeOperator] Failed to roll back added datasources", cleanupException);
                e.addSuppressed(cleanupException);
            }
            throw e;
        }
    }

    @Override
    public void beforeDcNodesRemove(List<DataCenterNodeBean> nodes, UserAuthority userAuthority) {
        if (nodes == null || nodes.isEmpty()) {
            return;
        }
        // Datasources are deleted before the node rows go, for all scopes.
        removeDatasourceReferences(nodes);
    }

    @Override
    public void afterDcNodesRemove(List<DataCenterNodeBean> removed, UserAuthority userAuthority) {
        if (removed == null || removed.isEmpty()) {
            return;
        }
        // Only public nodes had catalog tables preloaded, so only their source ids are dropped
        // from the preload.
        Set<String> sourceIds = getPublicSourceIds(removed);
        if (sourceIds.isEmpty()) {
            return;
        }
        preloadService.removeCatalogTables(sourceIds);
    }

    @Override
    public void afterDcNodesUpdate(List<DataCenterNodeBean> updated, UserAuthority userAuthority) {
        if (updated == null || updated.isEmpty()) {
            return;
        }
        // An update refreshes the same public source ids as an add, with no rollback on failure.
        Set<String> sourceIds = getPublicSourceIds(updated);
        if (sourceIds.isEmpty()) {
            return;
        }
        preloadService.updateCatalogTables(sourceIds);
    }

    @Override
    public DataCenterNodeBean buildDCNode(AddNodeItem item, UserAuthority userAuthority, String resolvedParentId,
                                          int sortOrder,
                                          DoraResourceScope scope) {
        // Each call makes a new random id. Unlike CSV and Excel nodes, this node also keeps the
        // entry id and analysis type. A null scope is stored as null, which getPublicSourceIds
        // never treats as public.
        return DataCenterNodeBean.builder().id(UUID.randomUUID().toString()) // 固定生成一个节点 ID
                .sourceId(item.getSourceId()).parentId(resolvedParentId).nodeName(item.getNodeName())
                .nodeType(NodeType.BI_CATALOG_TABLE.name()).entryId(item.getEntryId())
                .analysisType(item.getAnalysisType()).sortOrder(sortOrder)
                .creatorId(userAuthority == null ? null : userAuthority.getUserId())
                .scope(scope == null ? null : scope.name()).build();
    }

    /**
     * 判断当前条目是否需要跳过
     *
     * @param item 待处理条目
     * @return 是否跳过
     */
    @Override
    public boolean shouldSkip(AddNodeItem item) {
        // Only a source id is required; the entry id may be null.
        return item == null || item.getSourceId() == null;
    }

    /**
     * 删除数据源引用
     *
     * @param nodes 目标节点
     */
    private void removeDatasourceReferences(List<DataCenterNodeBean> nodes) {
        // Nodes without a source id are ignored; if none remain, the datasource service is not
        // called.
        Set<String> sourceIds = getSourceIds(nodes);
        if (sourceIds.isEmpty()) {
            return;
        }

        datasourceService.removeDatasources(sourceIds);
        FineLoggerFactory.getLogger().info("[BiCatalogTableNodeOperator] Removed datasources, sourceIds={}", sourceIds);
    }

    /**
     * 提取数据源ID集合
     *
     * @param nodes 目标节点
     * @return 数据源ID集合
     */
    private Set<String> getSourceIds(List<DataCenterNodeBean> nodes) {
        // Collecting into a set removes duplicates, so a source id shared by several nodes is
        // deleted once.
        return nodes.stream().filter(node -> node != null && node.getSourceId() != null).map(DataCenterNodeBean::getSourceId)
                .collect(Collectors.toSet());
    }

    /**
     * 提取公共资源的数据源ID集合
     *
     * @param nodes 数据中心节点
     * @return 数据源ID集合
     */
    private Set<String> getPublicSourceIds(List<DataCenterNodeBean> nodes) {
        // Compares against the enum name, the same string that buildDCNode stores in scope.
        return nodes.stream()
                .filter(node -> node != null && DoraResourceScope.PUBLIC.name().equals(node.getScope()))
                .filter(node -> node.getSourceId() != null)
                .map(DataCenterNodeBean::getSourceId)
                .collect(Collectors.toSet());
    }
}
