/*
 * Persists and queries rows that link a scheduled push task and an owner to a conversation, using
 * the shared conversation database accessor. Each public method runs inside a single runDMLAction
 * or runQueryAction callback and gets the mapping DAO from the accessor passed in, so a lookup and
 * a write made in one callback share that accessor. A null or blank key stops a call before any
 * database access: writes return silently, single lookups return null and list lookups return an
 * empty list. A failure inside a callback is logged with its key and rethrown wrapped in
 * RuntimeException, so callers only see unchecked errors. No state is kept between calls.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.bean.enums.ConversationOwnerType;
import com.solberix.plugin.dora.agent.bean.enums.ConversationScope;
import com.solberix.plugin.dora.agent.dao.ScheduledPushConversationMappingDAO;
import com.solberix.plugin.dora.agent.entity.ScheduledPushConversationMappingEntity;
import com.solberix.plugin.dora.agent.repository.ScheduledPushConversationMappingRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.GteRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 定时推送任务与会话映射仓储实现。
 */
@AutoBind
public class FineScheduledPushConversationMappingRepo implements ScheduledPushConversationMappingRepo {

    /**
     * Inserts or overwrites by id. It looks the id up first, then chooses add or update inside the
     * same DML callback, so the check and the write use one accessor. For example, saving an
     * entity with id "m1" when no such row exists calls add, and saving it again calls update. An
     * entity whose id is null or blank is dropped without any error.
     */
    @Override
    public void save(ScheduledPushConversationMappingEntity entity) {
        if (entity == null || StringUtils.isBlank(entity.getId())) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(accessor -> {
                ScheduledPushConversationMappingDAO dao = accessor.getDAO(ScheduledPushConversationMappingDAO.class);
                // The row found here only decides which branch runs; none of its fields are copied
                // into the entity that gets written.
                ScheduledPushConversationMappingEntity existing = findEntityById(dao, entity.getId());
                if (existing == null) {
                    dao.add(entity);
                } else {
                    dao.update(entity);
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Save scheduled push conversation mapping failed, mappingId={}", entity.getId(), e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the entity directly with dao.update and, unlike save, does no existence check first,
     * so what happens when no row has this id is decided by the DAO, not here.
     */
    @Override
    public void update(ScheduledPushConversationMappingEntity entity) {
        if (entity == null || StringUtils.isBlank(entity.getId())) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(accessor -> {
                accessor.getDAO(ScheduledPushConversationMappingDAO.class).update(entity);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Update scheduled push conversation mapping failed, mappingId={}", entity.getId(), e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Clears the unread count for many mappings in one conditional update instead of loading and
     * saving each entity.
     */
    @Override
    public void batchMarkRead(List<String> mappingIds, long updatedAt) {
        if (mappingIds == null || mappingIds.isEmpty()) {
            return;
        }
        // Drops blank ids and duplicates but keeps first-seen order, so ["a", "", "a", "b"]
        // becomes {a, b}. If nothing is left, the method returns before the database is touched,
        // so no update is ever issued with an empty IN list.
        Set<String> safeMappingIds = mappingIds.stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        if (safeMappingIds.isEmpty()) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(accessor -> {
                // The map names the columns to set and their new values, and the condition built
                // below selects the rows they apply to.
                Map<String, Object> values = new HashMap<String, Object>();
                values.put("unreadCount", 0);
                values.put("updatedAt", updatedAt);

                // The unreadCount >= 1 restriction skips rows that are already at zero, so a
                // repeated mark-read call does not move their updatedAt. For example, with ids {a,
                // b} where b already has 0 unread, only a is changed.
                QueryCondition condition = new QueryConditionImpl()
                        .addRestriction(new InRestriction("id", safeMappingIds))
                        .addRestriction(new GteRestriction("unreadCount", 1));
                accessor.getDAO(ScheduledPushConversationMappingDAO.class).update(values, condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Batch mark scheduled push conversation mappings read failed, size={}", safeMappingIds.size(), e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Looks up the mapping for one task, owner type and owner id. The owner type is matched by its
     * enum name() string, so stored values must use that form. Returns null without querying when
     * any argument is null or blank.
     */
    @Override
    public ScheduledPushConversationMappingEntity findByTaskAndOwner(String taskId,
                                                                     ConversationOwnerType ownerType,
                                                                     String ownerId) {
        if (StringUtils.isBlank(taskId) || ownerType == null || StringUtils.isBlank(ownerId)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(accessor -> {
                QueryConditionImpl condition = new QueryConditionImpl();
                condition.addRestriction(new EqRestriction("taskId", taskId));
                condition.addRestriction(new EqRestriction("ownerType", ownerType.name()));
                condition.addRestriction(new EqRestriction("ownerId", ownerId));
                return accessor.getDAO(ScheduledPushConversationMappingDAO.class).findOne(condition);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Find scheduled push conversation mapping by task and owner failed, taskId={}, ownerType={}, ownerId={}",
                    taskId, ownerType, ownerId, e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns every mapping for the task. A null list from the DAO becomes an empty list, so
     * callers can iterate without checking for null.
     */
    @Override
    public List<ScheduledPushConversationMappingEntity> findByTaskId(String taskId) {
        if (StringUtils.isBlank(taskId)) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(accessor -> {
                QueryConditionImpl condition = new QueryConditionImpl();
                condition.addRestriction(new EqRestriction("taskId", taskId));
                List<ScheduledPushConversationMappingEntity> list =
                        accessor.getDAO(ScheduledPushConversationMappingDAO.class).find(condition);
                return list == null ? Collections.<ScheduledPushConversationMappingEntity>emptyList() : list;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Find scheduled push conversation mapping by task failed, taskId={}", taskId, e
            );
            throw new RuntimeException(e);
        }
    }

    @Override
    public List<ScheduledPushConversationMappingEntity> findByConversationIds(List<String> conversationIds) {
        if (conversationIds == null || conversationIds.isEmpty()) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(accessor -> {
                QueryConditionImpl condition = new QueryConditionImpl();
                // The ids are copied into a LinkedHashSet, which removes duplicates before the IN
                // restriction is built. Unlike batchMarkRead, blank ids are not filtered out here.
                condition.addRestriction(new InRestriction("conversationId", new LinkedHashSet<String>(conversationIds)));
                List<ScheduledPushConversationMappingEntity> list =
                        accessor.getDAO(ScheduledPushConversationMappingDAO.class).find(condition);
                return list == null ? Collections.<ScheduledPushConversationMappingEntity>emptyList() : list;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Find scheduled push conversation mappings by conversationIds failed, size={}", conversationIds.size(), e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists a user's own private mappings that still have unread messages. It matches owner type
     * USER, the given owner id, scope PRIVATE and unreadCount of at least 1. Enum values are
     * compared by name().
     */
    @Override
    public List<ScheduledPushConversationMappingEntity> findPrivateUnreadByUserId(String userId) {
        if (StringUtils.isBlank(userId)) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(accessor -> {
                QueryConditionImpl condition = new QueryConditionImpl();
                condition.addRestriction(new EqRestriction("ownerType", ConversationOwnerType.USER.name()));
                condition.addRestriction(new EqRestriction("ownerId", userId));
                condition.addRestriction(new EqRestriction("scope", ConversationScope.PRIVATE.name()));
                condition.addRestriction(new GteRestriction("unreadCount", 1));
                List<ScheduledPushConversationMappingEntity> list =
                        accessor.getDAO(ScheduledPushConversationMappingDAO.class).find(condition);
                return list == null ? Collections.<ScheduledPushConversationMappingEntity>emptyList() : list;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Find private unread scheduled push conversation mappings failed, userId={}", userId, e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes every mapping of the task with one conditional remove instead of deleting rows one
     * by one. A blank taskId does nothing.
     */
    @Override
    public void deleteByTaskId(String taskId) {
        if (StringUtils.isBlank(taskId)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(accessor -> {
                QueryConditionImpl condition = new QueryConditionImpl();
                condition.addRestriction(new EqRestriction("taskId", taskId));
                accessor.getDAO(ScheduledPushConversationMappingDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Delete scheduled push conversation mappings by task failed, taskId={}", taskId, e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes every row that points at the conversation, whatever task or owner it belongs to. A
     * blank conversationId does nothing.
     */
    @Override
    public void deleteByConversationId(String conversationId) {
        if (StringUtils.isBlank(conversationId)) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(accessor -> {
                QueryConditionImpl condition = new QueryConditionImpl();
                condition.addRestriction(new EqRestriction("conversationId", conversationId));
                accessor.getDAO(ScheduledPushConversationMappingDAO.class).remove(condition);
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Delete scheduled push conversation mappings by conversation failed, conversationId={}",
                    conversationId, e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Uses the DAO the caller already obtained, so the lookup runs inside the caller's callback
     * instead of opening its own. save treats a null result as "no row yet". The cast narrows what
     * findOne returns to the mapping entity type.
     */
    private ScheduledPushConversationMappingEntity findEntityById(ScheduledPushConversationMappingDAO dao,
                                                                  String mappingId) throws Exception {
        QueryConditionImpl condition = new QueryConditionImpl();
        condition.addRestriction(new EqRestriction("id", mappingId));
        return (ScheduledPushConversationMappingEntity) dao.findOne(condition);
    }
}
