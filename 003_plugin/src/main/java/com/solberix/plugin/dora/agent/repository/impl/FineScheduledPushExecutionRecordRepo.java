/*
 * Stores and reads execution records for scheduled pushes: batches, and per-target records that
 * refer to their batch through batchId. Callers work with beans. The repository converts a bean
 * with toEntity before writing and maps rows back with fromEntity after reading. Each public
 * method, directly or through a private helper, runs one runDMLAction or runQueryAction callback
 * on the shared conversation accessor, logs a failure with its key and rethrows it as
 * RuntimeException. A blank id stops a call early: writes do nothing, single lookups return null,
 * list lookups return an empty list and the paged lookup returns an empty page with total 0. The
 * four findBatchBy...Id lookups share one helper and differ only in the field they match.
 */
package com.solberix.plugin.dora.agent.repository.impl;

import com.solberix.plugin.conversation.context.AutoBind;
import com.solberix.plugin.conversation.dao.ConversationDBAccessorManager;
import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionBatchBean;
import com.solberix.plugin.dora.agent.bean.ScheduledPushExecutionTargetBean;
import com.solberix.plugin.dora.agent.bean.enums.ScheduledPushExecutionStatus;
import com.solberix.plugin.dora.agent.dao.ScheduledPushExecutionBatchDAO;
import com.solberix.plugin.dora.agent.dao.ScheduledPushExecutionTargetDAO;
import com.solberix.plugin.dora.agent.entity.ScheduledPushExecutionBatchEntity;
import com.solberix.plugin.dora.agent.entity.ScheduledPushExecutionTargetEntity;
import com.solberix.plugin.dora.agent.repository.PageResult;
import com.solberix.plugin.dora.agent.repository.ScheduledPushExecutionRecordRepo;
import com.fr.log.FineLoggerFactory;
import com.fr.stable.query.condition.QueryCondition;
import com.fr.stable.query.condition.impl.QueryConditionImpl;
import com.fr.stable.query.data.DataList;
import com.fr.stable.query.restriction.impl.EqRestriction;
import com.fr.third.org.apache.commons.lang3.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * 定时推送执行记录持久化实现。
 */
@AutoBind
public class FineScheduledPushExecutionRecordRepo implements ScheduledPushExecutionRecordRepo {

