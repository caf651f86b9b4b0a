/*
 * Persists scheduled push tasks through the conversation database accessor, converting between
 * ScheduledPushTaskBean and ScheduledPushTaskEntity at the boundary. Writes run inside
 * runDMLAction and reads inside runQueryAction, and each lambda gets ScheduledPushTaskDAO from the
 * DAOContext it is handed. Lookups build a QueryConditionImpl from equality, IN or LIKE
 * restrictions, and list results pass through toBeans. A null or blank key returns early with no
 * database access: a no-op, null or an empty list. Any exception from the accessor is logged with
 * its key and rethrown wrapped in RuntimeException, and the active-by-user lookup narrows its
 * query result further in memory.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.bean.PushChannel;
import com.solberix.plugin.dora.agent.bean.ScheduledPushTaskBean;
import com.solberix.plugin.dora.agent.bean.enums.ChannelType;
import com.solberix.plugin.dora.agent.bean.enums.TaskStatus;
import com.solberix.plugin.dora.agent.dao.ScheduledPushTaskDAO;
import com.solberix.plugin.dora.agent.entity.ScheduledPushTaskEntity;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.solberix.plugin.dora.agent.repository.ScheduledPushTaskRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.db.dao.DAOContext;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.data.DataList;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.stable.query.restriction.impl.InRestriction;
import com.fr.stable.query.restriction.impl.LikeRestriction;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Holds no state of its own, so every call depends only on its arguments and the accessor action
 * it opens.
 */
