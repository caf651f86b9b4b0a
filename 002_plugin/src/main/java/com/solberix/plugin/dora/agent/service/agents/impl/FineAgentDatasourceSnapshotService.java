/*
 * Builds display snapshots for an Agent's linked datasources, so a node deleted later can still be
 * shown by its last known name and types. Ids are cleaned and de-duplicated first, and old
 * snapshots are cut down to those ids. The nodes are then loaded in one batch, along with the
 * datasources behind any BI catalog table nodes, to get their engine type. Each current id gets a
 * new snapshot if its node exists, and otherwise keeps its old one. The lenient entry point logs
 * load failures and falls back to old data, while the strict one throws, and both return null when
 * nothing is left to save.
 */
package com.solberix.plugin.dora.agent.service.agents.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentDatasourceSnapshot;
import com.solberix.plugin.dora.agent.bean.DatasourceBean;
import com.solberix.plugin.dora.agent.bean.config.BiCatalogTableConfig;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.datasource.DatasourceService;
import com.fr.log.FineLoggerFactory;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * 维护 Agent 关联数据源的展示快照。
 * 节点查不到时保留其旧快照作为最后展示信息。
 */
@AutoBind
public class FineAgentDatasourceSnapshotService {

    private final DataCenterService dataCenterService;
    private final DatasourceService datasourceService;

    public FineAgentDatasourceSnapshotService() {
        this(ConversationContext.getBean(DataCenterService.class), ConversationContext.getBean(DatasourceService.class));
    }

    FineAgentDatasourceSnapshotService(DataCenterService dataCenterService, DatasourceService datasourceService) {
        this.dataCenterService = dataCenterService;
        this.datasourceService = datasourceService;
    }

    /**
     * 刷新快照。
     * Data Center 或数据源接口异常时不抛出，只记录日志并尽量保留旧快照。
     * null 表示没有可保存快照。
     */
    public Map<String, AgentDatasourceSnapshot> refreshSnapshots(List<String> datasourceIds,
                                                                 Map<String, AgentDatasourceSnapshot> oldSnapshots) {
        return refreshSnapshots(datasourceIds, oldSnapshots, false);
    }

    /**
     * 刷新快照；接口异常时抛出 IllegalStateException 交给调用方处理。
     * 非空返回值表示当前关联节点的展示快照；null 表示没有可保存快照。
     */
    public Map<String, AgentDatasourceSnapshot> refreshSnapshotsStrict(List<String> datasourceIds,
                                                                       Map<String, AgentDatasourceSnapshot> oldSnapshots) {
        return refreshSnapshots(datasourceIds, oldSnapshots, true);
    }

    /**
     * Shared body of both public methods. The strict flag only decides whether a failed load
     * throws or falls back.
     */
    private Map<String, AgentDatasourceSnapshot> refreshSnapshots(List<String> datasourceIds,
                                                                  Map<String, AgentDatasourceSnapshot> oldSnapshots,
                                                                  boolean strict) {
        if (datasourceIds == null || datasourceIds.isEmpty()) {
            return null;
        }

        // Drops blank ids and duplicates but keeps the first-seen order. Example: ["a", " ", "a",
        // "b"] becomes {a, b}.
        Set<String> nodeIds = datasourceIds.stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        if (nodeIds.isEmpty()) {
            return null;
        }

        // Old snapshots for ids no longer linked are dropped here, so they cannot survive even
        // when loading fails.
        Map<String, AgentDatasourceSnapshot> retainedSnapshots = retainCurrentSnapshots(nodeIds, oldSnapshots);
        List<DataCenterNodeBean> nodes;
        try {
            nodes = dataCenterService.getByIds(nodeIds);
        } catch (Exception e) {
            if (strict) {
                throw new IllegalStateException("Load Data Center nodes for Agent datasource snapshots failed", e);
            }
            FineLoggerFactory.getLogger().error(
                    "Load Data Center nodes for Agent datasource snapshots failed, datasourceIds={}",
                    nodeIds, e
            );
            // In lenient mode, a failed node load returns the retained old snapshots, or null if
            // there are none.
            return emptyToNull(retainedSnapshots);
        }
        // An empty or null batch is treated like a failed load, so every id keeps its old
        // snapshot.
        if (nodes == null || nodes.isEmpty()) {
            return emptyToNull(retainedSnapshots);
        }
        // Nodes with no id are skipped. If the service returns the same id twice, the first node
        // wins.
        Map<String, DataCenterNodeBean> nodeMap = nodes.stream()
                .filter(Objects::nonNull)
                .filter(node -> StringUtils.isNotBlank(node.getId()))
                .collect(Collectors.toMap(
                        DataCenterNodeBean::getId,
                        Function.identity(),
                        (left, right) -> left,
                        LinkedHashMap::new
                ));
        // Loaded after the nodes, since it needs their source ids. In strict mode it can also
        // throw.
        Map<String, DatasourceBean> datasourceMap = loadBiCatalogDatasources(nodes, strict);

        Map<String, AgentDatasourceSnapshot> snapshots = new LinkedHashMap<>();
        // Iterating nodeIds rather than the loaded nodes keeps the result in input order. It also
        // limits the result to the requested ids.
        for (String nodeId : nodeIds) {
            DataCenterNodeBean node = nodeMap.get(nodeId);
            AgentDatasourceSnapshot oldSnapshot = retainedSnapshots.get(nodeId);
            // A node that has disappeared keeps its old snapshot. If it has none, it is left out
            // of the result.
            if (node == null) {
                if (oldSnapshot != null) {
                    snapshots.put(nodeId, oldSnapshot);
                }
                continue;
            }
            snapshots.put(nodeId, buildSnapshot(node, datasourceMap.get(node.getSourceId()), oldSnapshot));
        }
        return emptyToNull(snapshots);
    }

