/*
 * Declares how an agent's datasource bindings become file datasource scopes.
 */
package com.solberix.plugin.dora.agent.service.datacenter.file;

import com.solberix.plugin.dora.agent.bean.AgentBean;
import com.solberix.plugin.dora.agent.service.dto.datacenter.file.FileDatasourceScopeDTO;

import java.util.List;

/**
 * 基于 Agent 数据源绑定解析文件数据源范围。
 */
public interface AgentFileDatasourceScopeResolver {

    /**
     * FineAgentFileDatasourceScopeResolver returns every bound file scope when requestedNodeId is
     * empty, otherwise at most the matching one.
     */
    List<FileDatasourceScopeDTO> resolve(AgentBean agent, String requestedNodeId);

    boolean hasFileDatasource(AgentBean agent);
}