@AutoBind
public class FineScheduledPushTaskRepo implements ScheduledPushTaskRepo
{
    /**
     * Works as an upsert keyed by the task id, choosing add for a new id and update for a stored
     * one. A null task or a blank id is skipped without an error.
     */
    @Override
    public void save(ScheduledPushTaskBean task)
    {
        if (task == null || StringUtils.isBlank(task.getId()))
        {
            return;
        }
        try
        {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(
                    (DAOContext context) ->
                    {
                        ScheduledPushTaskDAO dao = context.getDAO(ScheduledPushTaskDAO.class);
                        ScheduledPushTaskEntity entity = task.toEntity();
                        // The existence check and the write use the same DAOContext, so both run
                        // inside this one runDMLAction call.
                        if (findEntityById(dao, task.getId()) == null)
                        {
                            dao.add(entity);
                        } else
                        {
                            dao.update(entity);
                        }
                        // The accessor action must return a value, and a DML step has no result,
                        // so it returns null.
                        return null;
                    }
            );
        } catch (Exception ex)
        {
            FineLoggerFactory.getLogger().error("Save scheduled push task failed, taskId={}", task.getId(), ex);
            // Callers get an unchecked exception carrying the original cause, after the failure
            // has been logged with the task id.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Unlike save, this calls dao.update directly and does no existence check. For an id that is
     * not stored yet, the outcome is whatever the DAO's update does.
     */
    @Override
    public void update(ScheduledPushTaskBean task)
    {
        if (task == null || StringUtils.isBlank(task.getId()))
        {
            return;
        }
        try
        {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(
                    (DAOContext context) ->
                    {
                        ScheduledPushTaskDAO dao = context.getDAO(ScheduledPushTaskDAO.class);
                        dao.update(task.toEntity());
                        return null;
                    }
            );
        } catch (Exception ex)
        {
            FineLoggerFactory.getLogger().error("Update scheduled push task failed, taskId={}", task.getId(), ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Removes the rows whose id equals taskId. A blank id returns without touching the database.
     */
    @Override
    public void delete(String taskId)
    {
        if (StringUtils.isBlank(taskId))
        {
            return;
        }
        try
        {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(
                    (DAOContext context) ->
                    {
                        QueryConditionImpl condition = new QueryConditionImpl();
                        condition.addRestriction(new EqRestriction("id", taskId));
                        ScheduledPushTaskDAO dao = context.getDAO(ScheduledPushTaskDAO.class);
                        dao.remove(condition);
                        return null;
                    }
            );
        } catch (Exception ex)
        {
            FineLoggerFactory.getLogger().error("Delete scheduled push task failed, taskId={}", taskId, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * A blank id gives null without a query. Otherwise the entity from findEntityById, which may
     * be null, goes straight to ScheduledPushTaskBean.fromEntity, so that method decides how a
     * missing row is returned.
     */
    @Override
    public ScheduledPushTaskBean findById(String taskId)
    {
        if (StringUtils.isBlank(taskId))
        {
            return null;
        }
        try
        {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    (DAOContext context) ->
                    {
                        ScheduledPushTaskDAO dao = context.getDAO(ScheduledPushTaskDAO.class);
                        return ScheduledPushTaskBean.fromEntity(findEntityById(dao, taskId));
                    }
            );
        } catch (Exception ex)
        {
            FineLoggerFactory.getLogger().error("Find scheduled push task by id failed, taskId={}", taskId, ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public List<ScheduledPushTaskBean> findByIds(List<String> taskIds)
    {
        if (taskIds == null || taskIds.isEmpty())
        {
            return Collections.emptyList();
        }
        // Drops null and blank ids and removes duplicates while keeping first-seen order. For
        // example, ["a", "", "a", "b"] becomes {a, b}.
        LinkedHashSet<Object> safeIds = taskIds.stream()
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toCollection(LinkedHashSet::new));
        // If every id was blank, this returns an empty list rather than running an IN query with
        // no values.
        if (safeIds.isEmpty())
        {
            return Collections.emptyList();
        }
        try
        {
            List<ScheduledPushTaskEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    (DAOContext context) ->
                    {
                        QueryCondition condition = new QueryConditionImpl()
                                .addRestriction(new InRestriction("id", safeIds));
                        return context.getDAO(ScheduledPushTaskDAO.class).find(condition);
                    }
            );
            // No reordering is done here to match the order of taskIds; beans come back in the
            // order the DAO returns the entities.
            return toBeans(entities);
        } catch (Exception ex)
        {
            // Logs only the number of distinct ids, not the ids themselves.
            FineLoggerFactory.getLogger().error("Find scheduled push tasks by ids failed, size={}", safeIds.size(), ex);
            throw new RuntimeException(ex);
        }
    }

    @Override
    public List<ScheduledPushTaskBean> findByAgentId(String agentId)
    {
        if (StringUtils.isBlank(agentId))
        {
            return Collections.emptyList();
        }
        try
        {
            List<ScheduledPushTaskEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    (DAOContext context) ->
                    {
                        QueryConditionImpl condition = new QueryConditionImpl();
                        condition.addRestriction(new EqRestriction("agentId", agentId));
                        return context.getDAO(ScheduledPushTaskDAO.class).find(condition);
                    }
            );
            return toBeans(entities);
        } catch (Exception ex)
        {
            FineLoggerFactory.getLogger().error("Find scheduled push task by agent failed, agentId={}", agentId, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Status is matched by its enum name, so the stored column must hold exactly
     * TaskStatus.name().
     */
    @Override
    public List<ScheduledPushTaskBean> findByStatus(TaskStatus status)
    {
        if (status == null)
        {
            return Collections.emptyList();
        }
        try
        {
            List<ScheduledPushTaskEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    (DAOContext context) ->
                    {
                        QueryConditionImpl condition = new QueryConditionImpl();
                        condition.addRestriction(new EqRestriction("status", status.name()));
                        return context.getDAO(ScheduledPushTaskDAO.class).find(condition);
                    }
            );
            return toBeans(entities);
        } catch (Exception ex)
        {
            FineLoggerFactory.getLogger().error("Find scheduled push task by status failed, status={}", status, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Passes a null agentId, which the two-argument form treats as no agent filter.
     */
    @Override
    public List<ScheduledPushTaskBean> findByCreatedBy(String createdBy)
    {
        return findByCreatedBy(createdBy, null);
    }

    @Override
    public List<ScheduledPushTaskBean> findByCreatedBy(String createdBy, String agentId)
    {
        if (StringUtils.isBlank(createdBy))
        {
            return Collections.emptyList();
        }
        try
        {
            List<ScheduledPushTaskEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    (DAOContext context) ->
                    {
                        QueryConditionImpl condition = new QueryConditionImpl();
                        condition.addRestriction(new EqRestriction("createdBy", createdBy));
                        // A blank agentId adds no restriction, which returns all tasks made by
                        // this creator.
                        if (StringUtils.isNotBlank(agentId))
                        {
                            condition.addRestriction(new EqRestriction("agentId", agentId));
                        }
                        return context.getDAO(ScheduledPushTaskDAO.class).find(condition);
                    }
            );
            return toBeans(entities);
        } catch (Exception ex)
        {
            FineLoggerFactory.getLogger().error("Find scheduled push task by creator failed, userId={}, agentId={}", createdBy, agentId, ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Passes a null agentId, so the result is not limited to one agent.
     */
    @Override
    public List<ScheduledPushTaskBean> findActiveByPlatformUserId(String userId)
    {
        return findActiveByPlatformUserId(userId, null);
    }

    @Override
    public List<ScheduledPushTaskBean> findActiveByPlatformUserId(String userId, String agentId)
    {
        if (StringUtils.isBlank(userId))
        {
            return Collections.emptyList();
        }
        try
        {
            List<ScheduledPushTaskEntity> entities = ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    (DAOContext context) ->
                    {
                        QueryConditionImpl condition = new QueryConditionImpl();
                        condition.addRestriction(new EqRestriction("status", TaskStatus.ACTIVE.name()));
                        // The LIKE match on the stored userIds field is only a first cut.
                        // containsPlatformUser then checks each bean's user list for an exact
                        // entry.
                        condition.addRestriction(new LikeRestriction("userIds", userId));
                        if (StringUtils.isNotBlank(agentId))
                        {
                            condition.addRestriction(new EqRestriction("agentId", agentId));
                        }
                        return context.getDAO(ScheduledPushTaskDAO.class).find(condition);
                    }
            );
            // Keeps only tasks that have a PLATFORM channel and that either list userId exactly or
            // list no users at all.
            return toBeans(entities).stream()
                    .filter(bean -> containsPlatformUser(bean, userId))
                    .collect(Collectors.toList());
        } catch (Exception ex)
        {
            FineLoggerFactory.getLogger().error(
                    "Find active scheduled push task by platform user failed, userId={}, agentId={}",
                    userId, agentId, ex
            );
            throw new RuntimeException(ex);
        }
    }

    /**
     * Every filter is optional, and a blank one adds no restriction. If the DAO yields no data
     * list, or a list that is null, the result is an empty page with total 0.
     */
    @Override
    public PageResult<ScheduledPushTaskBean> queryPage(String agentId, String taskName, String taskType, int page, int size)
    {
        try
        {
            DataList<ScheduledPushTaskEntity> dataList = ConversationDBAccessorManager.getDbAccessor().runQueryAction(
                    (DAOContext context) ->
                    {
                        // The condition is built inside the query action, so paging and filters
                        // are fixed for this one call.
                        QueryCondition condition = buildPageCondition(agentId, taskName, taskType, page, size);
                        return context.getDAO(ScheduledPushTaskDAO.class).findWithTotalCount(condition);
                    }
            );
            if (dataList == null || dataList.getList() == null)
            {
                return new PageResult<>(Collections.emptyList(), 0L);
            }
            return new PageResult<>(toBeans(dataList.getList()), dataList.getTotalCount());
        } catch (Exception ex)
        {
            FineLoggerFactory.getLogger().error(
                    "Query scheduled push task page failed, agentId={}, taskName={}, taskType={}",
                    agentId, taskName, taskType, ex
            );
            throw new RuntimeException(ex);
        }
    }

    /**
     * Turns a one-based page number into an offset. For page 3 and size 20, skip is (3 - 1) * 20 =
     * 40 and count is 20. A page of 0 or less is treated as 1, and a size of 0 or less as 1, so
     * the offset is never negative.
     */
    private QueryCondition buildPageCondition(String agentId, String taskName, String taskType, int page, int size)
    {
        QueryConditionImpl condition = new QueryConditionImpl();
        if (StringUtils.isNotBlank(agentId))
        {
            condition.addRestriction(new EqRestriction("agentId", agentId));
        }
        if (StringUtils.isNotBlank(taskName))
        {
            condition.addRestriction(new LikeRestriction("taskName", taskName));
        }
        if (StringUtils.isNotBlank(taskType))
        {
            condition.addRestriction(new EqRestriction("taskType", taskType));
        }
        // Sorting on updatedAt gives the pages a defined order between calls.
        condition.addSort("updatedAt", true);
        int safePage = Math.max(1, page);
        int safeSize = Math.max(1, size);
        // Casting to long before the multiply stops a large page times size from overflowing int.
        condition.skip((long) (safePage - 1) * safeSize);
        condition.count(safeSize);
        return condition;
    }

    /**
     * Applies two checks in order: the task must have at least one non-null PLATFORM channel, then
     * the user must be allowed. Null channels in the list are skipped.
     */
    private boolean containsPlatformUser(ScheduledPushTaskBean bean, String userId)
    {
        boolean hasPlatformChannel = false;
        for (PushChannel channel : bean.safeChannels())
        {
            if (channel != null && channel.getType() == ChannelType.PLATFORM)
            {
                hasPlatformChannel = true;
                break;
            }
        }
        if (!hasPlatformChannel)
        {
            return false;
        }
        List<String> userIds = bean.safeUserIds();
        // An empty user list means no restriction. For example, [] gives true, and ["u1", "u2"]
        // gives true for "u2" and false for "u3".
        return userIds.isEmpty() || userIds.contains(userId);
    }

    /**
     * Used by save and findById with the DAO they already hold, so the lookup runs inside the
     * caller's action. Exceptions go up to that caller's catch.
     */
    private ScheduledPushTaskEntity findEntityById(ScheduledPushTaskDAO dao, String taskId) throws Exception
    {
        QueryConditionImpl condition = new QueryConditionImpl();
        condition.addRestriction(new EqRestriction("id", taskId));
        return dao.findOne(condition);
    }

    /**
     * A null or empty list gives an empty list. Otherwise each entity is mapped through
     * fromEntity, keeping the input order.
     */
    private List<ScheduledPushTaskBean> toBeans(List<ScheduledPushTaskEntity> entities)
    {
        if (entities == null || entities.isEmpty())
        {
            return Collections.emptyList();
        }
        return entities.stream()
                .map(ScheduledPushTaskBean::fromEntity)
                .collect(Collectors.toList());
    }
}
