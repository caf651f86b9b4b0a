/*
 * Saves, removes and looks up MCP configuration entities through the conversation database
 * accessor, working on entities directly without bean conversion. save looks for an existing id
 * and then updates or adds within one DML action. Reads run as query actions, and the list reads
 * replace a null result with an empty list. findByIds is the only method with an input guard, and
 * it sends all ids in a single IN query. Failures are logged and rethrown as RuntimeException.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.dao.mcp.MCPConfigDAO;
import com.solberix.plugin.dora.agent.entity.mcp.MCPConfigEntity;
import com.solberix.plugin.dora.agent.repository.MCPConfigRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 模块说明：
 *
 * MCP配置仓储实现
 */
@AutoBind
public class FineMCPConfigRepo implements MCPConfigRepo {

    /**
     * 保存MCP配置
     *
     * 入参：entity:MCP配置实体
     * 出参：无
     * 功能：如果id已存在则更新，否则新增
     */
    @Override
    public void save(MCPConfigEntity entity) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((DAOContext context) -> {
                // The DAO comes from this action's context, so the lookup and the write below run
                // in the same action.
                MCPConfigDAO dao = context.getDAO(MCPConfigDAO.class);
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", entity.getId()));
                // When a row with this id exists, the entity is written with update; otherwise it
                // is added as a new row.
                if (dao.findOne(condition) != null) {
                    dao.update(entity);
                } else {
                    dao.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save mcp config failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 移除MCP配置
     *
     * 入参：id:主键id
     * 出参：无
     * 功能：根据id删除数据
     */
    @Override
    public void remove(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((DAOContext context) -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                // Removal goes through a condition on id, so every row with that id is deleted.
                context.getDAO(MCPConfigDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove mcp config failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 查询所有MCP配置
     *
     * 入参：无
     * 出参：MCPConfigEntity列表
     * 功能：查询所有数据
     */
    @Override
    public List<MCPConfigEntity> findAll() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> {
                // An empty condition carries no restrictions, so every row is read.
                List<MCPConfigEntity> entities = context.getDAO(MCPConfigDAO.class)
                        .find(new QueryConditionImpl());
                // A null DAO result becomes an empty list.
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find all mcp configs failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据id查询MCP配置
     *
     * 入参：id:主键id
     * 出参：MCPConfigEntity
     * 功能：根据id查询单个数据
     */
    @Override
    public MCPConfigEntity findById(String id) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                // The entity is returned as findOne gives it, with no conversion or extra check.
                return context.getDAO(MCPConfigDAO.class).findOne(condition);
            });
        } catch (Exception e) {
            // Unlike the other failure logs in this class, this one includes the id.
            FineLoggerFactory.getLogger().error("Find mcp config by id failed, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据id列表批量查询MCP配置
     *
     * 入参：ids主键id列表
     * 出参：MCPConfigEntity列表
     * 功能：根据多个id查询数据
     */
    @Override
    public List<MCPConfigEntity> findByIds(List<String> ids) {
        // A null or empty id list returns an empty list without querying, so no IN restriction is
        // built with no values.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new InRestriction("id", new LinkedHashSet<>(ids)));
                List<MCPConfigEntity> entities = context.getDAO(MCPConfigDAO.class).find(condition);
                // A null DAO result becomes an empty list.
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find mcp configs by ids failed", e);
            throw new RuntimeException(e);
        }
    }
}
