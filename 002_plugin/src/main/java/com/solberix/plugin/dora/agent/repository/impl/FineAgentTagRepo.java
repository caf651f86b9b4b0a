/*
 * Reads and writes agent tag entities through AgentTagDAO, in the same shape as the tag group
 * repository: a sorted full listing, lookup by one or several ids, upsert, delete, and a batched
 * replaceAll. Queries go through runQueryAction and writes through runDMLAction on the
 * conversation database accessor, and each lambda fetches the DAO from its context. Id lists are
 * cleaned by toSafeIdSet before they reach an InRestriction. Any exception is logged and rethrown
 * as RuntimeException with the original exception as its cause.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.dao.tag.AgentTagDAO;
import com.solberix.plugin.dora.agent.entity.tag.AgentTagEntity;
import com.solberix.plugin.dora.agent.repository.AgentTagRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

@AutoBind
public class FineAgentTagRepo implements AgentTagRepo {
    @Override
    public List<AgentTagEntity> findAll() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addSort("sortOrder", true);
                List<AgentTagEntity> entities = context.getDAO(AgentTagDAO.class).find(condition);
                // A null from the DAO becomes an immutable empty list, which callers must not
                // modify.
                return entities == null ? Collections.emptyList() : entities;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find all agent tags failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public AgentTagEntity findById(String id) {
        try {
            // The result is returned unchanged. save relies on this same call returning null for a
            // missing row, so expect null for an unknown id.
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context ->
                    context.getDAO(AgentTagDAO.class).getById(id));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agent tag by id failed, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<AgentTagEntity> findByIds(List<String> ids) {
        // Cleaning happens before the query, so [null, ""] returns an empty list without touching
        // the database.
        LinkedHashSet<Object> safeIds = toSafeIdSet(ids);
        if (safeIds.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new InRestriction("id", safeIds));
                List<AgentTagEntity> entities = context.getDAO(AgentTagDAO.class).find(condition);
                return entities == null ? Collections.emptyList() : entities;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agent tags by ids failed, size={}", safeIds.size(), e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void save(AgentTagEntity entity) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                AgentTagDAO dao = context.getDAO(AgentTagDAO.class);
                // This is an upsert keyed on the entity's id. An id not yet stored is added, and
                // an existing one is updated in place.
                if (dao.getById(entity.getId()) == null) {
                    dao.add(entity);
                } else {
                    dao.update(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save agent tag failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                // The id goes to the DAO unfiltered, unlike the cleaned ids in replaceAll.
                context.getDAO(AgentTagDAO.class).remove(id);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove agent tag failed, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void replaceAll(List<AgentTagEntity> entities, List<String> deletedIds) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                AgentTagDAO dao = context.getDAO(AgentTagDAO.class);
                // For example, deletedIds ["x", null, "x"] cleans to {"x"}, which gives one bulk
                // delete for "x". An empty result skips the delete entirely.
                LinkedHashSet<Object> removeIds = toSafeIdSet(deletedIds);
                if (!removeIds.isEmpty()) {
                    dao.remove(new QueryConditionImpl().addRestriction(new InRestriction("id", removeIds)));
                }
                if (entities != null) {
                    // Deletions run before these upserts, so an id present in both lists is
                    // removed and then written again. Tags named in neither list stay in the table
                    // unchanged.
                    for (AgentTagEntity entity : entities) {
                        if (dao.getById(entity.getId()) == null) {
                            dao.add(entity);
                        } else {
                            dao.update(entity);
                        }
                    }
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Replace agent tags failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes null and empty ids and duplicates while keeping first-seen order, and returns a new
     * empty set for null or empty input.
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