    /**
     * Without a datasource service, no engine types are loaded, and BI catalog snapshots fall back
     * to their old engine type.
     */
    private Map<String, DatasourceBean> loadBiCatalogDatasources(List<DataCenterNodeBean> nodes, boolean strict) {
        if (datasourceService == null) {
            return Collections.emptyMap();
        }
        // Only BI catalog table nodes with a non-blank source id need a datasource lookup.
        Set<String> datasourceIds = nodes.stream()
                .filter(Objects::nonNull)
                .filter(node -> StringUtils.equals(NodeType.BI_CATALOG_TABLE.name(), node.getNodeType()))
                .map(DataCenterNodeBean::getSourceId)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        if (datasourceIds.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            List<DatasourceBean> datasources = datasourceService.getDatasourcesByIds(datasourceIds);
            if (datasources == null || datasources.isEmpty()) {
                return Collections.emptyMap();
            }
            // Datasources are keyed by id, and the first entry wins on duplicates.
            return datasources.stream()
                    .filter(Objects::nonNull)
                    .filter(dataSource -> StringUtils.isNotBlank(dataSource.getId()))
                    .collect(Collectors.toMap(
                            DatasourceBean::getId,
                            Function.identity(),
                            (left, right) -> left
                    ));
        } catch (Exception e) {
            if (strict) {
                throw new IllegalStateException("Load BI catalog datasources for Agent snapshots failed", e);
            }
            FineLoggerFactory.getLogger().error(
                    "Load BI catalog datasources for Agent snapshots failed, datasourceIds={}",
                    datasourceIds, e
            );
            // In lenient mode, a failed lookup yields no datasources, so buildSnapshot keeps each
            // node's previous engine type.
            return Collections.emptyMap();
        }
    }

    /**
     * Name, node type and analysis type always come from the current node. Engine type is set only
     * for BI catalog tables, so other snapshots have none.
     */
    private AgentDatasourceSnapshot buildSnapshot(DataCenterNodeBean node, DatasourceBean datasource,
                                                  AgentDatasourceSnapshot oldSnapshot) {
        AgentDatasourceSnapshot snapshot = AgentDatasourceSnapshot.builder()
                .displayName(node.getNodeName())
                .nodeType(node.getNodeType())
                .analysisType(node.getAnalysisType())
                .build();
        if (!StringUtils.equals(NodeType.BI_CATALOG_TABLE.name(), node.getNodeType())) {
            return snapshot;
        }
        // The engine type is read only when the datasource config is a BiCatalogTableConfig.
        // Otherwise, for example when the lookup failed or returned nothing, the old snapshot's
        // engine type is carried over, or null if there was no old snapshot.
        if (datasource != null && datasource.getConfig() instanceof BiCatalogTableConfig) {
            BiCatalogTableConfig config = (BiCatalogTableConfig) datasource.getConfig();
            snapshot.setEngineType(config.getEngineType());
        } else {
            snapshot.setEngineType(oldSnapshot == null ? null : oldSnapshot.getEngineType());
        }
        return snapshot;
    }

    /**
     * Keeps only the old snapshots whose ids are still linked, in nodeIds order.
     */
    private Map<String, AgentDatasourceSnapshot> retainCurrentSnapshots(Set<String> nodeIds,
                                                                        Map<String, AgentDatasourceSnapshot> oldSnapshots) {
        if (oldSnapshots == null || oldSnapshots.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, AgentDatasourceSnapshot> retained = new LinkedHashMap<>();
        for (String nodeId : nodeIds) {
            AgentDatasourceSnapshot snapshot = oldSnapshots.get(nodeId);
            if (snapshot != null) {
                retained.put(nodeId, snapshot);
            }
        }
        return retained;
    }

    /**
     * Maps an empty result to null, the callers' signal that there is nothing to save.
     */
    private Map<String, AgentDatasourceSnapshot> emptyToNull(Map<String, AgentDatasourceSnapshot> snapshots) {
        return snapshots == null || snapshots.isEmpty() ? null : snapshots;
    }
}
