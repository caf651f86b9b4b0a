/*
 * Stores MCP configs by id, with a batch lookup by id list alongside find all, find one, save and
 * remove.
 */
package com.solberix.plugin.dora.agent.repository;

import com.solberix.plugin.dora.agent.entity.mcp.MCPConfigEntity;

import java.util.List;

public interface MCPConfigRepo {
    List<MCPConfigEntity> findAll();
    MCPConfigEntity findById(String id);
    List<MCPConfigEntity> findByIds(List<String> ids);
    void save(MCPConfigEntity entity);
    void remove(String id);
}