    /**
     * Upserts a batch by id: add when no row has this id, otherwise update. The bean is converted
     * with toEntity in whichever branch runs. A bean with a null or blank id is ignored.
     */
    @Override
    public void saveBatch(ScheduledPushExecutionBatchBean batchBean) {
        if (batchBean == null || StringUtils.isBlank(batchBean.getId())) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(accessor -> {
                ScheduledPushExecutionBatchDAO dao = accessor.getDAO(ScheduledPushExecutionBatchDAO.class);
                // The existence check and the write run in one DML callback, so they share an
                // accessor. The stored row only picks the branch, and its fields are not merged
                // into what gets written.
                ScheduledPushExecutionBatchEntity existingEntity = findBatchEntityById(dao, batchBean.getId());
                if (existingEntity == null) {
                    dao.add(batchBean.toEntity());
                } else {
                    dao.update(batchBean.toEntity());
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Save scheduled push execution batch failed, batchId={}", batchBean.getId(), e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the converted bean directly, with no existence check, unlike saveBatch.
     */
    @Override
    public void updateBatch(ScheduledPushExecutionBatchBean batchBean) {
        if (batchBean == null || StringUtils.isBlank(batchBean.getId())) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(accessor -> {
                accessor.getDAO(ScheduledPushExecutionBatchDAO.class)
                        .update(batchBean.toEntity());
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Update scheduled push execution batch failed, batchId={}", batchBean.getId(), e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns whatever fromEntity makes of the findOne result, so the bean's handling of a missing
     * row decides what callers get back.
     */
    @Override
    public ScheduledPushExecutionBatchBean findBatchById(String batchId) {
        if (StringUtils.isBlank(batchId)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(accessor -> {
                ScheduledPushExecutionBatchEntity entity =
                        findBatchEntityById(accessor.getDAO(ScheduledPushExecutionBatchDAO.class), batchId);
                return ScheduledPushExecutionBatchBean.fromEntity(entity);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Find scheduled push execution batch by id failed, batchId={}", batchId, e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Passes the literal field name "conditionQueryId" to the shared helper. The three delegates
     * below do the same with their own field names, and each name must match the stored field.
     */
    @Override
    public ScheduledPushExecutionBatchBean findBatchByConditionQueryId(String conditionQueryId) {
        return findBatchByQueryId("conditionQueryId", conditionQueryId);
    }

    @Override
    public ScheduledPushExecutionBatchBean findBatchByContentQueryId(String contentQueryId) {
        return findBatchByQueryId("contentQueryId", contentQueryId);
    }

    @Override
    public ScheduledPushExecutionBatchBean findBatchByBridgeJobId(String bridgeJobId) {
        return findBatchByQueryId("bridgeJobId", bridgeJobId);
    }

    @Override
    public ScheduledPushExecutionBatchBean findBatchByBridgeExecutionId(String bridgeExecutionId) {
        return findBatchByQueryId("bridgeExecutionId", bridgeExecutionId);
    }

    /**
     * Matches batches on status.name(). A null status returns an empty list without running a
     * query.
     */
    @Override
    public List<ScheduledPushExecutionBatchBean> findBatchesByStatus(ScheduledPushExecutionStatus status) {
        if (status == null) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(accessor -> {
                QueryConditionImpl condition = new QueryConditionImpl();
                condition.addRestriction(new EqRestriction("status", status.name()));
                List<ScheduledPushExecutionBatchEntity> entityList =
                        accessor.getDAO(ScheduledPushExecutionBatchDAO.class).find(condition);
                return toBatchBeans(entityList);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Find scheduled push execution batches by status failed, status={}", status, e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns one page of a task's batches plus the total match count. findWithTotalCount supplies
     * both, so the total can be larger than the size of the returned list. Paging rules are in
     * buildBatchPageCondition.
     */
    @Override
    public PageResult<ScheduledPushExecutionBatchBean> findBatchesByTaskId(String taskId, int page, int size) {
        if (StringUtils.isBlank(taskId)) {
            return new PageResult<ScheduledPushExecutionBatchBean>(Collections.<ScheduledPushExecutionBatchBean>emptyList(), 0L);
        }
        try {
            DataList<ScheduledPushExecutionBatchEntity> queryResult =
                    ConversationDBAccessorManager.getDbAccessor().runQueryAction(accessor -> {
                        QueryCondition condition = buildBatchPageCondition(taskId, page, size);
                        return accessor.getDAO(ScheduledPushExecutionBatchDAO.class).findWithTotalCount(condition);
                    });
            // A null result or a null row list becomes an empty page with total 0, so the
            // conversion below never gets null.
            if (queryResult == null || queryResult.getList() == null) {
                return new PageResult<ScheduledPushExecutionBatchBean>(Collections.<ScheduledPushExecutionBatchBean>emptyList(), 0L);
            }
            return new PageResult<ScheduledPushExecutionBatchBean>(
                    toBatchBeans(queryResult.getList()),
                    queryResult.getTotalCount()
            );
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Find scheduled push execution batches by task failed, taskId={}", taskId, e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Upserts a target record by id, using the same check-then-add-or-update pattern as saveBatch
     * in one DML callback. A blank id is ignored.
     */
    @Override
    public void saveTarget(ScheduledPushExecutionTargetBean targetBean) {
        if (targetBean == null || StringUtils.isBlank(targetBean.getId())) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(accessor -> {
                ScheduledPushExecutionTargetDAO dao = accessor.getDAO(ScheduledPushExecutionTargetDAO.class);
                ScheduledPushExecutionTargetEntity existingEntity = findTargetEntityById(dao, targetBean.getId());
                if (existingEntity == null) {
                    dao.add(targetBean.toEntity());
                } else {
                    dao.update(targetBean.toEntity());
                }
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Save scheduled push execution target failed, targetRecordId={}", targetBean.getId(), e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes the converted target directly, with no existence check, unlike saveTarget.
     */
    @Override
    public void updateTarget(ScheduledPushExecutionTargetBean targetBean) {
        if (targetBean == null || StringUtils.isBlank(targetBean.getId())) {
            return;
        }
        try {
            ConversationDBAccessorManager.getDbAccessor().runDMLAction(accessor -> {
                accessor.getDAO(ScheduledPushExecutionTargetDAO.class)
                        .update(targetBean.toEntity());
                return null;
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Update scheduled push execution target failed, targetRecordId={}", targetBean.getId(), e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Like findBatchById, returns fromEntity's result for whatever findOne produced.
     */
    @Override
    public ScheduledPushExecutionTargetBean findTargetById(String targetRecordId) {
        if (StringUtils.isBlank(targetRecordId)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(accessor -> {
                ScheduledPushExecutionTargetEntity entity =
                        findTargetEntityById(accessor.getDAO(ScheduledPushExecutionTargetDAO.class), targetRecordId);
                return ScheduledPushExecutionTargetBean.fromEntity(entity);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Find scheduled push execution target by id failed, targetRecordId={}", targetRecordId, e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists every target record of a batch, sorted by createdAt. Its sort flag is false, while the
     * batch queries in this class pass true.
     */
    @Override
    public List<ScheduledPushExecutionTargetBean> findTargetsByBatchId(String batchId) {
        if (StringUtils.isBlank(batchId)) {
            return Collections.emptyList();
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(accessor -> {
                QueryConditionImpl condition = new QueryConditionImpl();
                condition.addRestriction(new EqRestriction("batchId", batchId));
                condition.addSort("createdAt", false);
                List<ScheduledPushExecutionTargetEntity> entityList =
                        accessor.getDAO(ScheduledPushExecutionTargetDAO.class).find(condition);
                return toTargetBeans(entityList);
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Find scheduled push execution targets by batch failed, batchId={}", batchId, e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a 1-based page condition for a task's batches, sorted by executionTime. A page or
     * size below 1 is raised to 1. For example, page 3 with size 20 gives skip 40 and count 20,
     * and page 0 with size -5 gives skip 0 and count 1.
     */
    private QueryCondition buildBatchPageCondition(String taskId, int page, int size) {
        QueryConditionImpl condition = new QueryConditionImpl();
        condition.addRestriction(new EqRestriction("taskId", taskId));
        condition.addSort("executionTime", true);
        int safePage = Math.max(1, page);
        int safeSize = Math.max(1, size);
        // The 1L makes the multiplication long, so a large page number cannot overflow int. For
        // example, page 3000000 with size 1000 gives 2999999000, which is past the int range.
        condition.skip((safePage - 1L) * safeSize);
        condition.count(safeSize);
        return condition;
    }

    /**
     * Runs on the caller's DAO inside the caller's callback. saveBatch uses a null result to
     * choose add.
     */
    private ScheduledPushExecutionBatchEntity findBatchEntityById(ScheduledPushExecutionBatchDAO dao,
                                                                  String batchId) throws Exception {
        QueryConditionImpl condition = new QueryConditionImpl();
        condition.addRestriction(new EqRestriction("id", batchId));
        return (ScheduledPushExecutionBatchEntity) dao.findOne(condition);
    }

    /**
     * Same lookup as findBatchEntityById, but for target records. saveTarget uses a null result to
     * choose add.
     */
    private ScheduledPushExecutionTargetEntity findTargetEntityById(ScheduledPushExecutionTargetDAO dao,
                                                                    String targetRecordId) throws Exception {
        QueryConditionImpl condition = new QueryConditionImpl();
        condition.addRestriction(new EqRestriction("id", targetRecordId));
        return (ScheduledPushExecutionTargetEntity) dao.findOne(condition);
    }

    /**
     * Shared lookup for batches by one external id field. Callers only pass fixed literal field
     * names. When several batches share the id, sorting by createdAt and limiting to one row
     * returns just the first row under that order.
     */
    private ScheduledPushExecutionBatchBean findBatchByQueryId(String fieldName, String queryId) {
        if (StringUtils.isBlank(queryId)) {
            return null;
        }
        try {
            return ConversationDBAccessorManager.getDbAccessor().runQueryAction(accessor -> {
                QueryConditionImpl condition = new QueryConditionImpl();
                condition.addRestriction(new EqRestriction(fieldName, queryId));
                condition.addSort("createdAt", true);
                condition.count(1L);
                List<ScheduledPushExecutionBatchEntity> list =
                        accessor.getDAO(ScheduledPushExecutionBatchDAO.class).find(condition);
                // When no row matches, the method returns null instead of calling fromEntity.
                if (list == null || list.isEmpty()) {
                    return null;
                }
                return ScheduledPushExecutionBatchBean.fromEntity(list.get(0));
            });
        } catch (Exception e) {
            FineLoggerFactory.getLogger().error(
                    "Find scheduled push execution batch by queryId failed, fieldName={}, queryId={}",
                    fieldName, queryId, e
            );
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts entities to beans in the same order. A null or empty input returns the immutable
     * Collections.emptyList(), so callers must not add to the result.
     */
    private List<ScheduledPushExecutionBatchBean> toBatchBeans(List<ScheduledPushExecutionBatchEntity> entityList) {
        if (entityList == null || entityList.isEmpty()) {
            return Collections.emptyList();
        }
        return entityList.stream()
                .map(ScheduledPushExecutionBatchBean::fromEntity)
                .collect(Collectors.toList());
    }

    /**
     * Same conversion for target entities. Empty or null input also gives an immutable empty list.
     */
    private List<ScheduledPushExecutionTargetBean> toTargetBeans(List<ScheduledPushExecutionTargetEntity> entityList) {
        if (entityList == null || entityList.isEmpty()) {
            return Collections.emptyList();
        }
        return entityList.stream()
                .map(ScheduledPushExecutionTargetBean::fromEntity)
                .collect(Collectors.toList());
    }
}
