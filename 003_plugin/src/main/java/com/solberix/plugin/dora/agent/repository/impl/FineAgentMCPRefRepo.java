/*
 * Reads, upserts and deletes the links between agents and MCP clients through AgentMCPRefDAO. Each
 * method obtains the accessor from ConversationDBAccessorManager and does all of its DAO work
 * inside one runQueryAction or runDMLAction callback. Reads and deletes filter on a single
 * equality restriction, either on agentId or on mcpId. Saving first looks for a row with the same
 * agentId and mcpId pair to choose between update and add. Every failure is logged with its key
 * and rethrown wrapped in a RuntimeException.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.dao.mcp.AgentMCPRefDAO;
import com.solberix.plugin.dora.agent.entity.mcp.AgentMCPRefEntity;
import com.solberix.plugin.dora.agent.repository.AgentMCPRefRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.Collections;
import java.util.List;

/**
 * Agent-MCP 关联仓库实现
 * 处理 Agent 与 MCP Client 的关联数据
 */
@AutoBind
public class FineAgentMCPRefRepo implements AgentMCPRefRepo {

    @Override
    public List<AgentMCPRefEntity> findByAgentId(String agentId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                // Rows are ordered on the sortOrder field. This is the only query in this class
                // that adds a sort, so callers that need a stable order should read by agent.
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("agentId", agentId))
                        .addSort("sortOrder", true);
                List<AgentMCPRefEntity> entities = context.getDAO(AgentMCPRefDAO.class).find(condition);
                // A null DAO result is swapped for an immutable empty list. Callers can then
                // iterate without a null check, but they must not add to the list.
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agent mcp refs by agentId failed, agentId={}", agentId, e);
            // The checked failure is wrapped in a RuntimeException, so callers see an exception
            // and never receive a partial list.
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AgentMCPRefEntity> findByMcpId(String mcpId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("mcpId", mcpId));
                List<AgentMCPRefEntity> entities = context.getDAO(AgentMCPRefDAO.class).find(condition);
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agent mcp refs by mcpId failed, mcpId={}", mcpId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void batchSave(List<AgentMCPRefEntity> entities) {
        // A null or empty list returns before any accessor action is opened, so no database work
        // happens.
        if (entities == null || entities.isEmpty()) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                AgentMCPRefDAO dao = context.getDAO(AgentMCPRefDAO.class);
                // Each entity costs one findOne and one write. For example, three entities produce
                // three lookups, followed by some mix of updates and adds.
                for (AgentMCPRefEntity entity : entities) {
                    // 已存在相同 agentId 与 mcpId 的关联则更新，否则新增
                    QueryCondition condition = new QueryConditionImpl()
                            .addRestriction(new EqRestriction("agentId", entity.getAgentId()))
                            .addRestriction(new EqRestriction("mcpId", entity.getMcpId()));
                    AgentMCPRefEntity old = dao.findOne(condition);
                    if (old != null) {
                        // The row that was found serves only as an existence check. The incoming
                        // entity is passed to update as it is, and nothing from the old row is
                        // merged into it.
                        dao.update(entity);
                    } else {
                        dao.add(entity);
                    }
                }
                // The DML callback must return a value, and nothing useful is produced here.
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Batch save agent mcp refs failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeByAgentId(String agentId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("agentId", agentId));
                // This deletes every link held by the agent, whichever MCP client each link points
                // to.
                context.getDAO(AgentMCPRefDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove agent mcp refs by agentId failed, agentId={}", agentId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeByMcpId(String mcpId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("mcpId", mcpId));
                // This deletes every link to this MCP id across all agents, mirroring
                // removeByAgentId.
                context.getDAO(AgentMCPRefDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove agent mcp refs by mcpId failed, mcpId={}", mcpId, e);
            throw new RuntimeException(e);
        }
    }
}
