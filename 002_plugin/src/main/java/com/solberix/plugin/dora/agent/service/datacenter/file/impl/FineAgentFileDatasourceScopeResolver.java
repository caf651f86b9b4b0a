/*
 * Resolves an agent's bound datasource node ids into file scopes, keeping only EXCEL or CSV nodes
 * that have a source id. Both resolve and hasFileDatasource go through resolveAll, which
 * deduplicates the ids and then serves results from a Caffeine cache keyed by agent id, update
 * time and ordered node ids. On a cache miss it loads the nodes from DataCenterService. Agents
 * without an id or update time bypass the cache and load every time.
 */
package com.solberix.plugin.dora.agent.service.datacenter.file.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.context.ConversationContext;
import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.bean.datacenter.DataCenterNodeBean;
import com.solberix.plugin.dora.agent.bean.enums.NodeType;
import com.solberix.plugin.dora.agent.service.datacenter.DataCenterService;
import com.solberix.plugin.dora.agent.service.datacenter.file.AgentFileDatasourceScopeResolver;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasourceScopeDTO;
import com.fr.essential.caffeine.cache.Cache;
import com.fr.essential.caffeine.cache.Caffeine;
import com.fr.stable.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@AutoBind
public class FineAgentFileDatasourceScopeResolver implements AgentFileDatasourceScopeResolver {

    /**
     * Entries expire five minutes after being written, so node changes that leave the agent's
     * update time alone show up within that window.
     */
    private static final long CACHE_EXPIRE_MINUTES = 5L;
    private static final long CACHE_MAX_SIZE = 2_000L;

    private final DataCenterService dataCenterService = ConversationContext.getBean(DataCenterService.class);
    /**
     * Cached values are the unmodifiable lists built by loadFileScopes, so callers sharing a
     * cached entry cannot alter it.
     */
    private final Cache<String, List<FileDatasourceScopeDTO>> scopeCache = Caffeine.newBuilder()
            .maximumSize(CACHE_MAX_SIZE)
            .expireAfterWrite(CACHE_EXPIRE_MINUTES, TimeUnit.MINUTES)
            .build();

    @Override
    public List<FileDatasourceScopeDTO> resolve(AgentBean agent, String requestedNodeId) {
        List<FileDatasourceScopeDTO> scopes = resolveAll(agent);
        // A null or empty requestedNodeId returns every scope. Otherwise at most one scope is
        // returned, matched by exact node id, and an unbound or non-file node gives an empty list.
        if (StringUtils.isEmpty(requestedNodeId)) {
            return scopes;
        }
        for (FileDatasourceScopeDTO scope : scopes) {
            if (requestedNodeId.equals(scope.getNodeId())) {
                return Collections.singletonList(scope);
            }
        }
        return Collections.emptyList();
    }

    @Override
    public boolean hasFileDatasource(AgentBean agent) {
        return !resolveAll(agent).isEmpty();
    }

    private List<FileDatasourceScopeDTO> resolveAll(AgentBean agent) {
        List<String> nodeIds = normalizeNodeIds(agent);
        if (nodeIds.isEmpty()) {
            return Collections.emptyList();
        }
        // A null key means the agent lacks an id or update time, so nothing is cached for it.
        String cacheKey = buildCacheKey(agent, nodeIds);
        if (cacheKey == null) {
            return loadFileScopes(nodeIds);
        }
        List<FileDatasourceScopeDTO> cached = scopeCache.getIfPresent(cacheKey);
        if (cached != null) {
            return cached;
        }
        List<FileDatasourceScopeDTO> scopes = loadFileScopes(nodeIds);
        // Empty results are cached too, since only a null from getIfPresent counts as a miss.
        scopeCache.put(cacheKey, scopes);
        return scopes;
    }

    private List<String> normalizeNodeIds(AgentBean agent) {
        if (agent == null || agent.getDatasourceIds() == null || agent.getDatasourceIds().isEmpty()) {
            return Collections.emptyList();
        }
        // Drops blanks and duplicates while keeping first-seen order, e.g. [b, a, b, ""] becomes
        // [b, a]. That order fixes both the cache key and the scope order.
        LinkedHashSet<String> nodeIds = new LinkedHashSet<>();
        for (String nodeId : agent.getDatasourceIds()) {
            if (StringUtils.isNotEmpty(nodeId)) {
                nodeIds.add(nodeId);
            }
        }
        return new ArrayList<>(nodeIds);
    }

    private String buildCacheKey(AgentBean agent, List<String> nodeIds) {
        if (agent == null || StringUtils.isEmpty(agent.getId()) || agent.getUpdatedAt() == null) {
            return null;
        }
        // For id "ag" with updatedAt printing as 7 and nodes [n1, x], the key is "ag|7|2:n1|1:x".
        StringBuilder key = new StringBuilder(agent.getId())
                .append('|')
                .append(agent.getUpdatedAt());
        // 节点 id 前加长度，避免拼接后产生歧义
        for (String nodeId : nodeIds) {
            key.append('|')
                    .append(nodeId.length())
                    .append(':')
                    .append(nodeId);
        }
        return key.toString();
    }

    private List<FileDatasourceScopeDTO> loadFileScopes(List<String> nodeIds) {
        Map<String, DataCenterNodeBean> nodeMap = new LinkedHashMap<>();
        // One batched lookup fetches all nodes, and the map drops nulls and id-less nodes so the
        // next loop can look them up by id.
        for (DataCenterNodeBean node : dataCenterService.getByIds(new LinkedHashSet<>(nodeIds))) {
            if (node != null && StringUtils.isNotEmpty(node.getId())) {
                nodeMap.put(node.getId(), node);
            }
        }
        List<FileDatasourceScopeDTO> scopes = new ArrayList<>();
        // Walking nodeIds rather than the returned nodes keeps the agent's binding order, whatever
        // order getByIds returns.
        for (String nodeId : nodeIds) {
            DataCenterNodeBean node = nodeMap.get(nodeId);
            // isFileNode rejects null first, so getSourceId is only called on a real node. Missing
            // nodes, non-file nodes and nodes without a source id are skipped silently.
            if (!isFileNode(node) || StringUtils.isEmpty(node.getSourceId())) {
                continue;
            }
            scopes.add(FileDatasourceScopeDTO.builder()
                    .nodeId(node.getId())
                    .sourceId(node.getSourceId())
                    .nodeName(node.getNodeName())
                    .build());
        }
        return Collections.unmodifiableList(scopes);
    }

    private boolean isFileNode(DataCenterNodeBean node) {
        // Compares the stored type string exactly with the EXCEL and CSV enum names, so case
        // matters.
        return node != null
                && (NodeType.EXCEL.name().equals(node.getNodeType())
                || NodeType.CSV.name().equals(node.getNodeType()));
    }
}
