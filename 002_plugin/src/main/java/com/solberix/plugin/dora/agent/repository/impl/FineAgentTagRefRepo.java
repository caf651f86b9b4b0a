/*
 * Keeps the links between agents and tags, using the agentId and tagId columns, through
 * AgentTagRefDAO from the conversation database accessor. Reads filter by one agent or by a set of
 * agents and sort by sortOrder. Writes either replace one agent's links wholesale or delete links
 * by agent or by tag. The methods that take a list clean it with toSafeIdSet and return early,
 * without reaching the database, when no usable id is left. Any database failure is logged with
 * its key or the id count and rethrown as RuntimeException.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.dao.tag.AgentTagRefDAO;
import com.solberix.plugin.dora.agent.entity.tag.AgentTagRefEntity;
import com.solberix.plugin.dora.agent.repository.AgentTagRefRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

@AutoBind
public class FineAgentTagRefRepo implements AgentTagRefRepo {
    @Override
    public List<AgentTagRefEntity> findByAgentId(String agentId) {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                // agentId goes into EqRestriction without any null or empty check, unlike in
                // replaceByAgentId.
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("agentId", agentId))
                        .addSort("sortOrder", true);
                List<AgentTagRefEntity> entities = context.getDAO(AgentTagRefDAO.class).find(condition);
                // A null from the DAO becomes an immutable empty list, so the result must not be
                // modified.
                return entities == null ? Collections.emptyList() : entities;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agent tag refs by agent id failed, agentId={}", agentId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AgentTagRefEntity> findByAgentIds(List<String> agentIds) {
        // The ids are cleaned before the try block, so input such as [null, ""] returns an empty
        // list without running a query.
        LinkedHashSet<Object> safeIds = toSafeIdSet(agentIds);
        if (safeIds.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new InRestriction("agentId", safeIds))
                        .addSort("sortOrder", true);
                List<AgentTagRefEntity> entities = context.getDAO(AgentTagRefDAO.class).find(condition);
                return entities == null ? Collections.emptyList() : entities;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agent tag refs by agent ids failed, size={}", safeIds.size(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void replaceByAgentId(String agentId, List<AgentTagRefEntity> entities) {
        // A null or empty agentId returns without any write, and entities is ignored as well.
        if (agentId == null || agentId.isEmpty()) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                AgentTagRefDAO dao = context.getDAO(AgentTagRefDAO.class);
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("agentId", agentId));
                // Every existing ref of this agent is removed before the new ones are added.
                // Passing null or an empty list therefore clears all of the agent's tags.
                dao.remove(condition);
                if (entities != null) {
                    for (AgentTagRefEntity entity : entities) {
                        // This is a plain add with no lookup, because the agent's rows were just
                        // deleted. The agentId field of each entity is not compared with the
                        // argument, so each entity is stored exactly as given.
                        dao.add(entity);
                    }
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Replace agent tag refs failed, agentId={}", agentId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeByAgentId(String agentId) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new EqRestriction("agentId", agentId));
                context.getDAO(AgentTagRefDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove agent tag refs by agent id failed, agentId={}", agentId, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void removeByTagIds(List<String> tagIds) {
        // If no usable tag id is left after cleaning, the method returns without starting a DML
        // action.
        LinkedHashSet<Object> safeIds = toSafeIdSet(tagIds);
        if (safeIds.isEmpty()) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new InRestriction("tagId", safeIds));
                context.getDAO(AgentTagRefDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove agent tag refs by tag ids failed, size={}", safeIds.size(), e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Filters out null and empty ids and removes duplicates in first-seen order. Null or empty
     * input yields a new empty set, which the callers treat as "nothing to do".
     */
    private LinkedHashSet<Object> toSafeIdSet(List<String> ids) {
        if (ids == null || ids.isEmpty()) {
            return new LinkedHashSet<>();
        }
        return ids.stream()
                .filter(id -> id != null && !id.isEmpty())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
