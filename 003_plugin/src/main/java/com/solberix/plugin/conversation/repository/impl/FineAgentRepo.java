/*
 * Stores and looks up agent records through the conversation DB accessor. Each method builds a
 * QueryCondition from equality or IN restrictions on one column and gets the AgentDAO from the
 * context passed into a runQueryAction or runDMLAction callback. It returns whatever the callback
 * produces. List lookups swap a null DAO result for an empty list, while findById can return null
 * when nothing matches. Every database failure is logged and rethrown wrapped in a
 * RuntimeException. The methods share no state and can be called in any order.
 */
package com.solberix.plugin.conversation.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.conversation.dao.agent.AgentDAO;
import com.solberix.plugin.conversation.entity.agent.AgentEntity;
import com.solberix.plugin.conversation.repository.AgentRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Agent 仓库实现
 */
@AutoBind
public class FineAgentRepo implements AgentRepo {

    @Override
    public void save(AgentEntity entity) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                AgentDAO dao = context.getDAO(AgentDAO.class);

                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", entity.getId()));
                AgentEntity existing = dao.findOne(condition);

                if (existing != null) {
                    dao.update(entity);
                } else {
                    dao.add(entity);
                }
                // The callback has to return a value, and a save has no result, so null is
                // returned.
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save agent failed", e);
            // Wrapping in RuntimeException is needed because Exception is checked and this method
            // declares no throws clause; the cause is kept and has already been logged.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                context.getDAO(AgentDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove agent failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AgentEntity> findAll() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                List<AgentEntity> entities = context.getDAO(AgentDAO.class).find(new QueryConditionImpl());
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find all agents failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<String> findAllNames() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                List<Object> names = context.getDAO(AgentDAO.class).findInProjection(new QueryConditionImpl(), "name");
                if (names == null || names.isEmpty()) {
                    return Collections.emptyList();
                }
                // Drops null names and turns the rest into strings with String.valueOf, keeping
                // the DAO's order; for example ["x", null, "y"] becomes ["x", "y"].
                return names.stream()
                        .filter(Objects::nonNull)
                        .map(String::valueOf)
                        .collect(Collectors.toList());
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find all agent names failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public AgentEntity findById(String id) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                return context.getDAO(AgentDAO.class).findOne(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agent by id failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AgentEntity> findByIds(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }

        // Drops null and empty ids and removes duplicates while keeping first-seen order. For
        // example ["a", "", null, "a", "b"] becomes {a, b}. If nothing is left, no IN query is
        // sent.
        LinkedHashSet<Object> safeIds = ids.stream()
                .filter(id -> id != null && !id.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (safeIds.isEmpty()) {
            return Collections.emptyList();
        }

        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new InRestriction("id", safeIds));
                List<AgentEntity> entities = context.getDAO(AgentDAO.class).find(condition);
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            // Only the number of ids is logged, not the ids themselves.
            FineLoggerFactory.getLogger().error("Find agents by ids failed, size={}", safeIds.size(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AgentEntity> findByStatus(String status) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("status", status));
                List<AgentEntity> entities = context.getDAO(AgentDAO.class).find(condition);
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agents by status failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AgentEntity> findByCreatedBy(String createdBy) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("createdBy", createdBy));
                List<AgentEntity> entities = context.getDAO(AgentDAO.class).find(condition);
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agents by createdBy failed, createdBy={}", createdBy, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AgentEntity> findByLLMConfigId(String id) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("llmConfigId", id));
                List<AgentEntity> entities = context.getDAO(AgentDAO.class).find(condition);
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agents by llm config id failed, llm config Id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public long count() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                return context.getDAO(AgentDAO.class).count(new QueryConditionImpl());
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Count agents failed", e);
            throw new RuntimeException(e);
        }
    }
}
