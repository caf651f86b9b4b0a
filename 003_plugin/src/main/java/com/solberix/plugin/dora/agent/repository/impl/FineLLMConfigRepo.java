/*
 * Saves, removes and looks up LLM configuration entities through the conversation database
 * accessor. Entities are passed and returned directly, with no bean conversion. save chooses
 * between update and add by first looking up the id inside the same DML action, and each method
 * gets its DAO from the action's context. No method checks its arguments; any failure is logged
 * without the id and rethrown as RuntimeException.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.dao.llm.LLMConfigDAO;
import com.solberix.plugin.dora.agent.entity.llm.LLMConfigEntity;
import com.solberix.plugin.dora.agent.repository.LLMConfigRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;

import java.util.Collections;
import java.util.List;

/**
 * 模块说明：
 *
 * LLM配置仓储实现
 */
@AutoBind
public class FineLLMConfigRepo implements LLMConfigRepo {

    /**
     * 保存LLM配置
     *
     * 入参：entity:LLM配置实体
     * 出参：无
     * 功能：如果id已存在则更新，否则新增
     */
    @Override
    public void save(LLMConfigEntity entity) {
        try {
            // The existence check and the write that follows both run inside this one DML action.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((DAOContext context) -> {
                LLMConfigDAO dao = context.getDAO(LLMConfigDAO.class);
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
            FineLoggerFactory.getLogger().error("Save llm config failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 移除LLM配置
     *
     * 入参：id:主键id
     * 出参：无
     * 功能：根据id删除数据
     */
    @Override
    public void remove(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction((DAOContext context) -> {
                // Removal goes through a condition on id, so every row with that id is deleted.
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                context.getDAO(LLMConfigDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove llm config failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 查询所有LLM配置
     *
     * 入参：无
     * 出参：LLMConfigEntity列表
     * 功能：查询所有数据
     */
    @Override
    public List<LLMConfigEntity> findAll() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> {
                // An empty condition carries no restrictions, so every row is read.
                List<LLMConfigEntity> entities = context.getDAO(LLMConfigDAO.class)
                        .find(new QueryConditionImpl());
                // A null DAO result becomes an empty list, so callers can iterate without a null
                // check.
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find all llm configs failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据id查询LLM配置
     *
     * 入参：id:主键id
     * 出参：LLMConfigEntity
     * 功能：根据id查询单个数据
     */
    @Override
    public LLMConfigEntity findById(String id) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction((DAOContext context) -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                // The entity is returned as the DAO gives it, and a missing id is not turned into
                // an exception here.
                return context.getDAO(LLMConfigDAO.class).findOne(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find llm config by id failed", e);
            throw new RuntimeException(e);
        }
    }
}
