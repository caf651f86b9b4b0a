/*
 * Implements AgentRepo on the conversation database accessor. Each method runs one DML action for
 * writes or one query action for reads, gets AgentDAO from the action context and filters with a
 * QueryCondition of equality or IN restrictions on entity fields. List-returning methods never
 * return null: a null DAO result becomes an empty list. Every exception from an action is logged
 * and rethrown wrapped in RuntimeException, so callers only see unchecked exceptions.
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

@AutoBind
public class FineAgentRepo implements AgentRepo {

    @Override
    public void save(AgentEntity entity) {
        try {
            // The existence check and the write happen inside the same DML action, so save acts as
            // an insert for a new id and as an update for an id already stored.
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                AgentDAO dao = context.getDAO(AgentDAO.class);
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", entity.getId()));
                // The choice rests only on the entity's id: any stored row with that id makes this
                // an update of the whole entity.
                if (dao.findOne(condition) != null) {
                    dao.update(entity);
                } else {
                    dao.add(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save agent failed", e);
            // Wrapping keeps the original failure as the cause while the interface methods declare
            // no checked exceptions. The failure is logged here, even if the caller also logs it.
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("id", id));
                // Deletes by a condition on id without loading the entity first.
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
                // A condition with no restrictions selects every agent row.
                List<AgentEntity> entities = context.getDAO(AgentDAO.class)
                        .find(new QueryConditionImpl());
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
                List<Object> names = context.getDAO(AgentDAO.class)
                        .findInProjection(new QueryConditionImpl(), new String[]{"name"});
                if (names == null || names.isEmpty()) {
                    return Collections.emptyList();
                }
                // Null names are dropped and the rest converted with String.valueOf, so a
                // non-String value still becomes text. Duplicate names are kept.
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
                // The DAO result is returned as is, so callers must handle a null return when no
                // agent has this id.
                return context.getDAO(AgentDAO.class).findOne(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agent by id failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AgentEntity> findByIds(List<String> ids) {
        // Null or empty input returns an empty list without opening a query.
        if (ids == null || ids.isEmpty()) {
            return Collections.emptyList();
        }
        // Null and empty ids are dropped and duplicates collapsed, keeping first-seen order. For
        // example, [a, null, a, "", b] becomes {a, b}.
        LinkedHashSet<Object> safeIds = ids.stream()
                .filter(id -> id != null && !id.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // If every id was blank, return here so that an IN restriction with no values is never
        // built.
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
                // Exact equality on status, so a null status argument becomes an equality
                // restriction on null.
                List<AgentEntity> entities = context.getDAO(AgentDAO.class).find(condition);
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agents by status failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AgentEntity> findByStatusAndType(String status, String agentType) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                // Both restrictions go on one condition, so a row has to match the status and the
                // agent type.
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("status", status))
                        .addRestriction(new EqRestriction("agentType", agentType));
                List<AgentEntity> entities = context.getDAO(AgentDAO.class).find(condition);
                return entities != null ? entities : Collections.emptyList();
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agents by status and type failed, status={}, agentType={}", status, agentType, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AgentEntity> findByCreatedBy(String createdBy) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("createdBy", createdBy));
                // Same lookup pattern as the status query, but on the createdBy column.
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
            // Counts over an empty condition, so the result is the total number of agent rows.
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                            context -> context.getDAO(AgentDAO.class).count(new QueryConditionImpl()));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Count agents failed", e);
            throw new RuntimeException(e);
        }
    }
}
