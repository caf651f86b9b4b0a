/*
 * Stores agent tag group entities through the conversation database accessor. Reads run via
 * runQueryAction and writes via runDMLAction, and each lambda fetches AgentTagGroupDAO from the
 * context it is given. Every public method catches any exception, logs it and rethrows it wrapped
 * in RuntimeException, so callers see a single unchecked failure type. save and replaceAll choose
 * between insert and update by looking the id up first. replaceAll runs its cleaned deletions and
 * its upserts inside one runDMLAction call.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.dao.tag.AgentTagGroupDAO;
import com.solberix.plugin.dora.agent.entity.tag.AgentTagGroupEntity;
import com.solberix.plugin.dora.agent.repository.AgentTagGroupRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.InRestriction;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

@AutoBind
public class FineAgentTagGroupRepo implements AgentTagGroupRepo {
    @Override
    public List<AgentTagGroupEntity> findAll() {
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context -> {
                QueryCondition condition = new QueryConditionImpl()
                        .addSort("sortOrder", true);
                List<AgentTagGroupEntity> entities = context.getDAO(AgentTagGroupDAO.class).find(condition);
                // A null from the DAO becomes an immutable empty list, so callers can iterate
                // without a null check but must not add to the result.
                return entities == null ? Collections.emptyList() : entities;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find all agent tag groups failed", e);
            // The caught exception is kept as the cause, so the stack trace of the DAO failure
            // survives the wrapping.
            throw new RuntimeException(e);
        }
    }

    @Override
    public AgentTagGroupEntity findById(String id) {
        try {
            // The getById result is passed through unchanged. save treats null from this same call
            // as "no such row", so callers should be ready for null on an unknown id.
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(context ->
                    context.getDAO(AgentTagGroupDAO.class).getById(id));
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Find agent tag group by id failed, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void save(AgentTagGroupEntity entity) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                AgentTagGroupDAO dao = context.getDAO(AgentTagGroupDAO.class);
                // This is an upsert keyed on the entity's id, which must be non-null. For example,
                // a first save of id "g1" finds nothing and adds it, and a second save of "g1"
                // finds the row and updates it.
                if (dao.getById(entity.getId()) == null) {
                    dao.add(entity);
                } else {
                    dao.update(entity);
                }
                // The action lambda must yield a value, and save has nothing to report.
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Save agent tag group failed", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(String id) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                // The id goes to the DAO as given, without the null/empty filtering that
                // replaceAll applies to its ids.
                context.getDAO(AgentTagGroupDAO.class).remove(id);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error("Remove agent tag group failed, id={}", id, e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void replaceAll(List<AgentTagGroupEntity> entities, List<String> deletedIds) {
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(context -> {
                AgentTagGroupDAO dao = context.getDAO(AgentTagGroupDAO.class);
                // 先删除被删除的标签组
                LinkedHashSet<Object> removeIds = toSafeIdSet(deletedIds);
                // Skipping this step means no delete is issued when nothing usable is left. For
                // example, [null, ""] cleans to an empty set and is skipped, while [null, "", "a"]
                // deletes only "a".
                if (!removeIds.isEmpty()) {
                    dao.remove(new QueryConditionImpl().addRestriction(new InRestriction("id", removeIds)));
                }
                // 再保存/更新所有标签组
                if (entities != null) {
                    // Deletions run before this loop, so an id that appears in both lists is
                    // removed first and then written again through add or update. Groups named in
                    // neither list are left untouched, because nothing here deletes rows that
                    // deletedIds does not name.
                    for (AgentTagGroupEntity entity : entities) {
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
            FineLoggerFactory.getLogger().error("Replace agent tag groups failed", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Drops null and empty ids and removes duplicates while keeping first-seen order. For example,
     * ["a", "", "a", null, "b"] becomes {"a", "b"}. Null or empty input gives a new, empty,
     * mutable set.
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
