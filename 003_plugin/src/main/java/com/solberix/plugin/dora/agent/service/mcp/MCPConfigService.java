/*
 * Declares operations to list, look up, save and delete MCP configuration beans by id, plus
 * checking and clearing references to a configuration.
 */
package com.solberix.plugin.dora.agent.service.mcp;

import com.solberix.plugin.dora.agent.bean.MCPConfigBean;

import java.util.List;

/**
 * MCP 配置服务接口
 */
public interface MCPConfigService {
    List<MCPConfigBean> getAllMCPConfigs();

    MCPConfigBean getMCPConfigById(String id);

    List<MCPConfigBean> getMCPConfigsByIds(List<String> ids);

    List<MCPConfigBean> getEnabledMCPConfigsByIds(List<String> ids);

    void saveMCPConfig(MCPConfigBean bean);

    void deleteMCPConfig(String id);

    boolean isMCPConfigReferenced(String id);

    void clearMCPConfigReference(String id);
}
